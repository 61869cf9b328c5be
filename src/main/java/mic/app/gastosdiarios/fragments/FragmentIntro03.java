package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.utils.AlarmNotification;

/**
 * Last intro page. Its single button ends the intro and opens the main screen.
 */
public class FragmentIntro03 extends Fragment {

    private static final String TAG = "FRAGMENT_INTRO";

    private Activity activity;
    private Context context;

    private AnimationDrawable animationPush;
    private Animation animationWait;

    /**
     * Método onCreateView.
     *
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Obtener la vista del Fragment
        View layout = inflater.inflate(R.layout.fragment_intro_03, container, false);

        // Iniciar los drawable
        animationPush = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.animation_start_button);
        animationWait = AnimationUtils.loadAnimation(context, R.anim.rotate);

        // ImageView
        ImageView imageView = layout.findViewById(R.id.imageButton);
        imageView.setImageDrawable(animationPush);
        imageView.setOnClickListener((View view) -> {
            // One tap only: a second one would set the alarms and open the main screen again.
            imageView.setOnClickListener(null);
            imageView.setImageResource(R.drawable.wait_button);
            imageView.startAnimation(animationWait);
            // Preferences are written before the one-second delay, so they are stored even if the
            // main screen later fails to open.
            savePreferences();

            // Esperar 1 segundo
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Establecer las alarmas de las notificaciones
                AlarmNotification alarmNotification = new AlarmNotification(context, false);
                alarmNotification.set(20, 30);

                // Iniciar la actividad principal
                try {
                    // This runs one second after the click. If the fragment is no longer attached
                    // by then, startActivity throws IllegalStateException, which is recorded and
                    // logged so the app does not crash.
                    startActivityMain();
                } catch (IllegalStateException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.i(TAG, "Error: " + e.getMessage());
                }
            }, 1000);
        });

        return layout;
    }

    /**
     * Método startActivityMain.
     */
    private void startActivityMain() {
        Intent intent = new Intent(activity, ActivityMain.class);
        // Together with finish below, CLEAR_TOP removes the intro activity, so Back from the main
        // screen does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        activity.finish();
    }

    /**
     * Método savePreferences.
     */
    private void savePreferences() {
        // Instanciar la clase para guardar los datos apertura
        SharedPreferences preferences = context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
        // Cambiar el estado de la primera apertura
        preferences.edit().putBoolean("first_open", false).apply();
        // Mostrar el tour de la aplicación
        preferences.edit().putBoolean("tour_add_expense", true).apply();
    }


    /**
     * Método onAttach.
     *
     * @param context context
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Runs before onCreateView, so context is already set when the drawables are loaded there.
        // The cast requires the host to be an Activity.
        this.activity = (Activity) context;
        this.context = context;
    }

    /**
     * Método onPause.
     */
    @Override
    public void onPause() {
        super.onPause();
        animationPush.stop();
    }

    /**
     * Método onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // animationPush is created in onCreateView, which runs before onResume. The frame
        // animation only plays while the fragment is resumed.
        animationPush.start();
    }

}

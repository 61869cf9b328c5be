/*
 * Starts the app. It first checks that a bundled drawable can be loaded. If it cannot, the error
 * is reported to Crashlytics and ActivityAppCorrupted opens without the theme or layout. Otherwise
 * it applies the theme, shows the splash layout and, 500 ms later, opens ActivityPassword when a
 * password is enabled, ActivityWelcome on first open, or main by way of the same update-weeks
 * routing as ActivityPassword. Every branch finishes the splash.
 */
package mic.app.gastosdiarios.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Activity de inicio.
 */
public class ActivitySplash extends AppCompatActivity {
    private static final String KEY_PREFERENCE = "update_weeks__1";
    private SharedPreferences preferences;

    /**
     * Verificar si los recursos de la app están intactos.
     * @return boolean
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private boolean canAccessToResources(){
        // Stays true unless getDrawable throws Resources.NotFoundException; other exception types
        // are not caught here.
        boolean value = true;

        try{
            ContextCompat.getDrawable(this, R.drawable.pixel);

        }catch(Resources.NotFoundException exception){
            // Enviar error a Firebase.
            FirebaseCrashlytics.getInstance().recordException(exception);
            value = false;
        }

        return value;
    }

    private void startActivityAppCorrupted(){
        Intent intent = new Intent(this, ActivityAppCorrupted.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void startActivityMain(){
        if(preferences.getBoolean(KEY_PREFERENCE, false)){
            // Abrir actividad 'Main'.
            Intent intent = new Intent(this, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        }else{
            preferences.edit().putBoolean(KEY_PREFERENCE, true).apply();
            // Abrir actividad 'ActivityUpdateWeeks'.
            Intent intent = new Intent(this, ActivityUpdateWeeks.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("start_activity_main", true);
            startActivity(intent);
        }

        finish();
    }

    private void startActivityPassword(){
        Intent intent = new Intent(this, ActivityPassword.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void startActivityWelcome(){
        Intent intent = new Intent(this, ActivityWelcome.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The error branch calls super.onCreate without setTheme or a layout, then leaves at once.
        if(!canAccessToResources()){
            // Abrir la actividad que muestra el error.
            super.onCreate(savedInstanceState);
            startActivityAppCorrupted();

        }else{
            // Añadir tema.
            setTheme(R.style.AppTheme);
            // Cargar el "Layout".
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_splash);

            // Leer preferencias.
            Functions functions = new Functions(this);
            preferences = functions.getSharedPreferences();
            // Verificar si existe contraseña.
            boolean password_enabled = preferences.getBoolean("password_enabled", false);

            // The theme is applied to views looked up by id, so it needs setContentView to have
            // run first.
            Theme theme = new Theme(this, findViewById(android.R.id.content));
            theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
            theme.setTextView(R.id.text01);
            theme.setTextView(R.id.text02);
            theme.setTextView(R.id.text03);

            TextView textApp = findViewById(R.id.textAppName);
            textApp.setTextColor(theme.getAccentColor());

            // Acción a tomar después del tiempo
            new Handler(Looper.getMainLooper()).postDelayed(() -> {

                    // This runs 500 ms after onCreate on the main looper. password_enabled was
                    // read at creation time, while first_open is read when the delay ends.
                    if(password_enabled){
                        // Abrir actividad password.
                        startActivityPassword();

                    }else{
                        // first_open defaults to true, so an install with no stored value goes to
                        // the welcome screen; this code never sets it to false.
                        if(preferences.getBoolean("first_open", true)){
                            // Abrir actividad amigable.
                            startActivityWelcome();

                            // Setting the key here means a later startActivityMain goes straight
                            // to main and skips ActivityUpdateWeeks.
                            preferences.edit().putBoolean(KEY_PREFERENCE, true).apply();

                        }else{
                            // Ejecutar actividad principal.
                            startActivityMain();
                        }
                    }

            }, 500);
        }
    }

}

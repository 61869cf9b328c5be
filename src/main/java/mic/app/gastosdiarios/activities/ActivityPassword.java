/*
 * Locks the app behind a stored PIN, with optional biometric unlock. onCreate reads the password
 * from shared preferences and wires the OK button. onResume starts a biometric prompt when the
 * password_biometric preference is set. Either a matching PIN or a biometric success reaches
 * startActivityMain, which the first time goes to ActivityUpdateWeeks instead of main. The recover
 * link asks for confirmation and then opens ServerApi with the send-password action. The padlock
 * image only becomes clickable after the wrong entries "1", "2" and "3" have each been typed. Its
 * third or later tap with the correct PIN clears the stored password.
 */
package mic.app.gastosdiarios.activities;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.util.concurrent.Executor;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.server.ServerApi;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Activity del PIN.
 */
public class ActivityPassword extends AppCompatActivity {
    private static final String TAG = "ACTIVITY_PASSWORD";
    /**
     * Same key and same routing as in ActivitySplash; whichever screen reaches startActivityMain
     * first sets it to true.
     */
    private static final String KEY_PREFERENCE = "update_weeks__1";
    private SharedPreferences preferences;
    private Functions functions;
    private CustomDialog customDialog;
    /**
     * Read once in onCreate with an empty-string default; later changes to the preference are not
     * seen until the activity is recreated.
     */
    private String password;
    private ImageView imagePadlock;
    private TextView textTitle;
    /**
     * Each flag is set when a wrong entry is exactly "1", "2" or "3"; the flags are never reset,
     * so the three entries can come in any order across attempts.
     */
    private boolean one, two;
    private boolean three = false;
    /**
     * Starts at 1 and grows on each padlock tap that does not unlock: taps one and two raise it to
     * 2 and 3, so the third tap is the first that can pass the counter >= 3 check.
     */
    private int counter = 1;
    /**
     * Kept in a field so the error callback can cancel the prompt that is currently showing.
     */
    private BiometricPrompt biometricPrompt;


    /**
     * Needs API 23 or higher and accepts strong or weak biometrics. Only BIOMETRIC_SUCCESS opens
     * the scanner; the three listed errors just log, and any other result does nothing.
     */
    private void authenticateWithBiometric(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager biometricManager = BiometricManager.from(this);

            switch(biometricManager.canAuthenticate(BIOMETRIC_STRONG | BIOMETRIC_WEAK)) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    // App can authenticate using biometrics.
                    startBiometricScanner();
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    // No biometric features available on this device.
                    Log.i(TAG, "There is no biometric hardware!");
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    // Biometrics features are currently unavailable.
                    Log.i(TAG, "The biometric hardware is unavailable!");
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    Log.i(TAG, "The user does not have any biometric enrolled!");
                    break;
            }
        }else{
            Log.i(TAG,"This feature requires Android 6.0 or higher.");
        }
    }

    /**
     * Because a negative button is set, a tap on cancel reaches onAuthenticationError as
     * ERROR_NEGATIVE_BUTTON.
     */
    private BiometricPrompt.PromptInfo buildBiometricPrompt(){
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.app_name))
                .setSubtitle(getString(R.string.biometric_dialog_subtitle))
                .setDescription(getString(R.string.biometric_dialog_message))
                .setNegativeButtonText(getString(R.string.button_cancel))
                .build();
    }

    /**
     * ServerApi is started as an activity, and the server_action extra tells it which operation to
     * perform.
     */
    private void sendMailByServer(){
        // Abrir actividad.
        Intent intent = new Intent(this, ServerApi.class);
        intent.putExtra("server_action", ServerApi.SEND_EMAIL_PASSWORD);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Asks for confirmation first; the server request is only made after OK is tapped.
     */
    private void showDialogConfirmMail(){
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_07);
        buttonOk.setOnClickListener(v -> {
            sendMailByServer();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * The flag is written before ActivityUpdateWeeks starts, so later unlocks go straight to main.
     * Both branches end with finish, so the PIN screen never stays in the back stack.
     */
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

    /**
     * Callbacks run through MainThreadExecutor, so they can update imagePadlock and other views
     * directly.
     */
    private void startBiometricScanner(){
        // Cambiar imagen.
        imagePadlock.setImageResource(R.drawable.fingerprint);

        // Crear gestor de la actividad.
        biometricPrompt = new BiometricPrompt(ActivityPassword.this, new MainThreadExecutor(), new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                // A cancel tap restores the padlock icon; every error code, cancel included, is
                // then logged.
                if((errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) && (biometricPrompt != null)){
                    imagePadlock.setImageResource(R.drawable.padlock);
                    biometricPrompt.cancelAuthentication();
                }

                Log.i(TAG, getString(R.string.biometric_error) + " " + errorCode + ": " + errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // A failed match only logs; the prompt stays open for another try.
                Log.i(TAG, "App could not authenticate your biometric. \u00a1Please, try again!");
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The screen is switched to the success state first, and only then does navigation
                // start.
                updateScreen();
                startActivityMain();
            }
        });

        // Mostrar diálogo.
        biometricPrompt.authenticate(buildBiometricPrompt());
    }

    /**
     * Shows the done icon and hides the whole PIN entry area, so nothing can be typed while the
     * activity is leaving.
     */
    private void updateScreen(){
        imagePadlock.setImageResource(R.drawable.done);
        textTitle.setText(R.string.biometric_succeed);
        findViewById(R.id.text1).setVisibility(View.GONE);
        findViewById(R.id.editPassword).setVisibility(View.GONE);
        findViewById(R.id.buttonOk).setVisibility(View.GONE);
        findViewById(R.id.textRecover).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // functions must exist before preferences is read, and password is loaded before the
        // layout is set.
        functions = new Functions(this);
        customDialog = new CustomDialog(this);
        preferences = functions.getSharedPreferences();
        password = preferences.getString("password", "");
        setContentView(R.layout.activity_password);

        new SetAnalytics(this);

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setScrollMain(R.id.scrollMain);
        theme.setTextView(R.id.text1);
        textTitle = theme.setTextView(R.id.textTitle);
        imagePadlock = findViewById(R.id.imagePadlock);
        EditText editPassword = theme.setEditText(R.id.editPassword);
        Button buttonOk = theme.setButton(R.id.buttonOk);
        TextView textRecover = theme.setTextView(R.id.textRecover);

        // Succeeds only when counter is already 3 or more and the typed text equals the stored
        // password; any other tap just raises counter.
        imagePadlock.setOnClickListener(v -> {
            if(counter >= 3 && password.equals(editPassword.getText().toString())){
                functions.toast(R.string.message_toast_08);
                // Clears both the enabled flag and the stored PIN, so the next start no longer
                // opens this screen.
                preferences.edit().putBoolean("password_enabled", false).apply();
                preferences.edit().putString("password", "").apply();
                // Abrir actividad main.
                startActivityMain();
            }else{
                counter++;
            }
        });
        // Stays unclickable until the OK button sees all three of the wrong entries "1", "2" and
        // "3".
        imagePadlock.setClickable(false);

        buttonOk.setOnClickListener(v -> {
            String temporal = editPassword.getText().toString();

            // An empty stored password matches an empty entry. If the stored PIN is "1", "2" or
            // "3", typing it unlocks here instead of setting a flag.
            if(password.equals(temporal)){
                // Abrir actividad main.
                startActivityMain();
            }else{
                if(temporal.equals("1")) this.one = true;
                if(temporal.equals("2")) this.two = true;
                if(temporal.equals("3")) this.three = true;
                // Example: the entries 3, then 1, then 2 (all wrong) make the padlock clickable
                // after the third attempt.
                if(one && two && three) imagePadlock.setClickable(true);

                functions.toast(R.string.message_toast_07);
            }
        });
        // Recuperar PIN.
        textRecover.setOnClickListener(v -> showDialogConfirmMail());
    }

    /**
     * Runs on every resume, so returning from ServerApi or from the background shows the biometric
     * prompt again.
     */
    @Override
    protected void onResume(){
        super.onResume();

        // Verificar preferencia.
        if (preferences.getBoolean("password_biometric", false)){
            authenticateWithBiometric();
        }
    }

    /**
     * Executor that posts each command to a handler on the main looper, which is the thread the
     * prompt callbacks need.
     */
    static
    class MainThreadExecutor implements Executor{
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull Runnable command){
            handler.post(command);
        }

    }

}

/*
 * Registers a license for this app from the registration screen. It can launch a companion package
 * with a send intent. When it is itself started with an email in EXTRA_TEXT, it stores that email
 * and the license flags through PurchaseManager, switches the texts to a success message and turns
 * the main button into a way back to ActivityMain. A contact link opens a dialog that sends a
 * support mail through a chooser. onCreate must assign buttonOpenLicense before it calls
 * searchIntent, because searchIntent may relabel and rebind that button.
 */
package mic.app.gastosdiarios.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

/**
 * Activity usada para registrar la licencia.
 */
public class ActivityLicenseRegister extends AppCompatActivity{

    private static final String TAG = "LICENSE_REGISTER";
    /**
     * Bound to startAppLicense in onCreate, but searchIntent rebinds it to startActivityMain once
     * an email arrives, so its action depends on how the activity was started.
     */
    private Button buttonOpenLicense;
    /**
     * Created in onCreate; sendEmail and showDialogEmail depend on it, so they only work after
     * onCreate has run.
     */
    private Functions functions;

    /**
     * Reads the launching intent's EXTRA_TEXT as a string; when it is null the screen stays in its
     * initial registration state and nothing is stored.
     */
    private void searchIntent(){
        Log.i(TAG, "searchIntent()");
        // Obtener "intent". Debe ser llamado en "onCreate".
        Intent intent = getIntent();
        // Obtener accion del "Intent".
        Log.i(TAG, "action: " + intent.getAction());
        // Obtener datos de "text/plain".
        String email = intent.getStringExtra(Intent.EXTRA_TEXT);


        // An email marks this install as licensed: the email, the APK license flag and the license
        // flag are all persisted before the UI changes.
        if(email != null){
            // Crear gestor de compras.
            PurchaseManager purchaseManager = new PurchaseManager(this);
            // Guardar email.
            purchaseManager.setUserEmail(email);
            // Guardar purchase.
            purchaseManager.setApkLicense(true);
            // Registrar que es una aplicación licencia.
            purchaseManager.setLicense(true);

            // Textos.
            String text01 = getString(R.string.message_found_01) + " " + email;
            String text02 = getString(R.string.message_found_02) + " 3";
            String text03 = getString(R.string.message_success_01);

            ((TextView) findViewById(R.id.textTitle)).setText(R.string.title_success);
            ((TextView) findViewById(R.id.textMessage01)).setText(text01);
            ((TextView) findViewById(R.id.textMessage02)).setText(text02);
            ((TextView) findViewById(R.id.textMessage03)).setText(text03);
            ((TextView) findViewById(R.id.textMessage04)).setVisibility(View.GONE);
            // The listener is replaced, not added to, so after a successful registration a tap
            // returns to main instead of relaunching the companion package.
            buttonOpenLicense.setText(R.string.button_back);
            buttonOpenLicense.setOnClickListener(v -> startActivityMain());
        }
    }

    /**
     * Builds the support message: the typed body, then a blank line, then the device info; the
     * recipient comes from support_email and the subject is the app name and version.
     */
    private void sendEmail(EditText editBody){
        String body = editBody.getText().toString();
        body += "\n \n" + functions.getDeviceInfo();

        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.support_email) });
        email.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion());
        email.putExtra(Intent.EXTRA_TEXT, body);
        email.setType("message/rfc822");

        // The chooser, titled with the app name, lets the user pick the mail app that handles the
        // message/rfc822 intent.
        startActivity(Intent.createChooser(email, getString(R.string.app_name)));
    }

    /**
     * Shows the mail dialog with the subject row hidden, because sendEmail sets the subject
     * itself, and with the recipient fixed to support_email and not editable.
     */
    private void showDialogEmail(){
        CustomDialog customDialog = new CustomDialog(this);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_send_mail, true);
        customDialog.setTextDialog(R.id.textTitle);
        customDialog.setTextDialog(R.id.textSendTo);

        View layoutSubject = dialog.findViewById(R.id.layoutSubject);
        layoutSubject.setVisibility(View.GONE);
        EditText editSendTo = customDialog.setEditDialog(R.id.editSendTo);
        editSendTo.setText(R.string.support_email);
        editSendTo.setEnabled(false);
        EditText editBody = dialog.findViewById(R.id.editBody);
        Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Send starts disabled; after that its state is left to the watcher that Functions builds
        // from editBody and buttonSend.
        buttonSend.setEnabled(false);
        editBody.addTextChangedListener(functions.getWatcher(editBody, buttonSend));

        // The mail is handed to the chooser first, and the dialog is closed after that.
        buttonSend.setOnClickListener(v -> {
            sendEmail(editBody);
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Uses CLEAR_TOP and finish so that this screen does not stay behind ActivityMain in the back
     * stack.
     */
    private void startActivityMain(){
        Intent intent = new Intent(this, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The package manager returns null when the companion package has no launch intent, and in
     * that case only a log line is written.
     */
    private void startAppLicense(){
        String appPkgLic = "mic.app.gastosdiarios_licencia";

        //Validate that the package exists
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPkgLic);

        // The launch intent is turned into a text/plain ACTION_SEND that carries a boolean true in
        // EXTRA_TEXT, and this activity finishes once it is started.
        if (launchIntent != null){
            // Activar acción.
            launchIntent.setAction(Intent.ACTION_SEND);
            // Guardar en el intent.
            launchIntent.putExtra(Intent.EXTRA_TEXT, true);
            // Compartir un simple archivo de texto.
            launchIntent.setType("text/plain");
            // Ejecutar.
            startActivity(launchIntent);
            finish();
        }else{
            Log.i(TAG, "Package not found: " + appPkgLic);
        }
    }


    /**
     * Adds an exit animation to the normal back behaviour.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_register);
        functions = new Functions(this);

        // This must be assigned before searchIntent runs at the end of onCreate, since that call
        // may relabel and rebind the button.
        buttonOpenLicense = findViewById(R.id.buttonOpenLicense);
        buttonOpenLicense.setOnClickListener(v -> startAppLicense());
        // Información de contacto.
        ((TextView) findViewById(R.id.textEmail)).setOnClickListener(v -> showDialogEmail());
        ((TextView) findViewById(R.id.textAppVersion)).setText(functions.getAppVersion());
        // Verificar intent (si es la licencia).
        searchIntent();
    }

    /**
     * Sends the back key through onBackPressed so the animation plays, and returns false for every
     * key, back included.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if((keyCode == KeyEvent.KEYCODE_BACK)){
            onBackPressed();
        }
        return false;
    }

}

/*
 * Starts Dropbox OAuth2 sign-in as soon as this screen is created, then reads the resulting token
 * when the user comes back and records the link state in shared preferences. onCreate sends the
 * user off to authorize, and onResume handles the return. The first resume, which follows onCreate
 * directly, is skipped. A static reference lets DropboxV2 finish this screen from its own dialog.
 */
package mic.app.gastosdiarios.dropbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.android.Auth;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

// here you receive the callback from dropbox with your token

@SuppressLint("StaticFieldLeak")
public class ActivityDropboxLogin extends AppCompatActivity {

    /**
     * Must match the ACCESS_TOKEN key in DropboxV2, which reads the token from the same
     * preferences to decide whether the app is linked.
     */
    private static final String ACCESS_TOKEN = "ACCESS_KEY";
    private static final String TAG = "DROPBOX_V2";
    /**
     * Static so DropboxV2.close() can finish this screen once its dialog closes; it is set in
     * onCreate and cleared in onDestroy.
     */
    private static Activity activityLogin;
    private SharedPreferences preferences;
    private TextView textMessage;
    /**
     * onResume runs once right after onCreate, before the user has authorized anything, so this
     * flag makes that first call a no-op.
     */
    private boolean isFirstOpen = true;


    // after authorizing your app to use the Dropbox API
    // your App receives the callback with your access token.

    private void getAccessToken() {
        String accessToken = Auth.getOAuth2Token();
        // A null token is written as well, and SharedPreferences treats a null string as removing
        // the key, so DropboxV2.isLogged() then reports not linked.
        preferences.edit().putString(ACCESS_TOKEN, accessToken).apply();
        Log.i(TAG, "getAccessToken(): " + (accessToken != null ? "token received" : "null"));
        if (accessToken != null) {
            preferences.edit().putInt("dropbox", 1).apply();
            preferences.edit().putBoolean("dropbox_continue", true).apply();
            textMessage.setText(R.string.message_drive_01);
            // DropboxV2.startActivityLogin stores this flag as false, so in that flow a successful
            // sign-in closes the screen at once.
            if (!preferences.getBoolean("dropbox_show_message", false)) {
                finish();
            }
        } else {
            preferences.edit().putInt("dropbox", 0).apply();
            preferences.edit().putBoolean("dropbox_continue", false).apply();
            textMessage.setText(R.string.message_dropbox_03);
        }
    }

    public static Activity getInstance() {
        return activityLogin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_login);
        Log.i(TAG, "Request Dropbox permission.");

        activityLogin = ActivityDropboxLogin.this;
        preferences = new Functions(this).getSharedPreferences();

        Theme theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTitleDialog(R.id.textTitle);
        textMessage = theme.setTextView(R.id.textMessage);

        Button buttonClose = theme.setButton(R.id.buttonClose);
        buttonClose.setOnClickListener(view -> finish());

        // Get Token from Dropbox
        Auth.startOAuth2Authentication(ActivityDropboxLogin.this, "YOUR_DROPBOX_APP_KEY");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check stops an older instance from clearing the reference held by a newer
        // one that was created before this one was destroyed.
        if (activityLogin == this) {
            activityLogin = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFirstOpen) {
            isFirstOpen = false;
        } else {
            // Each resume after the first, such as coming back from the Dropbox authorization
            // page, rereads the token. Returning without authorizing therefore marks the link as
            // off.
            getAccessToken();
        }
    }
}

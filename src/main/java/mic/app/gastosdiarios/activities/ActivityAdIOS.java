/*
 * Shows a promotion for the app in another store, with content chosen by build type. A Huawei
 * build shows the license app and a Huawei store button. Any other build records a view stat and
 * shows a store button. Button taps open the store page through an intent, and a checkbox stores
 * whether the user wants this promotion dismissed. Leaving the screen reports that choice to the
 * stats server, but only for non-Huawei builds.
 */
package mic.app.gastosdiarios.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.server.ServerStats;
import mic.app.gastosdiarios.utils.Functions;

public class ActivityAdIOS extends AppCompatActivity {

    private static final String TAG = "IOS_ADD_ACTIVITY";

    private SharedPreferences preferences;
    private Functions functions;
    private ServerStats server;

    // Methods
    private void openAppGallery() {
        try {
            String link = "appgallery.huawei.com/#/app/C103730865";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            String link = "https://appgallery.huawei.com/#/app/C103730865";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
        }
    }

    private void openLink() {
        try {
            // The click is reported before the intent starts, so it is counted even when no app
            // can open the link.
            server.click();
            String link = "https://apps.apple.com/us/app/daily-expenses-finance/id1414523287";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(ActivityAdIOS.this, R.string.message_attention_35, Toast.LENGTH_LONG).show();
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    // Overrides
    @Override
    public void onBackPressed() {
        // The superclass call finishes the activity first; the cancel report and the slide-out
        // animation are applied afterwards.
        super.onBackPressed();
        // Only non-Huawei builds report the cancel, and only when the checkbox stored true under
        // cancel_ios_ad.
        if (!functions.isHuaweiCompilation() && preferences.getBoolean("cancel_ios_ad", false)) {
            server.cancel();
        }
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_ios);

        functions = new Functions(this);
        preferences = functions.getSharedPreferences();
        server = new ServerStats(this);

        // Initialize views
        TextView textTitle = findViewById(R.id.textTitle);
        TextView textMessage1 = findViewById(R.id.textMessage1);
        ImageView imageBack = findViewById(R.id.imageBack);
        ImageView imageApp = findViewById(R.id.imageApp);
        ImageButton buttonAppGallery = findViewById(R.id.buttonAppGallery);
        Button buttonAppStore = findViewById(R.id.buttonAppStore);
        CheckBox checkCancelAd = findViewById(R.id.checkCancelAd);

        // Check Huawei compilation
        if (functions.isHuaweiCompilation()) {
            imageApp.setImageResource(R.drawable.license_icon);
            textTitle.setText(R.string.app_license_name);
            textMessage1.setText(R.string.message_app_gallery);
            buttonAppStore.setVisibility(View.GONE);
            buttonAppGallery.setVisibility(View.VISIBLE);
            buttonAppGallery.setOnClickListener(v -> openAppGallery());
        } else {
            // A view stat is recorded each time this screen is created in a non-Huawei build.
            server.insertStat();
            buttonAppStore.setOnClickListener(v -> openLink());
        }

        // Add listeners
        imageBack.setOnClickListener(v -> onBackPressed());
        checkCancelAd.setOnCheckedChangeListener((compoundButton, checked) -> {
            // The checkbox writes a different key per build, so Huawei and other builds keep
            // separate dismiss flags.
            if (functions.isHuaweiCompilation()) {
                preferences.edit().putBoolean("cancel_app_gallery_ad", checked).apply();
            } else {
                preferences.edit().putBoolean("cancel_ios_ad", checked).apply();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the hardware back key through onBackPressed, so the cancel report and exit
        // animation apply to it as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) { onBackPressed(); }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new instance is constructed on every resume and is not kept.
        new SetAnalytics(this);
    }

}

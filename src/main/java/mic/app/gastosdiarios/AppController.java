/*
 * Sets up app-wide services at process start: crash reporting, the stored interface language and a
 * build-dependent icon-pack preference. It then acts as a singleton that lazily builds a shared
 * network request queue and analytics tracker, and tags requests so callers can cancel them as a
 * group.
 */
package mic.app.gastosdiarios;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.huawei.hms.ads.HwAds;
import com.yariksoffice.lingver.Lingver;

import mic.app.gastosdiarios.utils.Functions;

public class AppController extends MultiDexApplication {

    public static final String TAG = "APP_CONTROLLER";

    private RequestQueue mRequestQueue;
    /**
     * Assigned in onCreate, so getInstance returns null until the application object has been
     * created.
     */
    private static AppController mInstance;
    private Tracker tracker;

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, the same tag the other overload uses, so
        // cancelPendingRequests(TAG) cancels requests from both overloads.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context attaches, so classes in secondary dex files can
        // load before onCreate runs.
        MultiDex.install(this);
    }

    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Uses the application context, so the queue isn't tied to any activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        Functions functions = new Functions(this);
        SharedPreferences preferences = functions.getSharedPreferences();

        String appLanguage = preferences.getString("application_language", "");
        // An empty stored value means no language was chosen, so Lingver uses its default.
        if (appLanguage.isEmpty()) Lingver.init(this);
        else Lingver.init(this, appLanguage);

        if (functions.isHuaweiCompilation()) {
            HwAds.init(this);
            // Rewritten on every start, so the stored icon-pack id matches the current build.
            preferences.edit().putString("pack_icon_transports_id", "pack_icon_transport").apply();
        } else {
            preferences.edit().putString("pack_icon_transports_id", "pack_icon_transports").apply();
        }
    }

}

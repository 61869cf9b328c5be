// Replacement (stand-in) for Lingver: switches the app's locale and remembers the choice.
package com.yariksoffice.lingver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class Lingver {

    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_FOLLOW_SYSTEM = "follow_system";
    private static Lingver instance;

    private final Application application;
    private final SharedPreferences preferences;
    /**
     * This is read only once, when Lingver is created, and the stub registers no configuration
     * callback, so while following the system a later change of system language goes unseen;
     * Lingver re-reads it on configuration changes.
     */
    private final Locale systemLocale = Resources.getSystem().getConfiguration().locale;

    private Lingver(Application application) {
        this.application = application;
        preferences = application.getSharedPreferences("lingver", Context.MODE_PRIVATE);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                update(activity.getResources(), getLocale());
            }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static Lingver init(Application application) {
        return init(application, null);
    }

    // The default language is used only while no choice has been stored; null follows the system.
    public static Lingver init(Application application, String defaultLanguage) {
        instance = new Lingver(application);
        if (!instance.preferences.contains(KEY_FOLLOW_SYSTEM)) {
            instance.store(defaultLanguage);
        }
        instance.apply(application);
        return instance;
    }

    public static Lingver getInstance() {
        if (instance == null) throw new IllegalStateException("Lingver.init() was not called");
        return instance;
    }

    public void setLocale(Context context, String language) {
        store(language);
        apply(context);
    }

    public void setFollowSystemLocale(Context context) {
        store(null);
        apply(context);
    }

    private void store(String language) {
        preferences.edit()
                .putBoolean(KEY_FOLLOW_SYSTEM, language == null)
                .putString(KEY_LANGUAGE, language)
                .apply();
    }

    private Locale getLocale() {
        String language = preferences.getString(KEY_LANGUAGE, null);
        if (preferences.getBoolean(KEY_FOLLOW_SYSTEM, true) || language == null) return systemLocale;
        // Splits on _ or -, so pt-BR and pt_BR both become language pt and country BR, while
        // Lingver's setLocale(context, language) would keep the whole string as the language.
        String[] parts = language.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    private void apply(Context context) {
        Locale locale = getLocale();
        Locale.setDefault(locale);
        update(context.getResources(), locale);
        update(application.getResources(), locale);
    }

    private static void update(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}

/*
 * Reports the screen that creates it to the app's shared default analytics tracker. The
 * constructor immediately sends a screen view named after the simple class name of the given
 * Context, and `setTracker` later sends event hits carrying a category and action.
 */
package mic.app.gastosdiarios.google;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mic.app.gastosdiarios.AppController;

/**
 * Sends a screen hit for the calling screen when created, and events on request.
 */
public class SetAnalytics {

    private final Tracker tracker;

    public SetAnalytics(Context context) {
        tracker = AppController.getInstance().getDefaultTracker();
        // The screen name stays set on the shared tracker, so later hits from it, including
        // `setTracker` events, carry this name until another screen sets its own.
        tracker.setScreenName(context.getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void setTracker(String category, String action) {
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }
}

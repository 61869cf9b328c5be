/*
 * Registers the channel as a side effect of construction, so creating the object is its whole use;
 * it keeps no state.
 */
package mic.app.gastosdiarios.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import mic.app.gastosdiarios.R;

/**
 * Creates the notification channel that NotificationReceiver posts the daily reminder to.
 */
public class NotificationTools {

    private static final String CHANNEL_ID = "mic.app.gastosdiarios";

    public NotificationTools(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With an id already registered, Android keeps the existing channel and only updates its
        // name.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
    }
}

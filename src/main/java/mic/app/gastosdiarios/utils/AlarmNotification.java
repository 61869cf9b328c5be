/*
 * Schedules and cancels the daily reminder through AlarmManager, and stores its settings in the
 * app preferences. Every method builds the same broadcast PendingIntent, so set() replaces any
 * earlier alarm and cancel() or isSetAlarm() find that same one. save() only writes preferences
 * and schedules nothing; callers pair it with set() or cancel().
 */
package mic.app.gastosdiarios.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

import mic.app.gastosdiarios.R;

/**
 * The daily reminder: one alarm at the next hour:minute, broadcast to NotificationReceiver, which
 * sets the next one.
 */
public class AlarmNotification {

    private static final String TAG = "ALARM_NOTIFICATION";
    private final Context context;
    /**
     * When true, set() and cancel() confirm the change with a toast.
     */
    private final boolean showMessage;

    public AlarmNotification(Context context, boolean showMessage) {
        this.context = context;
        this.showMessage = showMessage;
    }

    /**
     * The fixed request code 0, the same receiver and the same action make every call match one
     * PendingIntent, and the flag decides whether it is created, updated or only looked up.
     */
    private PendingIntent getPendingIntent(int flag) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(NotificationReceiver.ACTION_ALARM_RECEIVER);
        return PendingIntent.getBroadcast(context, 0, intent, flag | PendingIntent.FLAG_IMMUTABLE);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public boolean isSetAlarm() {
        // FLAG_NO_CREATE returns null instead of creating one, so this is true only while a
        // scheduled intent still exists.
        return getPendingIntent(PendingIntent.FLAG_NO_CREATE) != null;
    }

    public void set(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time that is not later than now moves to tomorrow. For example, asking for 09:30 at
        // 14:00 schedules the alarm for 09:30 the next day.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        // RTC_WAKEUP takes wall-clock time and wakes the device when the alarm fires.
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                getPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT));
        Log.i(TAG, "set(): " + calendar.getTime());
        if (showMessage) {
            Functions functions = new Functions(context);
            // The toast shows the time in the user's 12 or 24 hour format, built from the stored
            // "hh:mm am|pm" form.
            String time = functions.getTimeToDisplay(functions.getTime(hour, minute, functions.getAmPm(hour)));
            Toast.makeText(context, context.getString(R.string.utils_alarm_set, time), Toast.LENGTH_SHORT).show();
        }
    }

    public void cancel() {
        PendingIntent pendingIntent = getPendingIntent(PendingIntent.FLAG_UPDATE_CURRENT);
        // Removing the alarm alone would leave the PendingIntent alive and isSetAlarm() still
        // true, so the intent is cancelled as well.
        getAlarmManager().cancel(pendingIntent);
        pendingIntent.cancel();
        if (showMessage) {
            Toast.makeText(context, R.string.utils_alarm_cancelled, Toast.LENGTH_SHORT).show();
        }
    }

    public void save(int hour, int minute, boolean enabled) {
        // The values are saved without scheduling anything; apply() writes them to disk
        // asynchronously.
        new Functions(context).getSharedPreferences().edit()
                .putInt("notification_hours", hour)
                .putInt("notification_minutes", minute)
                .putBoolean("notifications_enabled", enabled)
                .apply();
    }
}

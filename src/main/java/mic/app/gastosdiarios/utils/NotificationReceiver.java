/*
 * Shows a reminder notification each time its alarm broadcast arrives, then schedules the next
 * alarm. onReceive first stores the context in a field, because getListMessages and setRepeating
 * both read it. It reads a message index from shared preferences, posts a notification that opens
 * ActivityAddRecords with the message at that index, and saves the next index. The index cycles
 * through the ten string-resource messages across broadcasts, and the chain of reminders continues
 * only because each receipt re-arms the alarm.
 */
package mic.app.gastosdiarios.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;

public class NotificationReceiver extends BroadcastReceiver
{
    public static final String ACTION_ALARM_RECEIVER = "NOTIFICATION_ALARM";

    /**
     * Set at the start of every onReceive; the helper methods below rely on them being set first.
     */
    private SharedPreferences preferences;
    private Context context;

    /**
     * The list order matches the stored index, so index 0 gives message_01 and index 9 gives
     * message_10.
     */
    private List<String> getListMessages()
    {
        List<String> listMessages = new ArrayList<>();
        listMessages.add(context.getString(R.string.notification_message_01));
        listMessages.add(context.getString(R.string.notification_message_02));
        listMessages.add(context.getString(R.string.notification_message_03));
        listMessages.add(context.getString(R.string.notification_message_04));
        listMessages.add(context.getString(R.string.notification_message_05));
        listMessages.add(context.getString(R.string.notification_message_06));
        listMessages.add(context.getString(R.string.notification_message_07));
        listMessages.add(context.getString(R.string.notification_message_08));
        listMessages.add(context.getString(R.string.notification_message_09));
        listMessages.add(context.getString(R.string.notification_message_10));

        return listMessages;
    }

    /**
     * Reads the saved reminder time, using 20:30 when none was stored, and hands it to
     * AlarmNotification for the next alarm.
     */
    private void setRepeating()
    {
        int hour = preferences.getInt("notification_hours", 20);
        int minute = preferences.getInt("notification_minutes", 30);
        AlarmNotification notification = new AlarmNotification(context, false);
        notification.set(hour, minute);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        Functions f = new Functions(context);
        preferences = f.getSharedPreferences();
        // The index is persisted, so each broadcast shows the message that follows the previous
        // one, even after the process restarts.
        int index = preferences.getInt("notification_message", 0);
        List<String> listMessages = getListMessages();

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.daily_expenses_3);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent myIntent = new Intent(context, ActivityAddRecords.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);
        Notification notification = new NotificationCompat.Builder(context, "mic.app.gastosdiarios")
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(listMessages.get(index))
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.icon_notifications)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setLights(Color.RED, 3000, 3000)
                .setSound(uri)
                .build();
        // With auto-cancel, the notification is dismissed when the user taps it to open the
        // add-records screen.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The fixed id 0 makes each new reminder replace the previous one instead of stacking.
            notificationManager.notify(0, notification);
        }

        // Wraps the index after the last message: once index 9 has been shown, 10 becomes 0, so
        // message_01 comes next.
        index++;
        if(index >= 10)
        {
            index = 0;
        }
        preferences.edit().putInt("notification_message", index).apply();

        // Without this call no further reminder would fire, since nothing else in this receiver
        // schedules one.
        setRepeating();
    }
}

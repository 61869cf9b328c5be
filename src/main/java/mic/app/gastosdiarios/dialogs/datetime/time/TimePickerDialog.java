package mic.app.gastosdiarios.dialogs.datetime.time;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A time picker that hands back the picked time as a 0-23 hour and a minute. The hour it starts
 * from may be 0-23, or 1-12 with amPm (0 am, 1 pm).
 */
public class TimePickerDialog extends DialogFragment {

    private OnTimeSetListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    public interface OnTimeSetListener {
        void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second);
    }

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hour, int minute, boolean is24HourMode, int amPm) {
        TimePickerDialog dialog = new TimePickerDialog();
        if (amPm == 1 && hour < 12) {
            hour += 12;
        } else if (amPm == 0 && hour == 12) {
            hour = 0;
        }
        dialog.listener = listener;
        dialog.hourOfDay = hour;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.TimePickerDialog(getActivity(), (view, hour, minuteOfHour) ->
                listener.onTimeSet(this, hour, minuteOfHour, 0), hourOfDay, minute, is24HourMode);
    }
}

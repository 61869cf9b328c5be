/*
 * Wraps the platform DatePickerDialog in a DialogFragment. newInstance stores the context, the
 * starting date and the listener in fields. onCreateDialog splits the "dd/MM/yyyy" starting date
 * with Functions and formats the picked date back in the same form.
 */
package mic.app.gastosdiarios.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import mic.app.gastosdiarios.utils.Functions;

/**
 * A date picker that hands back the picked date as "dd/MM/yyyy", or "" when cancelled.
 */
public class DialogCalendar extends DialogFragment {

    /**
     * These fields are set only by newInstance, and onCreateDialog reads all three.
     */
    private Context context;
    private String date;
    private OnDateSetListener listener;

    public interface OnDateSetListener {
        void onDateSet(String date);
    }

    public static DialogCalendar newInstance(Context context, String date, OnDateSetListener listener) {
        DialogCalendar dialog = new DialogCalendar();
        dialog.context = context;
        dialog.date = date;
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Functions functions = new Functions(context);
        // DatePicker months run from 0 to 11, so the starting month is lowered by one and the
        // picked month raised by one. Example: day 7 with month index 0 gives "07" and "01" before
        // the year.
        return new DatePickerDialog(context, (view, year, month, dayOfMonth) ->
                listener.onDateSet(functions.doubleDigit(dayOfMonth) + "/" + functions.doubleDigit(month + 1) + "/" + year),
                functions.getYearInteger(date), functions.getMonthInteger(date) - 1, functions.getDayInteger(date));
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling still calls the listener, with "" as the date, so callers treat an empty date
        // as no choice.
        listener.onDateSet("");
    }
}

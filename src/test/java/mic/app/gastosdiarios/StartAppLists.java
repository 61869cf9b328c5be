package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;

/**
 * Movement list, frequent records and agenda: movements are added, a daily operation started
 * three days ago is saved through its dialog, then each screen is opened from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppLists {

    @Test
    public void lists() throws Exception {
        Activity main = StartApp.openMain("50-lists-main");

        Database db = new Database(main);
        String[][] movements = {{"0", "Salary", "1500", "+", "June pay"}, {"1", "Food", "45.50", "-", "Market"},
                {"1", "Transport", "20", "-", "Bus card"}, {"2", "Home", "600", "-", "Rent"}, {"4", "Health", "35", "-", "Pharmacy"}};
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        for (String[] m : movements) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, -Integer.parseInt(m[0]));
            db.writeMovement(0, "Cash", m[1], m[2], m[3], m[4], format.format(day.getTime()), "09:00 am", "", "", true, false);
        }

        // Frequent records: a daily operation from three days ago, saved through its dialog.
        StartApp.drawer(main, 12, null);
        ActivityMain.actionButtonAdd.performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.switchOnOff).performClick();
        edit.findViewById(R.id.spinnerFrequent).performClick();
        StartApp.clickRow(R.id.listView, 0);
        edit.findViewById(R.id.spinnerStartDate).performClick();
        StartApp.idle(300);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -3);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.spinnerCategory).performClick();
        StartApp.clickRow(R.id.listView, 0);
        ((TextView) edit.findViewById(R.id.editAmount)).setText("4.50");
        ((TextView) edit.findViewById(R.id.editDetail)).setText("Coffee");
        edit.findViewById(R.id.buttonSave).performClick();
        for (int i = 0; i < 20; i++) {
            StartApp.idle(100);
            Thread.sleep(20);
        }
        ShadowDialog.getLatestDialog().dismiss();
        StartApp.shot(main, "51-frequent-records");

        StartApp.drawer(main, 2, "52-movement-list");
        // Share as CSV: the file handed to the share intent is printed to the run's output.
        ActivityMain.actionButtonMenu.performClick();
        ListView share = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        shadowOf(share).performItemClick(0);
        StartApp.clickRow(R.id.listView, 1);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        System.out.println(file.getPath() + ":\n" + new String(Files.readAllBytes(Paths.get(file.getPath()))));
        ActivityMain.actionButtonMenu.performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        shadowOf(menu).performItemClick(4);
        StartApp.idle(500);
        StartApp.shot(main, "53-movement-list-expenses");
        ActivityMain.imageCancelFilter.performClick();
        StartApp.idle(500);

        // The agenda is a PRO screen: the licence is set here by the test only.
        StartApp.prefs().edit().putBoolean("daily_expenses_license", true).commit();
        StartApp.drawer(main, 3, "54-agenda");
    }
}

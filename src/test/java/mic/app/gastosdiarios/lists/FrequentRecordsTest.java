/*
 * Drives the frequent-records screen of ActivityMain under Robolectric and checks the rows it
 * writes to the movement and automatic tables. Each test starts the main screen through ListsApp
 * and opens this screen from the drawer. It then fills the operation dialog through the small
 * helpers here and counts rows with ListsApp.count. Dates are built from today, so the expected
 * records move with the clock. The helpers rely on dialogs opening in a fixed order, because each
 * step reads whichever dialog is the latest one.
 */
package mic.app.gastosdiarios.lists;

import static mic.app.gastosdiarios.lists.ListsApp.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Schedules;

@RunWith(RobolectricTestRunner.class)
public class FrequentRecordsTest {
    private ActivityMain main;

    @Before
    public void setUp() {
        main = startMain();
    }

    /**
     * Counts back from today, so a negative argument gives a future day: day(-3) is three days
     * ahead.
     */
    private static Calendar day(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -daysAgo);
        return calendar;
    }

    /**
     * Pads day and month to two digits and adds 1 to the month because Calendar months start at 0,
     * so day 5 of month index 2 gives 05/03 followed by the year.
     */
    private static String date(int daysAgo) {
        Calendar c = day(daysAgo);
        return String.format(Locale.US, "%02d/%02d/%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    /**
     * After the add button is tapped, the operation edit dialog is the latest dialog, and it is
     * returned.
     */
    private Dialog newOperation() {
        open(main, FREQUENT_RECORDS);
        ActivityMain.actionButtonAdd.performClick();
        return dialog();
    }

    /**
     * Tapping the spinner view opens a list dialog, and the row at position is then picked there.
     */
    private void choose(Dialog edit, int spinner, int position) {
        edit.findViewById(spinner).performClick();
        pickInDialog(position);
    }

    /**
     * The start date spinner opens a DatePickerDialog. settle is needed before it can be read as
     * the latest dialog, and again after confirming so the edit dialog shows the new date.
     * updateDate takes the 0-based month straight from Calendar.
     */
    private void pickStartDate(Dialog edit, int daysAgo) {
        edit.findViewById(R.id.spinnerStartDate).performClick();
        settle();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        Calendar c = day(daysAgo);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Saving may open a message dialog, either a warning or a result, and after settle that dialog
     * is the latest one.
     */
    private void save(Dialog edit, String amount) {
        ((TextView) edit.findViewById(R.id.editAmount)).setText(amount);
        edit.findViewById(R.id.buttonSave).performClick();
        settle();
    }

    /**
     * Taps a row of the operations list, then picks an entry in the menu dialog it opens. In these
     * tests, entry 0 opens the edit dialog, entry 1 deletes after a confirmation and entry 3
     * creates records after a confirmation.
     */
    private void rowAction(int row, int action) {
        ListView operations = main.findViewById(R.id.listOperations);
        shadowOf(operations).populateItems();
        long id = operations.getItemIdAtPosition(row);
        // The adapter last bound the bottom row; a key press clicks with the row id it holds.
        operations.getItemAtPosition(operations.getCount() - 1);
        operations.performItemClick(operations.getChildAt(row), row, id);
        pickInDialog(action);
    }

    @Test
    public void savedOperationCreatesItsRecordsWhichCanBeDeleted() {
        Dialog edit = newOperation();
        // With the switch ticked, saving writes records at once. In saveChecksAmountThenCategory
        // the switch stays off, and the operation is stored with enabled=0 and no movements.
        edit.findViewById(R.id.switchOnOff).performClick();
        // Frequency row 0 gives one record per day. A start two days ago yields records for two
        // days ago, yesterday and today: 3 records of 30, totalling 90.
        choose(edit, R.id.spinnerFrequent, 0);
        pickStartDate(edit, 2);
        choose(edit, R.id.spinnerCategory, 0);
        ((TextView) edit.findViewById(R.id.editDetail)).setText("gym");
        save(edit, "30");

        Dialog saved = dialog();
        assertEquals("Operation saved: 3 records were created.", text(saved, R.id.textLine1));
        saved.findViewById(R.id.buttonViewRecords).performClick();
        Dialog records = dialog();
        ListView list = records.findViewById(R.id.listSchedule);
        assertEquals(Arrays.asList(date(2), date(1), date(0)), column(list, "date"));
        assertEquals(Arrays.asList("gym", "gym", "gym"), column(list, "detail"));
        assertEquals(new Currency(main).format(90), text(records, R.id.textTotal));

        // Deleting all records keeps the operation in table_automatics but switched off.
        records.findViewById(R.id.buttonDeleteAll).performClick();
        dialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(0, count("table_movements", ""));
        assertEquals(1, count("table_automatics", "enabled=0"));
    }

    @Test
    public void editingALimitedOperationLeavesItsRepeatCount() {
        // The test expects three records from a start four days ago, so they fall on four, three
        // and two days ago, and the next date lands on yesterday.
        new Database(main).writeAutomatic(0, "Fee", 0, 3, 0, true, "Cash", "Home", 12.4, "-", "fee", "code-d", date(4), date(4));
        new Schedules(main).createRecordsFromOperation("code-d");
        open(main, FREQUENT_RECORDS);
        rowAction(0, 0);
        // Changing only the amount rewrites the existing records in place: there are still three,
        // all at 13, and the counter and next date are kept.
        save(dialog(), "13");
        assertEquals(3, count("table_movements", "code='code-d'"));
        assertEquals(3, count("table_movements", "code='code-d' AND amount=13"));
        assertEquals(1, count("table_automatics", "counter=3 AND next_date='" + date(1) + "'"));
    }

    @Test
    public void saveChecksAmountThenCategory() {
        Dialog edit = newOperation();
        // The amount is checked first, so an empty amount is rejected even though no category is
        // chosen yet.
        save(edit, "");
        assertEquals(main.getString(R.string.message_attention_01), text(dialog(), R.id.textLine1));
        save(edit, "30");
        assertEquals(main.getString(R.string.message_attention_02), text(dialog(), R.id.textLine1));
        assertEquals(0, count("table_automatics", ""));

        choose(edit, R.id.spinnerCategory, 0);
        save(edit, "30");
        assertEquals(1, count("table_automatics", "enabled=0 AND amount=30"));
        assertEquals(0, count("table_movements", ""));
    }

    @Test
    public void weeklyDayFollowsTheStartDateAndTheFrequency() {
        Dialog edit = newOperation();
        choose(edit, R.id.spinnerFrequent, 1);
        pickStartDate(edit, 10);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so weekday - 1 indexes week_days.
        int weekday = day(10).get(Calendar.DAY_OF_WEEK);
        assertEquals(main.getResources().getStringArray(R.array.week_days)[weekday - 1], text(edit, R.id.spinnerEach));
        choose(edit, R.id.spinnerCategory, 0);
        save(edit, "30");
        assertEquals(1, count("table_automatics", "period=1 AND each=" + weekday));

        rowAction(0, 0);
        edit = dialog();
        // Switching to frequency row 3 stores period 3, with each set to the start date's day of
        // month instead of the weekday.
        choose(edit, R.id.spinnerFrequent, 3);
        save(edit, "30");
        assertEquals(1, count("table_automatics", "period=3 AND each=" + day(10).get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void rowMenuActsOnTheTappedOperation() {
        Database database = new Database(main);
        // code-a starts yesterday and code-b today; as listed, row 0 is Rent and row 1 is Gym.
        database.writeAutomatic(0, "Rent", 0, 0, 1, false, "Cash", "Home", 500, "-", "", "code-a", date(1), date(1));
        database.writeAutomatic(0, "Gym", 3, 0, 5, false, "Cash", "Health", 30, "-", "", "code-b", date(0), date(0));
        open(main, FREQUENT_RECORDS);

        rowAction(0, 0);
        assertEquals("Rent", text(dialog(), R.id.titleDialog));
        dialog().findViewById(R.id.buttonCancel).performClick();

        // Menu entry 3 acts on the tapped row only. Rent gets records for yesterday and today and
        // is enabled, while Gym stays without records.
        rowAction(0, 3);
        dialog().findViewById(R.id.buttonOk).performClick();
        settle();
        assertEquals(2, count("table_movements", "code='code-a'"));
        assertEquals(1, count("table_automatics", "enabled=1 AND code='code-a'"));
        assertEquals(0, count("table_movements", "code='code-b'"));

        rowAction(1, 1);
        dialog().findViewById(R.id.buttonOk).performClick();
        settle();
        assertEquals(0, count("table_automatics", "code='code-b'"));
    }

    @Test
    public void schedulesCountRecordsAndNextDate() {
        Schedules schedules = new Schedules(main);
        // With period 0, getMatches counts one match per day from the start through today. A start
        // two days ago gives 3, a last argument of 2 caps that at 2, and a start three days ahead
        // gives 0.
        assertEquals(3, schedules.getMatches(date(2), 0, 0, 0));
        assertEquals(2, schedules.getMatches(date(2), 0, 0, 2));
        assertEquals(0, schedules.getMatches(date(-3), 0, 0, 0));
        // getFinalDate gives the first day after the matches, which is tomorrow here; for a future
        // start it returns the start itself.
        assertEquals(date(-1), schedules.getFinalDate(date(2), 0, 0));
        assertEquals(date(-3), schedules.getFinalDate(date(-3), 0, 0));
        // Weekly on today's weekday from ten days ago: the start, a week ago and today.
        int weekday = day(0).get(Calendar.DAY_OF_WEEK);
        assertEquals(3, schedules.getMatches(date(10), 1, weekday, 0));
        assertEquals(date(-7), schedules.getFinalDate(date(10), 1, weekday));

        new Database(main).writeAutomatic(0, "Fee", 0, 2, 0, true, "Cash", "Home", 5, "-", "fee", "code-c", date(3), date(3));
        schedules.createRecordsFromOperation("code-c");
        // With a limit of two from three days ago, each record's detail carries its position out
        // of the limit, and the next date becomes yesterday.
        assertEquals(1, count("table_movements", "detail='fee [1/2]' AND date='" + date(3) + "'"));
        assertEquals(1, count("table_movements", "detail='fee [2/2]' AND date='" + date(2) + "'"));
        assertEquals(1, count("table_automatics", "counter=2 AND next_date='" + date(1) + "'"));
    }
}

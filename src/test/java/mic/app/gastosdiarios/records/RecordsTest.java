/*
 * Drives the add-records and edit-records screens under Robolectric by tapping their real views
 * and dialogs, then reads table_movements back through Database to check what was saved. Before
 * each test, setUp fills the database with currencies, categories, the accounts that
 * createAccounts makes and a second account named Bank, so the pickers have rows to choose from.
 * open stores the wanted pager page in the store_values preferences before it builds
 * ActivityAddRecords, and page finds that page's fragment view. pick and idle let dialogs and
 * posted work run on the main looper between steps. balance and rows read results from the
 * database, so the checks do not depend on what the screens show.
 */
package mic.app.gastosdiarios.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityEditRecords;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentAddExpense;
import mic.app.gastosdiarios.fragments.FragmentAddIncome;
import mic.app.gastosdiarios.fragments.FragmentTransfer;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.MenuRecords;
import stubs.servers.StubServers;

/** Issue 5: adding, editing and copying records, the calculator, photos' licence check and the pages' checks. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Database and prefs both use this application context, so they reach the same database and
     * preferences file.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private Database db;
    /**
     * Text of R.string.cash, read once in setUp. It names the categories created there and the
     * account the expense rows are expected on.
     */
    private String cash;

    /**
     * Advances the main looper clock by 500 ms and runs every task that falls due in that window.
     * This lets a dialog opened by a tap, and work posted after it, finish before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Before
    public void setUp() {
        db = new Database(app);
        db.createCurrencies();
        db.setISOCode("USD");
        cash = app.getString(R.string.cash);
        db.createCategories(cash);
        db.createAccounts(true);
        // Adds a second USD account named Bank, so transfers and the account pickers have two
        // choices. The copy and delete tests read its balance by that name.
        db.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 1000, 1000, true, true, false);
    }

    private SharedPreferences prefs() {
        // The tests store pager_index and button_save in this preferences file for the screens to
        // read.
        return app.getSharedPreferences("store_values", Context.MODE_PRIVATE);
    }

    private ActivityAddRecords open(int page) {
        // commit writes synchronously, so the page index is already stored when setup runs the
        // activity's onCreate.
        prefs().edit().putInt("pager_index", page).commit();
        // setup() takes the activity through create, start, resume and visible, so its pager and
        // fragments exist when page looks for them.
        ActivityAddRecords activity = Robolectric.buildActivity(ActivityAddRecords.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns the root view of the first attached fragment of the given class. Throwing
     * AssertionError makes a missing page fail with its class name instead of a
     * NullPointerException later.
     */
    private static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no page " + type);
    }

    /** Taps the picker and its row at position; returns the picked text. */
    private static String pick(View spinner, int position) {
        spinner.performClick();
        idle();
        // The picker opens a dialog whose ListView has the id listView, and getLatestDialog
        // returns the dialog just shown.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // populateItems makes the ListView build its child views, which performItemClick needs
        // because Robolectric runs no real layout pass.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        idle();
        // The picker is read as a TextView, so the result is whatever its selection handler wrote
        // into it. Callers compare this text with the saved row.
        return ((TextView) spinner).getText().toString();
    }

    private double balance(String account) {
        // Net balance is the sum of the account's '+' rows minus the sum of its '-' rows. For
        // example, a single expense of 12.5 and no income gives 0 - 12.5 = -12.5.
        return db.getSum("+", "account='" + account + "'") - db.getSum("-", "account='" + account + "'");
    }

    private Cursor rows() {
        // All movements in insertion order by _id, already moved to the first row. Callers read
        // that row and then step on with moveToNext.
        Cursor cursor = db.getCursor("SELECT * FROM table_movements ORDER BY _id");
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void savesAnExpenseWithItsDateAndTime() {
        // Page index 1 is the expense page.
        View page = page(open(1), FragmentAddExpense.class);
        ((EditText) page.findViewById(R.id.editAmount)).setText("12.5");
        String category = pick(page.findViewById(R.id.spinnerCategory), 0);
        page.findViewById(R.id.textDate).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 0 is January, and the saved date is expected as
        // 15/01/2024.
        date.updateDate(2024, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.findViewById(R.id.textTime).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 21:05 in 24-hour form, which the saved row must hold as 09:05 pm in 12-hour form.
        time.updateTime(21, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        page.findViewById(R.id.buttonSave).performClick();
        idle();

        Cursor row = rows();
        assertEquals(1, row.getCount());
        // No account picker is touched on this page, yet the row must be on the cash account.
        assertEquals(cash, db.getString(row, "account"));
        assertEquals(category, db.getString(row, "category"));
        assertEquals("-", db.getString(row, "sign"));
        assertEquals("15/01/2024", db.getString(row, "date"));
        assertEquals("09:05 pm", db.getString(row, "time"));
        assertEquals(-12.5, balance(cash), 0.001);
        // After a save, the amount field is expected to be empty again.
        assertEquals("", ((EditText) page.findViewById(R.id.editAmount)).getText().toString());
    }

    @Test
    public void toolbarSaveActionSavesTheIncomePageShown() {
        // With button_save stored as 2, this test saves through the activity's actionButtonSave
        // instead of the page's own buttonSave.
        prefs().edit().putInt("button_save", 2).commit();
        // Page index 0 is the income page.
        ActivityAddRecords activity = open(0);
        View page = page(activity, FragmentAddIncome.class);
        ((EditText) page.findViewById(R.id.editAmount)).setText("100");
        pick(page.findViewById(R.id.spinnerAccount), 1);
        String category = pick(page.findViewById(R.id.spinnerCategory), 0);
        activity.findViewById(R.id.actionButtonSave).performClick();
        idle();

        Cursor row = rows();
        assertEquals(1, row.getCount());
        assertEquals("+", db.getString(row, "sign"));
        assertEquals(category, db.getString(row, "category"));
        // The balance is read for whichever account the row was saved on, because the name at
        // picker row 1 is not asserted. An income of 100 and no other rows gives 100.
        assertEquals(100, balance(db.getString(row, "account")), 0.001);
    }

    @Test
    public void savesATransferAsTwoRows() {
        // Page index 2 is the transfer page.
        View page = page(open(2), FragmentTransfer.class);
        ((EditText) page.findViewById(R.id.editAmount)).setText("30");
        String source = pick(page.findViewById(R.id.spinnerSource), 0);
        String target = pick(page.findViewById(R.id.spinnerTarget), 1);
        page.findViewById(R.id.buttonSave).performClick();
        idle();

        // A transfer is stored as a '-' row on the source and a '+' row on the target, so 30
        // leaves the source at -30 and the target at +30.
        assertEquals(2, rows().getCount());
        assertEquals(-30, balance(source), 0.001);
        assertEquals(30, balance(target), 0.001);
    }

    @Test
    public void editKeepsTheOperationCodeAndTakesA12HourTime() {
        // On an empty table this becomes row _id 1, the id passed in the intent. Its time 09:30 pm
        // must be read back as hour 21, and its code is code1.
        db.writeMovement(0, cash, "Food", "10", "-", "lunch", "01/02/2024", "09:30 pm", "", "code1", true, false);
        Intent intent = new Intent(app, ActivityEditRecords.class).putExtra("id", 1L);
        Activity activity = Robolectric.buildActivity(ActivityEditRecords.class, intent).setup().get();
        idle();
        EditText amount = activity.findViewById(R.id.editAmount);
        assertEquals("10", amount.getText().toString());
        amount.setText("25");
        activity.findViewById(R.id.textTime).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Shadow.extract gives the Robolectric shadow, which keeps the hour the dialog was created
        // with.
        assertEquals(21, ((ShadowTimePickerDialog) Shadow.extract(time)).getHourOfDay());
        // Confirming without a change keeps 21:30, so the save must write back the same 09:30 pm
        // text.
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.buttonSave).performClick();
        idle();

        Cursor row = rows();
        assertEquals(1, row.getCount());
        assertEquals(25, db.getDouble(row, "amount"), 0.001);
        assertEquals("09:30 pm", db.getString(row, "time"));
        // An edit keeps the row's operation code, unlike a copy.
        assertEquals("code1", db.getString(row, "code"));
        // Saving an edit closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copyOfARecordIsANewManualRecord() {
        db.writeMovement(0, cash, "Food", "10", "-", "lunch", "01/02/2024", "01:00 pm", "", "code1", true, false);
        Intent intent = new Intent(app, ActivityEditRecords.class).putExtra("id", 1L).putExtra("copy_record", true);
        Activity activity = Robolectric.buildActivity(ActivityEditRecords.class, intent).setup().get();
        idle();
        // Saved with no changes, the copy adds a second row with the same amount.
        activity.findViewById(R.id.buttonSave).performClick();
        idle();

        Cursor row = rows();
        assertEquals(2, row.getCount());
        // The original keeps code1 while the copy's code is empty. Two expenses of 10 give a cash
        // balance of -20.
        assertEquals("code1", db.getString(row, "code"));
        row.moveToNext();
        assertEquals("", db.getString(row, "code"));
        assertEquals(-20, balance(cash), 0.001);
    }

    @Test
    public void copyOfATransferAddsACopy() {
        // A transfer of 10 from cash to Bank, written as its two rows, _id 1 and 2.
        db.writeMovement(0, cash, "Transfer", "10", "-", "t", "01/02/2024", "01:00 pm", "", "", true, true);
        db.writeMovement(0, "Bank", "Transfer", "10", "+", "t", "01/02/2024", "01:00 pm", "", "", true, true);
        Intent intent = new Intent(app, ActivityEditRecords.class).putExtra("id", 1L).putExtra("copy_record", true);
        Activity activity = Robolectric.buildActivity(ActivityEditRecords.class, intent).setup().get();
        idle();
        ((EditText) activity.findViewById(R.id.editAmount)).setText("7");
        activity.findViewById(R.id.buttonSave).performClick();
        idle();

        // Copying one row of a transfer adds both rows: 4 rows in all, cash at -10 - 7 = -17 and
        // Bank at 10 + 7 = 17.
        assertEquals(4, rows().getCount());
        assertEquals(-17, balance(cash), 0.001);
        assertEquals(17, balance("Bank"), 0.001);
    }

    @Test
    public void menuDeletesBothRowsOfATransfer() {
        db.writeMovement(0, cash, "Food", "4", "-", "", "01/02/2024", "01:00 pm", "", "", true, false);
        db.writeMovement(0, cash, "Transfer", "10", "-", "t", "01/02/2024", "02:00 pm", "", "", true, true);
        db.writeMovement(0, "Bank", "Transfer", "10", "+", "t", "01/02/2024", "02:00 pm", "", "", true, true);
        // The activity is only the Context for the menu and adapter, so no pager page is set
        // first.
        Activity activity = Robolectric.buildActivity(ActivityAddRecords.class).setup().get();
        // The assertion below reads this same cursor object, so the delete must leave it
        // refreshed.
        Cursor list = db.getCursor("SELECT * FROM table_movements");
        MenuRecords menu = new MenuRecords(activity, new AdapterList(activity, list, db, new Functions(activity),
                new Currency(activity), 0, true));
        TextView total = new TextView(activity);
        menu.setValues(3, "*");
        menu.setTotal(total);
        menu.show(total);
        // Row 1 of the action list, then buttonOk in the confirmation dialog, performs the delete.
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        shadowOf(actions).populateItems();
        shadowOf(actions).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

        // Only the Food expense of 4 remains, so both transfer rows were removed and the total
        // shows -4 in the app's currency format.
        assertEquals(1, list.getCount());
        assertEquals(new Currency(activity).format(-4), total.getText().toString());
    }

    @Test
    public void photosNeedTheLicenceOrAWatchedVideo() {
        View page = page(open(1), FragmentAddExpense.class);
        // Without the licence, the gallery opens a dialog that offers a video.
        page.findViewById(R.id.imageGallery).performClick();
        idle();
        View watch = ShadowDialog.getLatestDialog().findViewById(R.id.textWatchVideo);
        assertTrue(watch.isEnabled());
        // Choosing the video when none has been watched gives the rewarded_not_seen_2 message in a
        // new dialog.
        watch.performClick();
        idle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.textLine1);
        assertEquals(app.getString(R.string.rewarded_not_seen_2), title.getText().toString());
    }

    @Test
    public void calculator() {
        View page = page(open(1), FragmentAddExpense.class);
        page.findViewById(R.id.imageCalculator).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The sign key turns 5 into -5, and -5 - 3 gives -8.
        int[] keys = {R.id.button5, R.id.buttonSign, R.id.buttonDeduct, R.id.button3, R.id.buttonResult};
        for (int key : keys) dialog.findViewById(key).performClick();
        assertEquals("-8", ((TextView) dialog.findViewById(R.id.textResult)).getText().toString());
        // A digit typed after a result is appended to it, so -8 becomes -87.
        dialog.findViewById(R.id.button7).performClick();
        dialog.findViewById(R.id.buttonResult).performClick();
        assertEquals("-87", ((TextView) dialog.findViewById(R.id.textResult)).getText().toString());
        // After clear, 12 + 3 × 2 is worked left to right as 15 × 2 = 30, not 18. Yes then copies
        // 30 into the page's amount field.
        int[] more = {R.id.buttonClear, R.id.button1, R.id.button2, R.id.buttonAdd, R.id.button3, R.id.buttonMultiply,
                R.id.button2, R.id.buttonYes};
        for (int key : more) dialog.findViewById(key).performClick();
        idle();
        assertEquals("30", ((EditText) page.findViewById(R.id.editAmount)).getText().toString());
    }

    /** Presses the keys in order; returns the calculator's shown text. */
    private static String keys(Dialog dialog, int... keys) {
        // Each key is pressed on the same dialog, so state left by earlier calls carries over
        // unless buttonClear is among the keys.
        for (int key : keys) dialog.findViewById(key).performClick();
        return ((TextView) dialog.findViewById(R.id.textResult)).getText().toString();
    }

    @Test
    public void calculatorKeepsTheTypedOperands() {
        page(open(1), FragmentAddExpense.class).findViewById(R.id.imageCalculator).performClick();
        idle();
        // The three cases below share one dialog. In the first, delete removes the + and the 3
        // joins 12, giving 123. In the second, the sign key turns the whole 12 + 3 = 15 into -15.
        // In the third, × with no second number is dropped when + follows, and so is ÷, leaving 6
        // + 1 = 7.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A deleted operator, then more digits.
        assertEquals("123", keys(dialog, R.id.button1, R.id.button2, R.id.buttonAdd, R.id.imageDelete, R.id.button3,
                R.id.buttonResult));
        // The sign in the middle of an operation.
        assertEquals("-15", keys(dialog, R.id.buttonClear, R.id.button1, R.id.button2, R.id.buttonAdd, R.id.button3,
                R.id.buttonSign));
        // Multiply or divide with no second number.
        assertEquals("7", keys(dialog, R.id.buttonClear, R.id.button6, R.id.buttonMultiply, R.id.buttonAdd, R.id.button1,
                R.id.buttonDivide, R.id.buttonResult));
    }

    @Test
    public void calculatorRecreatedByTheSystemCloses() {
        // The expense page is opened by hand here because the controller itself is needed for the
        // recreate.
        prefs().edit().putInt("pager_index", 1).commit();
        ActivityController<ActivityAddRecords> controller = Robolectric.buildActivity(ActivityAddRecords.class).setup();
        idle();
        page(controller.get(), FragmentAddExpense.class).findViewById(R.id.imageCalculator).performClick();
        idle();
        Bundle state = new Bundle();
        // The activity is paused and stopped before its state is saved, the lifecycle order in
        // which the system saves it.
        controller.pause().stop().saveInstanceState(state);
        ActivityAddRecords again = Robolectric.buildActivity(ActivityAddRecords.class).setup(state).get();
        idle();
        // The new activity is built from the saved Bundle, and the calculator dialog fragment must
        // not come back with it.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_CALCULATOR"));
    }

    @Test
    public void expenseChecks() {
        View page = page(open(1), FragmentAddExpense.class);
        View save = page.findViewById(R.id.buttonSave);
        // Both an empty amount and a zero amount give message_attention_01.
        save.performClick();
        assertEquals(app.getString(R.string.message_attention_01), ShadowToast.getTextOfLatestToast());
        ((EditText) page.findViewById(R.id.editAmount)).setText("0");
        save.performClick();
        assertEquals(app.getString(R.string.message_attention_01), ShadowToast.getTextOfLatestToast());
        ((EditText) page.findViewById(R.id.editAmount)).setText("5");
        save.performClick();
        // With an amount of 5 but no category picked, the message is message_attention_11, and no
        // row is written.
        assertEquals(app.getString(R.string.message_attention_11), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().getCount());
    }

    @Test
    public void transferBetweenCurrenciesSavesTheConvertedAmount() throws Exception {
        // The stub servers are started before a transfer between currencies asks for a converted
        // amount.
        StubServers.startAll(0);
        // Adds an account in EUR, so source and target differ in currency.
        db.writeAccount(0, "Euros", "", 0, "+", "EUR", 1, "cash", 0, 0, 0, 1000, 1000, true, true, false);
        View page = page(open(2), FragmentTransfer.class);
        ((EditText) page.findViewById(R.id.editAmount)).setText("100");
        pick(page.findViewById(R.id.spinnerSource), 1);
        pick(page.findViewById(R.id.spinnerTarget), 2);
        page.findViewById(R.id.buttonSave).performClick();
        // Saving between different currencies opens a converter dialog instead of saving at once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText target = dialog.findViewById(R.id.editTargetAmount);
        // The converted amount arrives from another thread. The loop sleeps and drains the main
        // looper up to 100 times, about 5 seconds, until the target field is filled.
        for (int i = 0; i < 100 && target.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("92", target.getText().toString());
        // OK follows the target amount: cleared it is off, typed again it is on.
        View ok = dialog.findViewById(R.id.buttonOk);
        target.setText("");
        assertFalse(ok.isEnabled());
        target.setText("92");
        assertTrue(ok.isEnabled());
        // OK saves the source side at -100 and the target side at the amount shown in the dialog,
        // 92.
        ok.performClick();
        idle();

        assertEquals(-100, balance(cash), 0.001);
        assertEquals(92, balance("Euros"), 0.001);
    }

    @Test
    public void transferChecks() {
        db.writeAccount(0, "Euros", "", 0, "+", "EUR", 1, "cash", 0, 0, 0, 1000, 1000, true, true, false);
        View page = page(open(2), FragmentTransfer.class);
        View save = page.findViewById(R.id.buttonSave);
        ((EditText) page.findViewById(R.id.editAmount)).setText("5");
        // With no source or target picked, the message is message_attention_16.
        save.performClick();
        assertEquals(app.getString(R.string.message_attention_16), ShadowToast.getTextOfLatestToast());
        pick(page.findViewById(R.id.spinnerSource), 0);
        // Picking row 0 as both source and target gives message_attention_18.
        pick(page.findViewById(R.id.spinnerTarget), 0);
        save.performClick();
        assertEquals(app.getString(R.string.message_attention_18), ShadowToast.getTextOfLatestToast());

        // An empty amount between currencies is refused before the converter opens.
        pick(page.findViewById(R.id.spinnerTarget), 2);
        ((EditText) page.findViewById(R.id.editAmount)).setText("");
        save.performClick();
        assertEquals(app.getString(R.string.message_attention_01), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the picker, which has no editTargetAmount, so the converter
        // never opened.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.editTargetAmount));
        assertEquals(0, rows().getCount());
    }
}

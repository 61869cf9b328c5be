/*
 * Drives the database screen under Robolectric against a real database seeded with three
 * movements, covering device backups, restore, reset, test data, the rules for remote destinations
 * and the automatic backup. Each test opens the activity, taps its buttons and picks rows in
 * whichever dialog is newest. It then reads the outcome from dialog views, the shared preferences,
 * the backups folder and the intents the application started. Background jobs are awaited by
 * polling: waitFor sleeps and drains the main looper until a condition holds, and finish applies
 * it to the progress dialog shown last.
 */
package mic.app.gastosdiarios.backups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityDatabase;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.dialogs.DialogBackups;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.DriveV3;
import mic.app.gastosdiarios.server.ServerApi;
import mic.app.gastosdiarios.utils.Functions;

/** The database screen: device backups, restore, reset, test data and the automatic backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupsTest {

    /**
     * Serves as the context for preferences, strings and files, and also records the activities
     * the app starts, which find drains.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private Database database;
    private File backups;

    @Before
    public void setUp() {
        // The tests steer the screen by committing keys to this preferences file, so every test
        // must write to this same name.
        prefs = app.getSharedPreferences("store_values", Context.MODE_PRIVATE);
        // commit rather than apply, so the values are stored before any activity is built. With
        // backup_period at 0, opening the screen makes no dated copy, which is why
        // backupIsWrittenAndListed finds exactly one file.
        prefs.edit().putBoolean("first_open", false).putBoolean("update_weeks__1", true).putInt("backup_period", 0).commit();
        database = new Database(app);
        database.createAccounts(true);
        // Three movements are the baseline that the restore and details assertions compare
        // against.
        for (int i = 0; i < 3; i++) {
            database.writeMovement(0, "Cash", "Food", "10", "-", "row" + i, "01/02/2024", "10:00 am", "");
        }
        // Device backups land here; the tests check file lengths, names and the folder listing in
        // it.
        backups = new File(app.getExternalFilesDir(null), "backups");
    }

    private static void idle() {
        // Runs the tasks posted to the main thread, such as dialog updates after a click, so the
        // asserts that follow see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1500 polls of 20 ms, about 30 seconds. Each pass idles the looper so callbacks
        // posted by background jobs can run. The closing assert fails the test if the condition
        // never became true.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the background job behind the progress dialog shown last. */
    private static void finish() throws InterruptedException {
        // The dialog is captured once before waiting. Looking it up inside the lambda would test
        // whatever dialog came later instead.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    private static Dialog clickRow(int row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Backup lists use listBackups and menus use listView, so one helper can serve both kinds
        // of dialog.
        ListView list = dialog.findViewById(R.id.listBackups) != null ? dialog.findViewById(R.id.listBackups)
                : dialog.findViewById(R.id.listView);
        // populateItems builds the rows first; without it performItemClick would find no item view
        // to click.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        idle();
        // The clicked dialog is returned so callers can wait until a newer dialog replaces it.
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Activity open() {
        // setup takes the activity through create, start and resume, and idle then runs whatever
        // it posted while starting.
        Activity activity = Robolectric.buildActivity(ActivityDatabase.class).setup().get();
        idle();
        return activity;
    }

    private int movements() {
        // Counts through the test's own handle, opened before any restore;
        // restoreBringsBackRowsDeletedAfterTheBackup relies on this.
        return database.getCount("table_movements", "rows");
    }

    @Test
    public void backupIsWrittenAndListed() throws Exception {
        Activity activity = open();
        // Create opens the destination menu, and row 0 writes the copy to the device.
        activity.findViewById(R.id.buttonCreate).performClick();
        clickRow(0);
        File file = new File(backups, "database.sqlite");
        assertTrue(file.length() > 0);
        // The confirmation dialog shows the full path of the copy it wrote.
        assertEquals(file.toString(), text(ShadowDialog.getLatestDialog(), R.id.textLine2));

        activity.findViewById(R.id.buttonSearch).performClick();
        Dialog menu = clickRow(0);
        // After Search, the backup list shows up asynchronously in place of the menu, so the test
        // waits for any newer dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != menu);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listBackups);
        // One row, because backup_period 0 kept the screen from adding a dated copy.
        assertEquals(1, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.textRow);
        assertEquals("database.sqlite", row.getText().toString());

        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDeleteAll).performClick();
        // list() is not null here, because the backup earlier in this test created the folder.
        assertEquals(0, backups.list().length);
    }

    @Test
    public void backupListFollowsTheActivityAndIsDroppedAfterTheProcessIsKilled() throws Exception {
        // The controller is kept so the same activity can be recreated and its state saved.
        ActivityController<ActivityDatabase> controller = Robolectric.buildActivity(ActivityDatabase.class).setup();
        controller.get().findViewById(R.id.buttonCreate).performClick();
        clickRow(0);
        controller.get().findViewById(R.id.buttonSearch).performClick();
        Dialog menu = clickRow(0);
        waitFor(() -> ShadowDialog.getLatestDialog() != menu);

        // Rotated: the rows are drawn for the new activity.
        controller.recreate();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listBackups);
        // After recreate, row views are inflated with the new activity, not the destroyed one.
        assertSame(controller.get(), list.getAdapter().getView(0, null, list).getContext());

        // Restored after the process was killed: the list, with no listener left, is closed.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // A fresh activity built from the saved bundle stands for a restart after the process was
        // killed.
        ActivityDatabase restored = Robolectric.buildActivity(ActivityDatabase.class).setup(state).get();
        idle();
        for (Fragment fragment : restored.getSupportFragmentManager().getFragments()) {
            // No DialogBackups fragment may come back, since nothing would be left to handle its
            // choices.
            assertFalse(fragment instanceof DialogBackups);
        }
    }

    @Test
    public void remoteDestinationNeedsALicenceAndALinkedAccount() {
        Activity activity = open();
        activity.findViewById(R.id.spinnerSendTo).performClick();
        // Row 3 of the destination spinner without the licence shows the benefits dialog and
        // nothing else.
        clickRow(3);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textBenefits));

        prefs.edit().putBoolean("daily_expenses_license", true).putInt("backup_period", 1).commit();
        activity.findViewById(R.id.spinnerSendTo).performClick();
        clickRow(3);
        // Licensed and with a backup period set, but with no linked account, the choice is refused
        // with this message.
        assertEquals(app.getString(R.string.manual_backup_required_01), text(ShadowDialog.getLatestDialog(), R.id.textLine1));
        // The refused choice leaves backup_send_to at its former value.
        assertEquals(0, prefs.getInt("backup_send_to", 0));

        // A dropbox value of 1 is what the screen takes as a linked account; after it, row 3 is
        // stored and the connection options appear.
        prefs.edit().putInt("dropbox", 1).commit();
        activity.findViewById(R.id.spinnerSendTo).performClick();
        clickRow(3);
        assertEquals(3, prefs.getInt("backup_send_to", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutConnection).getVisibility());
    }

    @Test
    public void restoreBringsBackRowsDeletedAfterTheBackup() throws Exception {
        Activity activity = open();
        activity.findViewById(R.id.buttonCreate).performClick();
        clickRow(0);
        // The table is emptied after the backup, so only the restore can bring the three rows
        // back.
        database.resetTable("table_movements");
        assertEquals(0, movements());

        activity.findViewById(R.id.buttonSearch).performClick();
        Dialog menu = clickRow(0);
        waitFor(() -> ShadowDialog.getLatestDialog() != menu);
        // Picks the first backup in the list and confirms the restore.
        clickRow(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals(app.getString(R.string.message_information_02), text(ShadowDialog.getLatestDialog(), R.id.textLine1));
        // The handle opened before the copy and a new one both read the restored rows.
        assertEquals(3, movements());
        assertEquals(3, new Database(app).getCount("table_movements", "rows"));
        database.writeMovement(0, "Cash", "Food", "5", "-", "after", "02/02/2024", "11:00 am", "");
        // A row written through the old handle is seen through a new one: 3 + 1 = 4.
        assertEquals(4, new Database(app).getCount("table_movements", "rows"));
    }

    @Test
    public void resetDeletesTheDataAndKeepsTheDefaults() throws Exception {
        open().findViewById(R.id.buttonReset).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        // Reset runs in the background behind a progress dialog; finish waits for that dialog to
        // close.
        finish();
        assertEquals(0, movements());
        // Reset removes movements but leaves the categories and accounts in place.
        assertFalse(database.isTableEmpty("table_categories"));
        assertFalse(database.isTableEmpty("table_accounts"));
    }

    @Test
    public void testModeFillsAnEmptyDatabase() throws Exception {
        Activity activity = open();
        activity.findViewById(R.id.buttonDetails).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        // The details dialog reports the three seeded movements.
        assertEquals("3", text(details, R.id.database_row_1));
        // With movements the test mode is refused.
        for (int i = 0; i < 3; i++) details.findViewById(R.id.textVersion).performClick();
        assertEquals(app.getString(R.string.message_attention_20), text(ShadowDialog.getLatestDialog(), R.id.textLine1));

        database.resetTable("table_movements");
        // With the table now empty, one more tap on the same dialog brings up the confirmation.
        details.findViewById(R.id.textVersion).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        finish();
        // More than twelve rows shows that the test data was written, not just a few rows.
        assertTrue(movements() > 12);
    }

    @Test
    public void automaticBackupIsMadeOncePerPeriod() throws Exception {
        Activity activity = open();
        activity.findViewById(R.id.spinnerBackup).performClick();
        // Row 3 of the period spinner stores period 3 and sets the monthly marker to 0.
        clickRow(3);
        assertEquals(3, prefs.getInt("backup_period", 0));
        assertEquals(0, prefs.getInt("automatic_backup_monthly", -1));

        // The dated name reverses the three date parts: parts x/y/z give database-z-y-x.sqlite.
        String[] date = new Functions(app).getDate().split("/");
        File file = new File(backups, "database-" + date[2] + "-" + date[1] + "-" + date[0] + ".sqlite");
        // Opening the screen again, with the period set, writes that dated copy.
        open();
        assertTrue(file.exists());
        assertEquals(app.getString(R.string.device), prefs.getString("last_backup_place", ""));

        // Not again in the same month.
        assertTrue(file.delete());
        // Reopening in the same period does not write the copy again, so the deleted file stays
        // missing.
        open();
        assertFalse(file.exists());
        // Putting the monthly marker back to 0 makes the next open write the copy again.
        prefs.edit().putInt("automatic_backup_monthly", 0).commit();
        open();
        assertTrue(file.exists());
    }

    @Test
    public void automaticBackupAtStartGoesToTheChosenPlaceOnTheChosenConnection() {
        // Drive needs a licence and, with "wifi only", a wifi connection (the test device is on mobile data).
        prefs.edit().putBoolean("daily_expenses_license", true).putInt("backup_period", 1).putInt("backup_send_to", 2)
                .putInt("backup_connection", 0).commit();
        Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        // No Drive activity was started, and no last backup date was recorded.
        assertNull(find(DriveV3.class));
        assertEquals("", prefs.getString("last_backup_date", ""));

        // With connection 1 the same start does launch the upload.
        prefs.edit().putInt("backup_connection", 1).commit();
        Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        Intent intent = find(DriveV3.class);
        assertNotNull(intent);
        // The intent carries the action code and the path of a local copy that already exists.
        assertEquals(3, intent.getIntExtra("drive_action", 0));
        assertTrue(new File(intent.getStringExtra("file_path")).exists());
    }

    @Test
    public void emailSendsATemporaryCopyThroughTheServer() {
        prefs.edit().putBoolean("daily_expenses_license", true).commit();
        open().findViewById(R.id.buttonCreate).performClick();
        // Row 4 of the Create menu hands a copy to ServerApi instead of writing it to a backup
        // folder.
        clickRow(4);
        Intent intent = find(ServerApi.class);
        assertEquals(5, intent.getIntExtra("server_action", 0));
        assertTrue(new File(intent.getStringExtra("server_file_path")).length() > 0);
    }

    /**
     * find drains the started-activity queue in order and drops the intents that don't match, so a
     * consumed intent can't be found again. It returns null once the queue is empty.
     */
    private Intent find(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }
}

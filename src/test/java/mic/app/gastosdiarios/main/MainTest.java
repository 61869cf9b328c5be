/*
 * Exercises ActivityMain and its neighbouring screens end to end under Robolectric. The areas
 * covered are first-run seeding of the database and preferences, the promotion screen, drawer
 * navigation and back handling, the daily reminder alarm, scheduled operations run at start, and
 * the PIN lock screen. The tests share the "store_values" preferences with the app, writing keys
 * before building an activity and reading them afterwards. ActivityMain does part of its start on
 * a background worker, so tests that check those results poll with waitFor rather than idling the
 * looper once.
 */
package mic.app.gastosdiarios.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAdIOS;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivityPassword;
import mic.app.gastosdiarios.activities.ActivityStore;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentAccounts;
import mic.app.gastosdiarios.fragments.FragmentHome;
import mic.app.gastosdiarios.utils.AlarmNotification;
import mic.app.gastosdiarios.utils.Schedules;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads, so writes here steer what the activities do.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("store_values", Context.MODE_PRIVATE);

    // The main screen alone: the promotion's "don't show again" box ticked.
    private ActivityMain start() {
        // Committed before the build so that ActivityMain sees the ticked box during setup and
        // does not start the promotion.
        prefs.edit().putBoolean("cancel_ios_ad", true).commit();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // One idle runs only the main-thread work already posted; results from the background
        // worker need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    // Waits (bounded) for ActivityMain's background worker.
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 seconds, where each idle lets callbacks the worker
        // posted to the main thread run. The final assert fails the test if the wait times out.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Unlike FrequentRecordsTest, a positive offset here is in the future, so day(1) is tomorrow.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(calendar.getTime());
    }

    @Test
    public void firstRunSeedsTheTables() {
        start();
        Database database = new Database(app);
        for (String table : new String[]{"table_categories", "table_accounts", "table_budgets", "table_cardviews",
                "table_currencies"}) {
            // The table name is the failure message, so a failing run names the empty table.
            assertFalse(table, database.isTableEmpty(table));
        }
        assertTrue(database.existAccount(app.getString(R.string.cash)));
        assertEquals("USD", database.getISOCode());
        assertEquals(app.getString(R.string.message_toast_03), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("floating_button", 0));
        assertEquals("si", prefs.getString("verify_accounts", ""));
    }

    @Test
    public void freshStartOpensThePromotionUntilItsBoxIsTicked() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Without cancel_ios_ad the start launches ActivityAdIOS. Ticking its box stores the
        // preference that the second start reads, and that start then launches nothing.
        assertEquals(ActivityAdIOS.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(ActivityAdIOS.class).setup().get().findViewById(R.id.checkCancelAd).performClick();

        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void drawerTapShowsTheScreenWithItsToolbarButtons() {
        ActivityMain main = start();
        ListView list = main.findViewById(R.id.listSliderMenu);
        shadowOf(list).populateItems();
        // There are 14 drawer rows. Row 4 carries the Pro tag and row 1 does not, and the free
        // version shows the Get PRO text.
        assertEquals(14, list.getCount());
        assertEquals(View.VISIBLE, list.getChildAt(4).findViewById(R.id.textPro).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.textPro).getVisibility());
        assertEquals("1.0 - " + app.getString(R.string.free), ((TextView) main.findViewById(R.id.textAppVersion)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.textGetPRO).getVisibility());

        // Row 4 swaps in FragmentAccounts and sets the toolbar: menu and add are shown, while the
        // date button and the floating button are hidden.
        shadowOf(list).performItemClick(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof FragmentAccounts);
        assertEquals(app.getString(R.string.title_accounts), ((TextView) main.findViewById(R.id.textTitle)).getText().toString());
        assertEquals(View.VISIBLE, ActivityMain.actionButtonMenu.getVisibility());
        assertEquals(View.VISIBLE, ActivityMain.actionButtonAdd.getVisibility());
        assertEquals(View.GONE, ActivityMain.actionButtonDate.getVisibility());
        assertEquals(View.GONE, ActivityMain.floatingActionButton.getVisibility());

        // Back goes home, with its own buttons and the floating button.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof FragmentHome);
        assertEquals(View.VISIBLE, ActivityMain.actionButtonDate.getVisibility());
        assertEquals(View.VISIBLE, ActivityMain.floatingActionButton.getVisibility());

        // The icon store opens its own screen; home keeps its buttons.
        shadowOf(list).performItemClick(11);
        assertEquals(ActivityStore.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, ActivityMain.actionButtonDate.getVisibility());
        assertEquals(View.VISIBLE, ActivityMain.floatingActionButton.getVisibility());
    }

    @Test
    public void backLeavesSearchModeWithTheKeyboardClosed() {
        ActivityMain main = start();
        ListView list = main.findViewById(R.id.listSliderMenu);
        shadowOf(list).populateItems();
        // Row 2 is the movement list, whose toolbar has the search button.
        shadowOf(list).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        ActivityMain.actionButtonSearch.performClick();
        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE));
        // Turning search on opens the soft keyboard and shows layoutSearch.
        assertTrue(keyboard.isSoftInputVisible());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutSearch).getVisibility());

        // Back while searching closes both the search layout and the keyboard, and also returns to
        // FragmentHome.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboard.isSoftInputVisible());
        assertEquals(View.GONE, main.findViewById(R.id.layoutSearch).getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof FragmentHome);
    }

    @Test
    public void reminderFiresANotificationAndStaysArmedOnTheNextStart() throws Exception {
        start();
        // Used here to read whether the alarm is set; waitFor gives the start's worker time to set
        // it.
        AlarmNotification alarm = new AlarmNotification(app, false);
        waitFor(alarm::isSetAlarm);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        // The next alarm is due at 20:30 local time.
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // Firing it posts notification id 0 with the first message and stores 1 in
        // notification_message. It also leaves the alarm set for a later time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.notification_message_01), shadowOf(notification).getContentText());
        assertEquals(1, prefs.getInt("notification_message", 0));
        assertTrue(alarm.isSetAlarm());
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());

        // Second start: the background work ends with the currency check, which shows its dialog
        // when no code is stored; the alarm must still be set then.
        new Database(app).unSelectAllCurrencies();
        start();
        // Waits until the latest dialog is the one holding spinnerCurrency.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.spinnerCurrency) != null);
        assertTrue(alarm.isSetAlarm());
        // Exactly one alarm is scheduled, so the second start leaves no duplicate.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void dueScheduledOperationWritesItsMovementOnceOnItsDate() throws Exception {
        Database database = new Database(app);
        String today = day(0);
        // Rent has period 3 with today's day of month, started forty days back with its next date
        // today, so it is due today. Gym starts tomorrow and must not write yet.
        database.writeAutomatic(0, "Rent", 3, 0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH), true,
                "Cash", "Home", 500, "-", "Rent", "R1", day(-40), today);
        database.writeAutomatic(0, "Gym", 0, 0, 0, true, "Cash", "Health", 30, "-", "Gym", "G1", day(1), day(1));
        // Yesterday's run stored today as the first day not yet processed.
        prefs.edit().putString("last_schedule_date", today).commit();

        start();
        // The worker is done once it has moved last_schedule_date on to tomorrow.
        waitFor(() -> day(1).equals(prefs.getString("last_schedule_date", "")));
        // A second run on the same day must not write again: the table still holds one movement,
        // Rent's, dated today at 500.
        new Schedules(app).updateSchedules();

        try (Cursor cursor = database.getCursor("SELECT * FROM table_movements")) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("R1", database.getString(cursor, "code"));
            assertEquals(today, database.getString(cursor, "date"));
            assertEquals(500, database.getDouble(cursor, "amount"), 0);
        }
    }

    @Test
    public void wrongPinsAndPadlockTapsKeepTheLock() {
        // Lock on with PIN 4321, so building ActivityPassword shows the lock screen.
        prefs.edit().putBoolean("password_enabled", true).putString("password", "4321").commit();
        ActivityPassword lock = Robolectric.buildActivity(ActivityPassword.class).setup().get();
        EditText edit = lock.findViewById(R.id.editPassword);
        // Three wrong PINs and three padlock taps must neither open anything nor reset or disable
        // the password.
        for (String pin : new String[]{"1", "2", "3"}) {
            edit.setText(pin);
            lock.findViewById(R.id.buttonOk).performClick();
        }
        for (int i = 0; i < 3; i++) lock.findViewById(R.id.imagePadlock).performClick();
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertEquals("4321", prefs.getString("password", ""));
        assertTrue(prefs.getBoolean("password_enabled", false));

        edit.setText("4321");
        lock.findViewById(R.id.buttonOk).performClick();
        // The right PIN starts the next activity.
        assertNotNull(shadowOf(lock).getNextStartedActivity());
    }
}

/*
 * Robolectric tests that work the settings page the way a user would and then check the results in
 * the "store_values" preferences, in views, alarms, started intents and dialogs. openRow writes a
 * few preset flags and builds ActivityMain once per test, keeping it in main. It then opens the
 * drawer's settings item, taps a settings row and returns the newest shown dialog that holds a
 * given view. follow builds whichever activity was just started, using its own intent. Calling
 * openRow a second time in the same test reuses the same main screen. restoreLocale puts back the
 * JVM default locale, which the language test changes.
 */
package mic.app.gastosdiarios.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityCurrencyFormat;
import mic.app.gastosdiarios.activities.ActivityDevelopment;
import mic.app.gastosdiarios.activities.ActivityHelp;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivityPassword;
import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.activities.ActivityUpdateWeeks;
import mic.app.gastosdiarios.activities.ActivityWelcome;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.models.ModelLanguage;
import mic.app.gastosdiarios.utils.Currency;

/** The settings rows and the screens they open, driven from the main screen like a user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest {

    /**
     * Read when each test instance is built, so restoreLocale returns the default to the locale
     * that was in effect before this test ran.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Null at the start of each test. openRow fills it on its first call, and later calls in the
     * same test tap rows on this same screen.
     */
    private ActivityMain main;

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static void idle() {
        // Clicks and fragment work post tasks to the main looper, and assertions only see their
        // effects after this runs everything queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        // The app reads its settings from this same file, so values written here change its
        // behaviour and values it saves can be checked here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("store_values", Context.MODE_PRIVATE);
    }

    /** The newest dialog shown that holds the view id. */
    private static Dialog dialogWith(int id) {
        java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walking from the end finds the most recently shown dialog first, even when an earlier
        // dialog still in the list holds the same view id. The result is null when no dialog has
        // the id.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).findViewById(id) != null) return dialogs.get(i);
        }
        return null;
    }

    /** Main screen, drawer row "Settings", then a tap on the settings row; returns the dialog holding id. */
    private Dialog openRow(int row, int id) {
        // commit() writes synchronously, so these flags are stored before ActivityMain is built.
        // They are rewritten on every call, including calls that reuse main.
        prefs().edit().putBoolean("first_open", false).putBoolean("update_weeks__1", true)
                .putBoolean("cancel_ios_ad", true).commit();
        if (main == null) {
            main = Robolectric.buildActivity(ActivityMain.class).setup().get();
            idle();
            // Runs only when main is first built. Later calls assume the settings page is still
            // showing.
            shadowOf((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(13);
            idle();
        }
        // The argument is a position in listSettings. Rows that start an activity rather than show
        // a dialog are called with id 0, and their result is ignored.
        shadowOf((ListView) main.findViewById(R.id.listSettings)).performItemClick(row);
        idle();
        return dialogWith(id);
    }

    private static String message() {
        // Reads the text of the newest dialog that has textLine1. If no such dialog was shown,
        // this throws and the test fails.
        return ((TextView) dialogWith(R.id.textLine1).findViewById(R.id.textLine1)).getText().toString();
    }

    private static int background(View view) {
        // Throws ClassCastException if the background is not a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private Activity follow(Activity from) {
        // Takes the next started intent off the shadow's queue, so a later call sees the intent
        // after it. A null intent fails with an exception.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The activity is built with the captured intent, so any extras the app set reach the
            // new screen.
            Activity next = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return next;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Detaches and attaches the fragment, as a pager or the back stack does, so its view is made again. */
    private static void recreateView(FragmentActivity activity, Fragment fragment) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // commitNow applies each step at once. Detach tears down the view and attach makes it
        // again from the fragment's kept state.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        idle();
    }

    @Test
    public void themeIsSavedAndApplied() {
        // No "is_pro" flag is written here, which gives the unlicensed case.
        Dialog dialog = openRow(6, R.id.buttonLightBlue);
        // Unlicensed: the coloured themes stay locked, the black ones are free.
        assertFalse(dialog.findViewById(R.id.buttonLightBlue).isClickable());
        dialog.findViewById(R.id.buttonDarkBlack).performClick();
        idle();
        assertEquals("dark_black", prefs().getString("color_app", ""));
        int dark = ContextCompat.getColor(main, R.color.utils_background_dark);
        assertEquals(dark, background(main.findViewById(R.id.layoutMain)));
        // A newly built screen has to read the saved theme by itself, which shows the choice is
        // persisted and not only applied to main.
        Activity help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
        assertEquals(dark, background(help.findViewById(R.id.scrollMain)));

        // With a licence the coloured themes open, and the toolbar takes the colour.
        prefs().edit().putBoolean("is_pro", true).commit();
        // Opening the row again rebuilds the dialog, so it reads the "is_pro" value just
        // committed.
        dialog = openRow(6, R.id.buttonLightBlue);
        assertTrue(dialog.findViewById(R.id.buttonLightBlue).isClickable());
        dialog.findViewById(R.id.buttonLightBlue).performClick();
        idle();
        assertEquals("light_blue", prefs().getString("color_app", ""));
        assertEquals(ContextCompat.getColor(main, R.color.utils_blue), background(main.findViewById(R.id.toolbar)));
    }

    @Test
    public void languageIsApplied() {
        // The position of "es" is looked up, so the test does not depend on the order of the
        // languages. The loop runs past the end if "es" is missing.
        ListView list = openRow(8, R.id.listView).findViewById(R.id.listView);
        int es = 0;
        while (!"es".equals(((ModelLanguage) list.getAdapter().getItem(es)).getCode())) es++;
        shadowOf(list).performItemClick(es);
        idle();
        assertEquals("es", prefs().getString("application_language", ""));
        // Checks both the activity's resource configuration and the JVM default locale. The latter
        // is why restoreLocale exists.
        assertEquals("es", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("es", Locale.getDefault().getLanguage());
    }

    @Test
    public void pinIsSetThenAskedAtStart() {
        Dialog dialog = openRow(11, R.id.editPassword1);
        EditText edit1 = dialog.findViewById(R.id.editPassword1);
        EditText edit2 = dialog.findViewById(R.id.editPassword2);
        // Turns the PIN on before saving. The fields are then filled with a value containing a
        // space, which must be refused with message_attention_08.
        dialog.findViewById(R.id.textEnabled).performClick();
        edit1.setText("12 3");
        edit2.setText("12 3");
        dialog.findViewById(R.id.buttonSave).performClick();
        assertEquals(main.getString(R.string.message_attention_08), message());
        edit1.setText("1234");
        // Two well-formed but different entries must be refused with message_attention_09 before a
        // matching pair is accepted.
        edit2.setText("1235");
        dialog.findViewById(R.id.buttonSave).performClick();
        assertEquals(main.getString(R.string.message_attention_09), message());
        edit2.setText("1234");
        dialog.findViewById(R.id.buttonSave).performClick();
        assertTrue(prefs().getBoolean("password_enabled", false));
        assertEquals("1234", prefs().getString("password", ""));

        // The next start asks for the PIN.
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Advances the looper clock by 600 ms so that the splash screen's delayed start has run
        // and queued its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        Activity password = follow(splash);
        assertTrue(password instanceof ActivityPassword);
        EditText edit = password.findViewById(R.id.editPassword);
        edit.setText("0000");
        password.findViewById(R.id.buttonOk).performClick();
        assertEquals(password.getString(R.string.message_toast_07), ShadowToast.getTextOfLatestToast());
        // A wrong PIN shows a toast and starts nothing. A null here means no intent was queued.
        assertNull(shadowOf(password).getNextStartedActivity());
        edit.setText("1234");
        password.findViewById(R.id.buttonOk).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(password).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reminderTimeIsSavedAndArmed() {
        // On a first open the switch is not touched, yet notifications_enabled is expected to be
        // true after saving.
        Dialog dialog = openRow(13, R.id.switchOnOff);
        dialog.findViewById(R.id.imageHoursUp).performClick();
        dialog.findViewById(R.id.imageMinutesDown).performClick();
        dialog.findViewById(R.id.buttonSave).performClick();
        idle();
        assertEquals(21, prefs().getInt("notification_hours", 0));
        assertEquals(29, prefs().getInt("notification_minutes", 0));
        assertTrue(prefs().getBoolean("notifications_enabled", false));
        // Reads back the alarm the app armed. Turning its trigger time into a Calendar in the
        // default time zone must give the saved hour and minute.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(29, at.get(Calendar.MINUTE));

        // Off: saved and disarmed.
        dialog = openRow(13, R.id.switchOnOff);
        ((android.widget.Switch) dialog.findViewById(R.id.switchOnOff)).setChecked(false);
        dialog.findViewById(R.id.buttonSave).performClick();
        assertFalse(prefs().getBoolean("notifications_enabled", true));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void buttonModesShowWhereUsed() {
        Dialog dialog = openRow(7, R.id.radioFloatingButton);
        ((RadioGroup) dialog.findViewById(R.id.radioFloatingButton)).check(R.id.radioFloatingButton1);
        ((RadioGroup) dialog.findViewById(R.id.radioButtonSave)).check(R.id.radioButtonSave1);
        dialog.findViewById(R.id.buttonClose).performClick();
        // The default of -1 tells a missing key apart from a saved 0.
        assertEquals(0, prefs().getInt("floating_button", -1));
        assertEquals(0, prefs().getInt("button_save", -1));
        // Home shows no add button now; the record screen shows its toolbar save button.
        shadowOf((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(1);
        idle();
        ViewGroup content = main.findViewById(android.R.id.content);
        // The floating button sits among the content view's children. If none is found, this loop
        // asserts nothing.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FloatingActionButton) {
                assertEquals(View.GONE, content.getChildAt(i).getVisibility());
            }
        }
        Activity records = Robolectric.buildActivity(ActivityAddRecords.class).setup().get();
        assertEquals(View.VISIBLE, records.findViewById(R.id.actionButtonSave).getVisibility());
    }

    @Test
    public void helpHidesPaidSectionsAndItsHiddenTapsUpdateWeeks() {
        // Without "is_pro" the budgets section is hidden.
        Activity help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
        assertEquals(View.GONE, help.findViewById(R.id.layoutBudgets).getVisibility());
        // Three taps on this text open a dialog, and its OK button starts ActivityUpdateWeeks.
        for (int i = 0; i < 3; i++) help.findViewById(R.id.text_report_by_date).performClick();
        dialogWith(R.id.textBody).findViewById(R.id.buttonOk).performClick();
        Intent intent = shadowOf(help).getNextStartedActivity();
        assertEquals(ActivityUpdateWeeks.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("force_week_update", false));
        // The default of true means this passes only if the extra was really set to false.
        assertFalse(intent.getBooleanExtra("start_activity_main", true));
    }

    @Test
    public void currencyFormatIsAppliedToAmounts() {
        // This row starts ActivityCurrencyFormat rather than a dialog, so no view id is looked up
        // and follow picks up the new screen.
        openRow(2, 0);
        Activity format = follow(main);
        assertTrue(format instanceof ActivityCurrencyFormat);
        format.findViewById(R.id.textFormat2).performClick();
        format.findViewById(R.id.textRight).performClick();
        format.findViewById(R.id.switchIsoCode).performClick();
        // Opens a list dialog. Picking position 2 is expected to give the three decimal digits in
        // the sample below.
        format.findViewById(R.id.spinnerDecimals).performClick();
        shadowOf((ListView) dialogWith(R.id.listView).findViewById(R.id.listView)).performItemClick(2);
        idle();
        assertEquals("6.785,000 USD", ((TextView) format.findViewById(R.id.textSample)).getText().toString());
        // A separate Currency object reads the same saved format, so the saved settings govern
        // amounts outside the format screen too.
        assertEquals("-1.234,500 USD", new Currency(format).format(-1234.5));

        // The table: apply EUR and let the accounts take it; amounts then carry EUR.
        ListView currencies = format.findViewById(R.id.listCurrencies);
        int eur = 0;
        while (!"EUR".equals(((Cursor) currencies.getItemAtPosition(eur)).getString(1))) eur++;
        // Scrolling first makes sure a row view exists for the EUR position.
        currencies.setSelection(eur);
        idle();
        // Child views are counted from the first visible row. For example, EUR at position 40 with
        // row 38 at the top is child 2.
        currencies.performItemClick(currencies.getChildAt(eur - currencies.getFirstVisiblePosition()), eur, currencies.getItemIdAtPosition(eur));
        // Picks the third option of the dialog that opens after the tap, then confirms. After that
        // the stored ISO code must be EUR.
        shadowOf((ListView) dialogWith(R.id.listView).findViewById(R.id.listView)).performItemClick(2);
        dialogWith(R.id.textBody).findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals("EUR", new Database(format).getISOCode());
        assertEquals("-1.234,500 EUR", new Currency(format).format(-1234.5));
    }

    @Test
    public void symbolShownKeepsTheChosenSeparators() {
        prefs().edit().putInt("currency_format", 1).putInt("currency_gravity", 1).putBoolean("symbol_visible", true)
                .putString("currency_symbol", "$").commit();
        // No screen is built: the preferences alone must give dot grouping, comma decimals and the
        // symbol after the amount.
        assertEquals("6.785,00 $", new Currency(RuntimeEnvironment.getApplication()).format(6785));
    }

    @Test
    public void translationSuggestionChecks() {
        Activity activity = Robolectric.buildActivity(ActivityDevelopment.class).setup().get();
        activity.findViewById(R.id.buttonTranslations).performClick();
        Dialog dialog = dialogWith(R.id.editString);
        EditText edit = dialog.findViewById(R.id.editString);
        // Sending with nothing picked or typed must be refused with message_attention_36.
        dialog.findViewById(R.id.buttonSend).performClick();
        assertEquals(activity.getString(R.string.message_attention_36), message());

        dialog.findViewById(R.id.spinnerString).performClick();
        ListView list = dialogWith(R.id.listView).findViewById(R.id.listView);
        // Lays out the list so that its items can be read and clicked.
        shadowOf(list).populateItems();
        String original = (String) list.getItemAtPosition(0);
        // Picking a string copies its text into the edit box. Sending that text unchanged must be
        // refused with message_attention_15.
        shadowOf(list).performItemClick(0);
        assertEquals(original, edit.getText().toString());
        dialog.findViewById(R.id.buttonSend).performClick();
        assertEquals(activity.getString(R.string.message_attention_15), message());

        edit.setText("Nuevo");
        dialog.findViewById(R.id.buttonSend).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT. The mail text must end with
        // the original text and the suggested replacement, in that order.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("'" + original + "' \n->\n'Nuevo'"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletDialogsSendATranslationWithNoStringPicked() {
        // The wide landscape qualifiers give the layout in which this settings row opens a dialog
        // holding the translations button.
        Dialog dialog = openRow(15, R.id.buttonTranslations);
        dialog.findViewById(R.id.buttonTranslations).performClick();
        // The string spinner is never used, yet sending the typed text must still queue a send
        // intent.
        Dialog translate = dialogWith(R.id.editString);
        ((EditText) translate.findViewById(R.id.editString)).setText("Hola");
        translate.findViewById(R.id.buttonSend).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Help opens in a dialog too, with the paid sections hidden.
        assertEquals(View.GONE, openRow(19, R.id.layoutBudgets).findViewById(R.id.layoutBudgets).getVisibility());
    }

    @Test
    public void pagesKeepTheirStateWhenTheirViewIsMadeAgain() {
        // Row 0 is tapped only to get main onto the settings page. The dialog it returns is not
        // used.
        openRow(0, 0);
        // After the view is made again the settings list must still hold its 20 rows.
        recreateView(main, main.getSupportFragmentManager().findFragmentById(R.id.frameContainer));
        assertEquals(20, ((ListView) main.findViewById(R.id.listSettings)).getCount());

        // The welcome page keeps the currency picked on it.
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        idle();
        welcome.findViewById(R.id.spinnerCurrency).performClick();
        ListView list = dialogWith(R.id.listView).findViewById(R.id.listView);
        shadowOf(list).populateItems();
        int eur = 0;
        while (!"EUR".equals(((ModelCurrency) list.getItemAtPosition(eur)).getIsoCode())) eur++;
        shadowOf(list).performItemClick(eur);
        // Recreating the first fragment must keep EUR both in the database and in the spinner's
        // text.
        recreateView(welcome, welcome.getSupportFragmentManager().getFragments().get(0));
        assertEquals("EUR", new Database(welcome).getISOCode());
        assertEquals("EUR", ((TextView) welcome.findViewById(R.id.spinnerCurrency)).getText().toString());
    }

    @Test
    public void tappedCurrencyRowIsTheOneApplied() {
        openRow(2, 0);
        Activity format = follow(main);
        ListView currencies = format.findViewById(R.id.listCurrencies);
        // The view, code and id of position 1 are captured before the looper runs. The scroll
        // described below then moves the shared cursor, and the assertion checks that the code
        // stored is the one from the tapped row.
        View row = currencies.getChildAt(1);
        String code = ((Cursor) currencies.getItemAtPosition(1)).getString(1);
        long id = currencies.getItemIdAtPosition(1);
        // The list first scrolls to the selected currency, which walks the shared cursor.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        currencies.performItemClick(row, 1, id);
        shadowOf((ListView) dialogWith(R.id.listView).findViewById(R.id.listView)).performItemClick(2);
        idle();
        assertEquals(code, new Database(format).getISOCode());
    }
}

/*
 * Robolectric tests of where ActivitySplash sends the user depending on the "store_values"
 * preferences, and of the first welcome page storing the chosen currency. splashRoute builds the
 * splash, runs the main looper for 600 ms and returns the intent the splash started. Each routing
 * test writes its preferences with putPref before calling splashRoute, because the splash reads
 * them when it is built.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivityPassword;
import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.activities.ActivityWelcome;
import mic.app.gastosdiarios.files.Database;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent splashRoute() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Runs work the splash posted within 600 ms; if navigation hasn't started by then,
        // getNextStartedActivity returns null and the caller fails on getComponent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return shadowOf(splash).getNextStartedActivity();
    }

    private void putPref(String key, boolean value) {
        // commit writes synchronously, so the value is stored before the splash is built on the
        // next line.
        RuntimeEnvironment.getApplication().getSharedPreferences("store_values", Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).commit();
    }

    @Test
    public void firstRunOpensWelcome() {
        // With no preferences written, the splash routes to the welcome screen.
        assertEquals(ActivityWelcome.class.getName(), splashRoute().getComponent().getClassName());
    }

    @Test
    public void laterRunOpensMain() {
        // Both flags are needed to reach the main screen; with only first_open cleared, this test
        // does not show where the splash goes.
        putPref("first_open", false);
        putPref("update_weeks__1", true);
        assertEquals(ActivityMain.class.getName(), splashRoute().getComponent().getClassName());
    }

    @Test
    public void pinOpensPassword() {
        // password_enabled alone is enough to route to the password screen, even with first_open
        // left unset.
        putPref("password_enabled", true);
        assertEquals(ActivityPassword.class.getName(), splashRoute().getComponent().getClassName());
    }

    @Test
    public void firstIntroPageStoresTheChosenCurrency() {
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView spinner = welcome.findViewById(R.id.spinnerCurrency);
        spinner.performClick();
        // Tapping the currency spinner opens a dialog whose listView holds ModelCurrency items.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        shadowOf(list).populateItems();
        // Scans positions until one has ISO code EUR; the loop has no bound, so it relies on EUR
        // being in the list.
        int eur = 0;
        while (!"EUR".equals(((mic.app.gastosdiarios.models.ModelCurrency) list.getItemAtPosition(eur)).getIsoCode())) eur++;
        shadowOf(list).performItemClick(eur);
        // Checks the label shown on the spinner and the code saved in the database, so the choice
        // is both displayed and persisted.
        assertEquals("EUR", spinner.getText().toString());
        assertEquals("EUR", new Database(welcome).getISOCode());
    }
}

/*
 * Checks the licence purchase screen under Robolectric without a payment ever completing: a buy
 * attempt ends in a dialog reporting responseCode 3 and no licence, and an email search against
 * StubServers finds nothing. Its static helpers are shared with StoreTest. openFromMain reaches a
 * screen through ActivityMain the way a user does, and waitFor polls for asynchronous answers.
 * shows reads text from the latest dialog, and assertNoProgressShows checks that no progress
 * dialog is left open.
 */
package mic.app.gastosdiarios.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.utils.PurchaseManager;
import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LicencePurchaseTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The store_values preferences, where the licence flags asserted below are kept.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("store_values", Context.MODE_PRIVATE);

    // Waits (bounded) for billing and Volley answers, which arrive through the main looper.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s: the sleep gives background threads time to post
        // their answer, and idle then runs it on the paused main looper; the final assert fails
        // the test if the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean shows(int viewId, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or dismissed latest dialog counts as not showing the text.
        if (dialog == null || !dialog.isShowing()) return false;
        TextView view = dialog.findViewById(viewId);
        // Matches with contains, so callers can pass part of a message such as responseCode: 3.
        return view != null && view.getText().toString().contains(text);
    }

    // No progress dialog (ProgressDialog or RequestLicense's dialog_connection) stays on screen.
    static void assertNoProgressShows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog counts as progress when it is a ProgressDialog or holds an imageLogo view;
            // each such dialog ever shown must be dismissed by now.
            if (dialog instanceof ProgressDialog || dialog.findViewById(R.id.imageLogo) != null) {
                assertFalse(dialog.isShowing());
            }
        }
    }

    static <T> T openFromMain(Class<T> type, int drawerRow, int headerView) {
        // Written before ActivityMain is built so the flag is already stored when it starts; the
        // promotion screen's checkbox stores the same flag.
        RuntimeEnvironment.getApplication().getSharedPreferences("store_values", Context.MODE_PRIVATE).edit()
                .putBoolean("cancel_ios_ad", true).commit();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A negative drawerRow means headerView is clicked instead of a drawer row.
        if (drawerRow >= 0) {
            ListView drawer = main.findViewById(R.id.listSliderMenu);
            // The drawer ListView has no row views until populateItems creates them, and
            // performItemClick needs them.
            shadowOf(drawer).populateItems();
            shadowOf(drawer).performItemClick(drawerRow);
        } else {
            main.findViewById(headerView).performClick();
        }
        // Robolectric only records the started intent, so it is checked against type and then used
        // to build that activity with the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // buildActivity needs an Activity class, hence asSubclass; the result is cast back to the
        // caller's type.
        return type.cast(Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), intent).setup().get());
    }

    @Test
    public void offerFromDrawerHeaderShowsBenefitsAndBuyEndsUnpaid() throws Exception {
        ActivityLicensePurchase activity = openFromMain(ActivityLicensePurchase.class, -1, R.id.textGetPRO);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textBenefit1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textStatus).getVisibility());

        activity.findViewById(R.id.buttonBuy).performClick();
        // With an empty email field, Buy only shows message_email_empty.
        assertTrue(shows(R.id.textLine1, app.getString(R.string.message_email_empty)));

        ((EditText) activity.findViewById(R.id.editEmail)).setText("user@localhost");
        activity.findViewById(R.id.buttonBuy).performClick();
        // The billing answer arrives asynchronously and is shown as responseCode 3; afterwards
        // nothing is licensed and Buy stays visible for another try.
        waitFor(() -> shows(R.id.textLine2, "responseCode: " + 3));
        assertNoProgressShows();
        assertFalse(new PurchaseManager(app).isLicensed());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonBuy).getVisibility());
    }

    @Test
    public void searchByEmailFindsNothingAndExecuteLeavesUnlicensed() throws Exception {
        StubServers.startAll(0);
        ActivityLicensePurchase activity = Robolectric.buildActivity(ActivityLicensePurchase.class).setup().get();
        ((EditText) activity.findViewById(R.id.editEmail)).setText("user@localhost");
        activity.findViewById(R.id.buttonSearch).performClick();
        // The search dialog names the email at once, before the server answers.
        assertTrue(shows(R.id.textEmail, "user@localhost"));
        waitFor(() -> shows(R.id.textLine1, app.getString(R.string.screens_license_not_found)));
        assertNoProgressShows();
        assertFalse(new PurchaseManager(app).isLicensed());
        // A licence not found is no in-app licence, so execute() registers none on the server.
        assertFalse(prefs.getBoolean("in_app_license", false));

        // execute() runs after the failed search; sleeping 500 ms and then idling lets its answer
        // run before the licence and saved_on_server flags are checked.
        new PurchaseManager(app).execute();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new PurchaseManager(app).isLicensed());
        assertFalse(prefs.getBoolean("saved_on_server", false));
    }
}

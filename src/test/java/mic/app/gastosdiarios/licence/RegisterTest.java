/*
 * Covers the licence registration screen, the support mail dialog and the promotion screen.
 * ActivityLicenseRegister is started either with a reply from the separate licence app, with no
 * extras, or after the package manager has been taught to resolve that app. Each test reads the
 * stored licence state through PurchaseManager or the store_values preferences. The promotion test
 * reads stat counts on StubServers.backup before and after acting, so it relies only on how much
 * each count grows.
 */
package mic.app.gastosdiarios.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAdIOS;
import mic.app.gastosdiarios.activities.ActivityLicenseRegister;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.utils.PurchaseManager;
import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Package of the separate licence app; openLicenceAppOnlyWhenInstalled registers a launcher
     * activity under it.
     */
    private static final String LICENCE_APP = "mic.app.gastosdiarios_licencia";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("store_values", Context.MODE_PRIVATE);

    @Test
    public void licenceAppIntentRegistersTheEmail() throws Exception {
        // The licence app's reply: a plain-text ACTION_SEND whose EXTRA_TEXT is the email to
        // register.
        Intent reply = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "user@localhost").setType("text/plain");
        Activity activity = Robolectric.buildActivity(ActivityLicenseRegister.class, reply).setup().get();
        // The screen confirms with message_found_01, a space and the email.
        assertEquals(app.getString(R.string.message_found_01) + " user@localhost",
                ((TextView) activity.findViewById(R.id.textMessage01)).getText().toString());
        // Receiving the reply stores the email and sets both the apk licence and the licensed
        // state.
        assertEquals("user@localhost", new PurchaseManager(app).getUserEmail());
        assertTrue(new PurchaseManager(app).isApkLicense());
        assertTrue(new PurchaseManager(app).isLicensed());

        // Once licensed, the same button opens ActivityMain.
        activity.findViewById(R.id.buttonOpenLicense).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Only an app signed like this one may deliver the licence.
        String permission = app.getPackageManager().getActivityInfo(new ComponentName(app, ActivityLicenseRegister.class), 0).permission;
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, app.getPackageManager().getPermissionInfo(permission, 0).getProtection());
    }

    @Test
    public void openLicenceAppOnlyWhenInstalled() {
        Activity activity = Robolectric.buildActivity(ActivityLicenseRegister.class).setup().get();
        activity.findViewById(R.id.buttonOpenLicense).performClick();
        // With nothing resolving the licence app's launcher intent, the click starts nothing and
        // the screen stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = LICENCE_APP;
        info.activityInfo.name = LICENCE_APP + ".Main";
        // Teaches the shadow package manager that the licence app has a launcher activity, matched
        // by package, action and category.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(LICENCE_APP), info);
        activity.findViewById(R.id.buttonOpenLicense).performClick();
        // Now the click sends ACTION_SEND to the licence app with a boolean true in EXTRA_TEXT and
        // closes this screen, and the app stays unlicensed.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LICENCE_APP, started.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertTrue(started.getBooleanExtra(Intent.EXTRA_TEXT, false));
        assertTrue(activity.isFinishing());
        assertFalse(new PurchaseManager(app).isLicensed());
    }

    @Test
    public void supportMailNeedsABody() {
        Activity activity = Robolectric.buildActivity(ActivityLicenseRegister.class).setup().get();
        activity.findViewById(R.id.textEmail).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping the support email opens a dialog addressed to support_email, and Send stays
        // disabled while the body is empty.
        assertEquals(app.getString(R.string.support_email), ((EditText) dialog.findViewById(R.id.editSendTo)).getText().toString());
        assertFalse(dialog.findViewById(R.id.buttonSend).isEnabled());
        ((EditText) dialog.findViewById(R.id.editBody)).setText("Hello");
        assertTrue(dialog.findViewById(R.id.buttonSend).isEnabled());

        dialog.findViewById(R.id.buttonSend).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT; the mail is message/rfc822
        // and its text begins with the typed body followed by a newline, a space and a newline.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(app.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hello\n \n"));
        // Sending also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void promotionCountsStatsAndRemembersTheChoice() throws Exception {
        StubServers.startAll(0);
        // Counts are taken before acting, so the asserts check growth by one rather than absolute
        // values.
        int shown = StubServers.backup.statCount("insert_stat");
        int clicks = StubServers.backup.statCount("click");
        int cancels = StubServers.backup.statCount("cancel");
        Activity activity = Robolectric.buildActivity(ActivityAdIOS.class).setup().get();
        // The store button starts an intent whose data is the fixed listing address.
        activity.findViewById(R.id.buttonAppStore).performClick();
        assertEquals("https://apps.apple.com/us/app/daily-expenses-finance/id1414523287",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Ticking checkCancelAd stores cancel_ios_ad at once, and imageBack finishes the screen.
        activity.findViewById(R.id.checkCancelAd).performClick();
        assertTrue(prefs.getBoolean("cancel_ios_ad", false));
        activity.findViewById(R.id.imageBack).performClick();
        assertTrue(activity.isFinishing());

        // Polls until the cancel count moves, at most 100 rounds of 50 ms, idling the main looper
        // so the network answers run.
        for (int i = 0; i < 100 && StubServers.backup.statCount("cancel") == cancels; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each of the three stats grows by exactly one.
        assertEquals(shown + 1, StubServers.backup.statCount("insert_stat"));
        assertEquals(clicks + 1, StubServers.backup.statCount("click"));
        assertEquals(cancels + 1, StubServers.backup.statCount("cancel"));
    }
}

package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios.activities.ActivityDatabase;
import mic.app.gastosdiarios.dropbox.ActivityDropboxLogin;
import mic.app.gastosdiarios.files.Database;
import stubs.servers.StubServers;

/** Settings, Database: a backup taken to the server, Drive and Dropbox, each restored into an emptied database. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppCloud {

    private ActivityController<ActivityDatabase> screen;

    private static void click(int id) {
        StartApp.dialog().findViewById(id).performClick();
        StartApp.idle(300);
    }

    /** Taps "Create" or "Search" on the database screen and picks the place. */
    private void backup(int button, int place) {
        screen.get().findViewById(button).performClick();
        StartApp.idle(300);
        StartApp.clickRow(R.id.listBackups, place);
    }

    /** Opens the server or Drive screen the database screen started and signs in through the sign-in screen. */
    private Activity signedIn(String name) throws Exception {
        Activity activity = StartApp.follow(screen.get(), name);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(SignInHubActivity.class, request.intent).create().get();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        return activity;
    }

    /** Empties the database with "Reset", as a user would before a restore. */
    private void reset() throws InterruptedException {
        // A remote choice disables the screen's buttons for three seconds.
        StartApp.idle(3000);
        screen.get().findViewById(R.id.buttonReset).performClick();
        click(R.id.buttonOk);
        Dialog progress = ShadowDialog.getLatestDialog();
        StartApp.waitUntil(() -> !progress.isShowing());
    }

    /** Picks the first backup of the list shown, confirms the restore and closes the dialogs left. */
    private void restore(Activity activity, String place) throws Exception {
        StartApp.waitUntil(() -> StartApp.dialog() != null && StartApp.dialog().findViewById(R.id.listBackups) != null);
        StartApp.shotDialog(activity, "cloud-" + place + "-2-list");
        StartApp.clickRow(R.id.listBackups, 0);
        StartApp.waitUntil(() -> StartApp.dialog() != null && StartApp.dialog().findViewById(R.id.textBody) != null);
        click(R.id.buttonOk);
        StartApp.waitUntil(() -> new Database(activity).getCount("table_movements", "rows") == 3);
        StartApp.idle(300);
        StartApp.shotDialog(activity, "cloud-" + place + "-3-restored");
        assertEquals(3, new Database(activity).getCount("table_movements", "rows"));
        for (int i = 0; i < 5 && StartApp.dialog() != null; i++) {
            click(StartApp.dialog().findViewById(R.id.buttonClose) != null ? R.id.buttonClose : R.id.buttonOk);
        }
    }

    @Test
    public void cloud() throws Exception {
        StubServers.startAll(0);
        Activity main = StartApp.openMain("cloud-00-home");
        StartApp.waitFixDate();
        Database database = new Database(main);
        for (int i = 1; i <= 3; i++) {
            database.writeMovement(0, database.getFirstSelectedAccount(), "Food", "1" + i, "-", "Lunch " + i,
                    "0" + i + "/02/2024", "01:00 pm", "");
        }
        // Remote places need the licence.
        StartApp.prefs().edit().putBoolean("daily_expenses_license", true).commit();
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        StartApp.drawer(main, 13, null);
        shadowOf((ListView) main.findViewById(R.id.listSettings)).performItemClick(10);
        screen = Robolectric.buildActivity(ActivityDatabase.class, shadowOf(main).getNextStartedActivity()).setup();
        StartApp.idle(500);
        StartApp.shot(screen.get(), "cloud-01-database");

        // Backup server
        backup(R.id.buttonCreate, 1);
        Activity server = signedIn("cloud-server-0-connecting");
        StartApp.waitUntil(() -> server.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        StartApp.shot(server, "cloud-server-1-saved");
        server.findViewById(R.id.buttonClose).performClick();
        reset();
        backup(R.id.buttonSearch, 1);
        restore(signedIn("cloud-server-1b-signed-in"), "server");

        // Google Drive
        backup(R.id.buttonCreate, 2);
        Activity drive = signedIn("cloud-drive-0-connecting");
        StartApp.waitUntil(() -> drive.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        StartApp.shot(drive, "cloud-drive-1-uploaded");
        drive.findViewById(R.id.buttonClose).performClick();
        reset();
        backup(R.id.buttonSearch, 2);
        restore(signedIn("cloud-drive-1b-signed-in"), "drive");

        // Dropbox: the first time it links the account, then the upload goes on
        backup(R.id.buttonCreate, 3);
        ActivityController<ActivityDropboxLogin> login =
                Robolectric.buildActivity(ActivityDropboxLogin.class, shadowOf(screen.get()).getNextStartedActivity()).setup();
        StartApp.shot(login.get(), "cloud-dropbox-0-login");
        Robolectric.buildActivity(AuthActivity.class, shadowOf(login.get()).getNextStartedActivity()).setup();
        login.pause().resume();
        screen.pause().resume();
        StartApp.waitUntil(() -> StartApp.dialog().findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        StartApp.shotDialog(screen.get(), "cloud-dropbox-1-uploaded");
        click(R.id.buttonClose);
        reset();
        backup(R.id.buttonSearch, 3);
        restore(screen.get(), "dropbox");

        screen.get().findViewById(R.id.buttonDetails).performClick();
        StartApp.shotDialog(screen.get(), "cloud-04-details");
    }
}

package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios.files.Database;
import stubs.servers.StubServers;

/** Settings, Database: the database screen, a backup made there, then the list of device backups and the restore. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppBackups {

    @Test
    public void backups() throws Exception {
        StubServers.startAll(0);
        Context app = RuntimeEnvironment.getApplication();
        Activity main = StartApp.openMain("backups-00-home");
        StartApp.waitFixDate();
        Database database = new Database(app);
        for (int i = 1; i <= 3; i++) {
            database.writeMovement(0, database.getFirstSelectedAccount(), "Food", "1" + i, "-", "Lunch " + i,
                    "0" + i + "/02/2024", "01:00 pm", "");
        }

        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        StartApp.drawer(main, 13, null);
        shadowOf((ListView) main.findViewById(R.id.listSettings)).performItemClick(10);
        Activity screen = StartApp.follow(main, "backups-01-database");

        screen.findViewById(R.id.buttonCreate).performClick();
        StartApp.shotDialog(screen, "backups-02-create-menu");
        StartApp.clickRow(R.id.listBackups, 0);
        StartApp.shotDialog(screen, "backups-03-backup-made");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

        database.resetTable("table_movements");
        screen.findViewById(R.id.buttonSearch).performClick();
        StartApp.clickRow(R.id.listBackups, 0);
        StartApp.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonDeleteAll) != null);
        StartApp.shotDialog(screen, "backups-04-restore-list");
        StartApp.clickRow(R.id.listBackups, 0);
        StartApp.shotDialog(screen, "backups-05-restore-confirm");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        StartApp.shotDialog(screen, "backups-06-restored");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

        screen.findViewById(R.id.buttonDetails).performClick();
        StartApp.shotDialog(screen, "backups-07-details");
    }
}

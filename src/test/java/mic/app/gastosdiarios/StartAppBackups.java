package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.files.Database;
import stubs.servers.StubServers;

/** Settings, Database: the database screen, a backup made there, then the list of device backups and the restore. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppBackups {

    /** Writes target/screens/NAME.png of the activity with the dialog shown last drawn over it. */
    private static void shotDialog(Activity activity, String name) throws Exception {
        StartApp.idle(100);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        View[] views = {activity.getWindow().getDecorView(), ShadowDialog.getLatestDialog().getWindow().getDecorView()};
        for (View view : views) {
            boolean dialog = view != views[0];
            view.measure(View.MeasureSpec.makeMeasureSpec(dialog ? 440 : 480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, dialog ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.save();
            if (dialog) {
                canvas.drawARGB(120, 0, 0, 0);
                canvas.translate(20, (800 - view.getMeasuredHeight()) / 2f);
            }
            view.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            StartApp.idle(50);
        }
    }

    private static void clickRow(int id, int row) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(id);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        StartApp.idle(300);
    }

    @Test
    public void backups() throws Exception {
        StubServers.startAll(0);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("store_values", Context.MODE_PRIVATE).edit()
                .putBoolean("first_open", false).putBoolean("update_weeks__1", true).commit();
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        StartApp.idle(600);
        Activity main = StartApp.follow(splash, "backups-00-home");
        // The home screen starts a date fix behind a progress dialog two seconds after it opens.
        StartApp.idle(2500);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        Database database = new Database(app);
        for (int i = 1; i <= 3; i++) {
            database.writeMovement(0, database.getFirstSelectedAccount(), "Food", "1" + i, "-", "Lunch " + i,
                    "0" + i + "/02/2024", "01:00 pm", "");
        }

        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        shadowOf((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(13);
        StartApp.idle(500);
        shadowOf((ListView) main.findViewById(R.id.listSettings)).performItemClick(10);
        Activity screen = StartApp.follow(main, "backups-01-database");

        screen.findViewById(R.id.buttonCreate).performClick();
        shotDialog(screen, "backups-02-create-menu");
        clickRow(R.id.listBackups, 0);
        shotDialog(screen, "backups-03-backup-made");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

        database.resetTable("table_movements");
        screen.findViewById(R.id.buttonSearch).performClick();
        clickRow(R.id.listBackups, 0);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonDeleteAll) != null);
        shotDialog(screen, "backups-04-restore-list");
        clickRow(R.id.listBackups, 0);
        shotDialog(screen, "backups-05-restore-confirm");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        shotDialog(screen, "backups-06-restored");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

        screen.findViewById(R.id.buttonDetails).performClick();
        shotDialog(screen, "backups-07-details");
    }
}

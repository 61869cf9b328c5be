package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import mic.app.gastosdiarios.activities.ActivitySplash;
import stubs.servers.StubServers;

/**
 * The start command (see README): launches ActivitySplash in Robolectric, follows the activities
 * the app starts and writes a PNG of each screen to target/screens/: the splash, the welcome
 * pages with a currency chosen, and the main screen. The stand-in servers are started first
 * (StubServers.startAll).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Writes target/screens/NAME.png of the activity's window. */
    static void shot(Activity activity, String name) throws Exception {
        idle(100);
        draw(activity, name);
    }

    private static void draw(Activity activity, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        view.draw(canvas);
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The dialog shown last that is still showing, passing over progress dialogs. */
    static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) return dialog;
        }
        return null;
    }

    /** Clicks row ROW of the list LIST_ID of dialog(). */
    static void clickRow(int listId, int row) {
        ListView list = dialog().findViewById(listId);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        idle(300);
    }

    /** Starts the activity that the given one started last, and shows it. */
    static Activity follow(Activity from, String name) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity next = Robolectric.buildActivity(type, intent).setup().get();
        idle(500);
        shot(next, name);
        return next;
    }

    @Test
    public void start() throws Exception {
        StubServers.startAll(0);
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        shot(splash, "01-splash");
        idle(600);
        Activity welcome = follow(splash, "02-welcome");

        // First intro page: choose a currency.
        welcome.findViewById(R.id.spinnerCurrency).performClick();
        clickRow(R.id.listView, 1);
        shot(welcome, "03-welcome-currency");

        // Second page: start the app.
        ViewPager pager = (ViewPager) welcome.getWindow().getDecorView().findViewById(R.id.imageButton).getParent().getParent();
        pager.setCurrentItem(1);
        shot(welcome, "04-welcome-start");
        welcome.findViewById(R.id.imageButton).performClick();
        idle(1500);
        follow(welcome, "05-main");
    }
}

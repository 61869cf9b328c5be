package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import mic.app.gastosdiarios.activities.ActivitySplash;
import stubs.servers.StubServers;

/**
 * The start command (see README): launches ActivitySplash in Robolectric, follows the activities
 * the app starts and writes a PNG of each screen to target/screens/. The other StartApp* classes
 * go on from the main screen to the screens of each part of the app; each starts the stand-in
 * servers first (StubServers.startAll).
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
        draw(activity, null, name);
    }

    /** Writes target/screens/NAME.png of the activity with dialog() drawn over it, and returns that dialog. */
    static Dialog shotDialog(Activity activity, String name) throws Exception {
        idle(100);
        Dialog dialog = dialog();
        draw(activity, dialog, name);
        return dialog;
    }

    private static void draw(Activity activity, Dialog dialog, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        view.draw(canvas);
        if (dialog != null) {
            view = dialog.getWindow().getDecorView();
            view.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.drawARGB(120, 0, 0, 0);
            canvas.translate(20, (800 - view.getMeasuredHeight()) / 2f);
            view.draw(canvas);
        }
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

    /** Runs the main looper and lets background work go on until the condition holds (30 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("store_values", Context.MODE_PRIVATE);
    }

    /** Sets the prefs that skip the intro. */
    static void skipIntro() {
        prefs().edit().putBoolean("first_open", false).putBoolean("update_weeks__1", true).commit();
    }

    /** Opens the main screen past the intro and writes its PNG. */
    static Activity openMain(String name) throws Exception {
        skipIntro();
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        idle(600);
        return follow(splash, name);
    }

    /** The home screen starts a date fix behind a progress dialog two seconds after it opens: waits for its end. */
    static void waitFixDate() throws InterruptedException {
        idle(2500);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Clicks row ROW of the main screen's drawer, waits for its screen and, given a NAME, writes its PNG. */
    static void drawer(Activity main, int row, String name) throws Exception {
        ListView list = main.findViewById(R.id.listSliderMenu);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        for (int i = 0; i < 30; i++) {
            idle(50);
            Thread.sleep(10);
        }
        if (name != null) shot(main, name);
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

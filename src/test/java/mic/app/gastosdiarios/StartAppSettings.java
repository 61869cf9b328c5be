package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import mic.app.gastosdiarios.activities.ActivityMain;

/** Settings: the list, then each row's screen or dialog, and the list again in a new theme. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartAppSettings {

    private ActivityMain main;

    /** Writes target/screens/NAME.png of the main screen with the newest dialog drawn over it. */
    private void shotDialog(String name) throws Exception {
        StartApp.idle(100);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        Dialog dialog = dialogs.get(dialogs.size() - 1);
        for (int i = dialogs.size() - 1; dialog instanceof android.app.ProgressDialog; i--) dialog = dialogs.get(i);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        View[] views = {main.getWindow().getDecorView(), dialog.getWindow().getDecorView()};
        for (View view : views) {
            boolean over = view != views[0];
            view.measure(View.MeasureSpec.makeMeasureSpec(over ? 440 : 480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, over ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.save();
            if (over) {
                canvas.drawARGB(120, 0, 0, 0);
                canvas.translate(20, (800 - view.getMeasuredHeight()) / 2f);
            }
            view.draw(canvas);
            canvas.restore();
        }
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        dialog.dismiss();
    }

    private void row(int position) {
        while (shadowOf(main).getNextStartedActivity() != null) { }
        shadowOf((ListView) main.findViewById(R.id.listSettings)).performItemClick(position);
        StartApp.idle(300);
    }

    @Test
    public void settings() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("store_values", Context.MODE_PRIVATE).edit()
                .putBoolean("first_open", false).putBoolean("update_weeks__1", true).commit();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        StartApp.idle(1500);
        shadowOf((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(13);
        StartApp.shot(main, "settings-01-list");

        String[] screens = {null, "02-categories", "03-currency-format", "04-date-format", "05-transfers", null,
                "06-themes", "07-buttons", "08-languages", null, "09-database", "10-pin", "11-dropbox-licence",
                "12-reminder", null, "13-contact", "14-pro-licence", "15-rate", "16-about", "17-help"};
        for (int position = 1; position < screens.length; position++) {
            if (screens[position] == null) continue;
            row(position);
            if (shadowOf(main).peekNextStartedActivity() != null) {
                Activity screen = StartApp.follow(main, "settings-" + screens[position]);
                screen.finish();
            } else {
                shotDialog("settings-" + screens[position]);
            }
        }
        row(6);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDarkBlack).performClick();
        StartApp.shot(main, "settings-18-list-dark");
    }
}

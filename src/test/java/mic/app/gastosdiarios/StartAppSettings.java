package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios.activities.ActivityMain;

/** Settings: the list, then each row's screen or dialog, and the list again in a new theme. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartAppSettings {

    private ActivityMain main;

    private void row(int position) {
        while (shadowOf(main).getNextStartedActivity() != null) { }
        shadowOf((ListView) main.findViewById(R.id.listSettings)).performItemClick(position);
        StartApp.idle(300);
    }

    @Test
    public void settings() throws Exception {
        StartApp.skipIntro();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        StartApp.idle(1500);
        StartApp.drawer(main, 13, "settings-01-list");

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
                StartApp.shotDialog(main, "settings-" + screens[position]).dismiss();
            }
        }
        row(6);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDarkBlack).performClick();
        StartApp.shot(main, "settings-18-list-dark");
    }
}

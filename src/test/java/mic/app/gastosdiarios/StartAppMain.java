package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import mic.app.gastosdiarios.activities.ActivitySplash;
import stubs.servers.StubServers;

/** Main screen: the drawer open, then the accounts screen chosen from it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppMain {

    @Test
    public void main() throws Exception {
        StubServers.startAll(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("store_values", Context.MODE_PRIVATE).edit()
                .putBoolean("first_open", false).putBoolean("update_weeks__1", true).commit();
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        StartApp.idle(600);
        Activity main = StartApp.follow(splash, "main-00-home");

        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        StartApp.shot(main, "main-01-drawer");

        ListView list = main.findViewById(R.id.listSliderMenu);
        shadowOf(list).performItemClick(4);
        // The drawer's closing slide advances only on drawn frames: end it here.
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).closeDrawer(GravityCompat.START, false);
        StartApp.idle(500);
        StartApp.shot(main, "main-02-accounts");
    }
}

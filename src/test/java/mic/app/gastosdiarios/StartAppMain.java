package mic.app.gastosdiarios;

import android.app.Activity;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.servers.StubServers;

/** Main screen: the drawer open, then the accounts screen chosen from it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppMain {

    @Test
    public void main() throws Exception {
        StubServers.startAll(0);
        Activity main = StartApp.openMain("main-00-home");

        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        StartApp.shot(main, "main-01-drawer");

        StartApp.drawer(main, 4, null);
        // The drawer's closing slide advances only on drawn frames: end it here.
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).closeDrawer(GravityCompat.START, false);
        StartApp.idle(500);
        StartApp.shot(main, "main-02-accounts");
    }
}

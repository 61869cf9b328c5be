package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import mic.app.gastosdiarios.activities.ActivityAdIOS;
import mic.app.gastosdiarios.activities.ActivityLicenseRegister;
import stubs.servers.StubServers;

/**
 * Licence and icon store: the PRO offer from the drawer header (a buy ends unpaid, a search by email
 * finds nothing), the icon store from the drawer, the App Store promotion, and the licence register
 * opened from the home banner that shows when the licence app is installed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppLicence {

    // Waits for the store's or the server's answer and writes a PNG of the dialog that shows it.
    private static void answer(Activity activity, String name) throws Exception {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            StartApp.idle(50);
        }
        StartApp.shotDialog(activity, name);
    }

    @Test
    public void licence() throws Exception {
        StubServers.startAll(0);
        Context app = RuntimeEnvironment.getApplication();
        Activity main = StartApp.openMain("80-licence-main");

        main.findViewById(R.id.textGetPRO).performClick();
        Activity offer = StartApp.follow(main, "81-licence-offer");
        ((EditText) offer.findViewById(R.id.editEmail)).setText("user@localhost");
        offer.findViewById(R.id.buttonBuy).performClick();
        answer(offer, "82-licence-buy-unpaid");
        offer.findViewById(R.id.buttonSearch).performClick();
        answer(offer, "83-licence-search-not-found");

        StartApp.drawer(main, 11, null);
        Activity store = StartApp.follow(main, "84-store");
        RecyclerView packs = store.findViewById(R.id.recyclerView);
        packs.getChildAt(0).findViewById(R.id.buttonBuy).performClick();
        answer(store, "85-store-buy-unpaid");

        Activity promotion = Robolectric.buildActivity(ActivityAdIOS.class).setup().get();
        StartApp.shot(promotion, "86-promotion");

        // The licence app (version 1.6.18) is installed: the home banner opens the register screen.
        PackageInfo licenceApp = new PackageInfo();
        licenceApp.packageName = "mic.app.gastosdiarios_licencia";
        licenceApp.versionName = "1.6.18";
        shadowOf(app.getPackageManager()).installPackage(licenceApp);
        main = StartApp.openMain("87-licence-app-installed");
        main.findViewById(R.id.layoutMyBanner).performClick();
        StartApp.follow(main, "88-register");
        Intent reply = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "user@localhost").setType("text/plain");
        StartApp.shot(Robolectric.buildActivity(ActivityLicenseRegister.class, reply).setup().get(), "89-register-linked");
    }
}

package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import mic.app.gastosdiarios.activities.ActivityAdIOS;
import mic.app.gastosdiarios.activities.ActivityLicenseRegister;
import mic.app.gastosdiarios.activities.ActivitySplash;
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
    private static void answer(String name) throws Exception {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            StartApp.idle(50);
        }
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 440, view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(440, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/screens", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Activity main(String name) throws Exception {
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        StartApp.idle(600);
        return StartApp.follow(splash, name);
    }

    @Test
    public void licence() throws Exception {
        StubServers.startAll(0);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("store_values", Context.MODE_PRIVATE).edit()
                .putBoolean("first_open", false).putBoolean("update_weeks__1", true).commit();
        Activity main = main("80-licence-main");

        main.findViewById(R.id.textGetPRO).performClick();
        Activity offer = StartApp.follow(main, "81-licence-offer");
        ((EditText) offer.findViewById(R.id.editEmail)).setText("user@localhost");
        offer.findViewById(R.id.buttonBuy).performClick();
        answer("82-licence-buy-unpaid");
        offer.findViewById(R.id.buttonSearch).performClick();
        answer("83-licence-search-not-found");

        ListView drawer = main.findViewById(R.id.listSliderMenu);
        shadowOf(drawer).populateItems();
        shadowOf(drawer).performItemClick(11);
        Activity store = StartApp.follow(main, "84-store");
        RecyclerView packs = store.findViewById(R.id.recyclerView);
        packs.getChildAt(0).findViewById(R.id.buttonBuy).performClick();
        answer("85-store-buy-unpaid");

        Activity promotion = Robolectric.buildActivity(ActivityAdIOS.class).setup().get();
        StartApp.shot(promotion, "86-promotion");

        // The licence app (version 1.6.18) is installed: the home banner opens the register screen.
        PackageInfo licenceApp = new PackageInfo();
        licenceApp.packageName = "mic.app.gastosdiarios_licencia";
        licenceApp.versionName = "1.6.18";
        shadowOf(app.getPackageManager()).installPackage(licenceApp);
        main = main("87-licence-app-installed");
        main.findViewById(R.id.layoutMyBanner).performClick();
        StartApp.follow(main, "88-register");
        Intent reply = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "user@localhost").setType("text/plain");
        StartApp.shot(Robolectric.buildActivity(ActivityLicenseRegister.class, reply).setup().get(), "89-register-linked");
    }
}

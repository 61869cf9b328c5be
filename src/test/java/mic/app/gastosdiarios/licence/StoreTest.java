/*
 * Tests the icon pack store screen with LicencePurchaseTest's helpers. One test reaches
 * ActivityStore through the drawer and checks that a buy attempt ends in the responseCode 3 dialog
 * without marking the pack bought. The other presets pack_icon_transports and checks that the row
 * shows as purchased and opens a help dialog.
 */
package mic.app.gastosdiarios.licence;

import static mic.app.gastosdiarios.licence.LicencePurchaseTest.assertNoProgressShows;
import static mic.app.gastosdiarios.licence.LicencePurchaseTest.shows;
import static mic.app.gastosdiarios.licence.LicencePurchaseTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityStore;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static View row(ActivityStore store) {
        // Runs posted work, then measures and lays the list out at 480 by 800 so it creates its
        // row views; the store must list exactly one pack, and that row is the first child.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = store.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        return list.getChildAt(0);
    }

    @Test
    public void storeFromDrawerListsPacksAndBuyEndsUnpaid() throws Exception {
        // Drawer row 11 opens the store; the header id 0 is ignored because the row is not
        // negative.
        ActivityStore store = LicencePurchaseTest.openFromMain(ActivityStore.class, 11, 0);
        View row = row(store);
        assertEquals(app.getString(R.string.utils_pack_transports), ((TextView) row.findViewById(R.id.textRow)).getText());
        // The transports pack row shows three icons and the buy label.
        assertEquals(3, ((LinearLayout) row.findViewById(R.id.layoutIcons)).getChildCount());
        Button buy = row.findViewById(R.id.buttonBuy);
        assertEquals(app.getString(R.string.adapters_buy), buy.getText());

        buy.performClick();
        waitFor(() -> shows(R.id.textLine2, "responseCode: " + 3));
        assertNoProgressShows();
        // The unfinished purchase leaves pack_icon_transports unset.
        assertFalse(app.getSharedPreferences("store_values", Context.MODE_PRIVATE).getBoolean("pack_icon_transports", false));
    }

    @Test
    public void packMarkedBoughtShowsAsBoughtAndOpensHelp() {
        // Stored before the activity is built so its list already reads the pack as bought.
        app.getSharedPreferences("store_values", Context.MODE_PRIVATE).edit().putBoolean("pack_icon_transports", true).commit();
        ActivityStore store = Robolectric.buildActivity(ActivityStore.class).setup().get();
        View row = row(store);
        Button buy = row.findViewById(R.id.buttonBuy);
        assertEquals(app.getString(R.string.adapters_purchased), buy.getText());

        row.performClick();
        // Tapping a bought row opens a dialog holding textCategory1, and no progress dialog is
        // left showing.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textCategory1));
        assertNoProgressShows();
    }
}

package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.accounts.CategoriesTest;
import stubs.servers.StubServers;

/**
 * From the main screen (licence set by this test): the accounts screen, a new account, then the
 * add page, its category screen with a new category, and the add page's pickers showing both.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppAccounts {

    @Test
    public void accounts() throws Exception {
        StubServers.startAll(0);
        StartApp.prefs().edit().putBoolean("daily_expenses_license", true).commit();
        Activity main = StartApp.openMain("70-main");

        StartApp.drawer(main, 4, null);
        BooleanSupplier loaded = () -> main.findViewById(R.id.layoutProgress).getVisibility() == View.GONE;
        StartApp.waitUntil(loaded);
        StartApp.shot(main, "71-accounts");

        ActivityMain.actionButtonAdd.performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editAccountName)).setText("Wallet");
        ((EditText) edit.findViewById(R.id.editDescription)).setText("Pocket money");
        ((EditText) edit.findViewById(R.id.editInitialBalance)).setText("150");
        StartApp.shotDialog(main, "72-account-new");
        edit.findViewById(R.id.buttonSave).performClick();
        StartApp.waitUntil(() -> !edit.isShowing());
        StartApp.waitUntil(loaded);
        StartApp.shot(main, "73-accounts-added");

        // Back to home, then its add button opens the add page.
        main.onBackPressed();
        StartApp.idle(500);
        ActivityMain.floatingActionButton.performClick();
        ActivityController<ActivityAddRecords> add = Robolectric.buildActivity(ActivityAddRecords.class,
                shadowOf(main).getNextStartedActivity()).setup();
        StartApp.idle(500);
        StartApp.shot(add.get(), "74-add-page");

        View page = CategoriesTest.expensePage(add.get());
        page.findViewById(R.id.imageExpenseCategory).performClick();
        Activity categories = StartApp.follow(add.get(), "75-categories");
        categories.findViewById(R.id.actionButtonAdd).performClick();
        Dialog category = ShadowDialog.getLatestDialog();
        ((EditText) category.findViewById(R.id.editCategory)).setText("Gym");
        StartApp.shotDialog(categories, "76-category-new");
        category.findViewById(R.id.buttonSave).performClick();
        StartApp.shot(categories, "77-categories-added");

        categories.onBackPressed();
        add.pause().resume();
        StartApp.shot(add.get(), "78-add-page-category");
        page.findViewById(R.id.spinnerAccount).performClick();
        StartApp.shotDialog(add.get(), "79-picker-accounts");
        ShadowDialog.getLatestDialog().dismiss();
        page.findViewById(R.id.spinnerCategory).performClick();
        StartApp.shotDialog(add.get(), "80-picker-categories");
        StubServers.stopAll();
    }
}

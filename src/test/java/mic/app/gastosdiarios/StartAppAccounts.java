package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.accounts.CategoriesTest;
import stubs.servers.StubServers;

/**
 * From the main screen (licence set by this test): the accounts screen, a new account, then the
 * add page, its category screen with a new category, and the add page's pickers showing both.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppAccounts {

    private static void shot(Dialog dialog, String name) throws Exception {
        StartApp.idle(100);
        View view = dialog.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(480, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        view.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void waitGone(Activity activity, int id) throws Exception {
        for (int i = 0; i < 200; i++) {
            StartApp.idle(50);
            View view = activity.findViewById(id);
            if (view != null && view.getVisibility() == View.GONE) break;
            Thread.sleep(20);
        }
    }

    @Test
    public void accounts() throws Exception {
        StubServers.startAll(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("store_values", Context.MODE_PRIVATE).edit()
                .putBoolean("first_open", false).putBoolean("update_weeks__1", true)
                .putBoolean("daily_expenses_license", true).commit();
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        StartApp.idle(600);
        Activity main = StartApp.follow(splash, "70-main");

        shadowOf((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(4);
        waitGone(main, R.id.layoutProgress);
        StartApp.shot(main, "71-accounts");

        ActivityMain.actionButtonAdd.performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editAccountName)).setText("Wallet");
        ((EditText) edit.findViewById(R.id.editDescription)).setText("Pocket money");
        ((EditText) edit.findViewById(R.id.editInitialBalance)).setText("150");
        shot(edit, "72-account-new");
        edit.findViewById(R.id.buttonSave).performClick();
        for (int i = 0; i < 100 && edit.isShowing(); i++) {
            StartApp.idle(50);
            Thread.sleep(20);
        }
        waitGone(main, R.id.layoutProgress);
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
        shot(category, "76-category-new");
        category.findViewById(R.id.buttonSave).performClick();
        StartApp.shot(categories, "77-categories-added");

        categories.onBackPressed();
        add.pause().resume();
        StartApp.shot(add.get(), "78-add-page-category");
        page.findViewById(R.id.spinnerAccount).performClick();
        shot(ShadowDialog.getLatestDialog(), "79-picker-accounts");
        ShadowDialog.getLatestDialog().dismiss();
        page.findViewById(R.id.spinnerCategory).performClick();
        shot(ShadowDialog.getLatestDialog(), "80-picker-categories");
        StubServers.stopAll();
    }
}

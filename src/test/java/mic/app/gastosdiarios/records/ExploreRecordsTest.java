package mic.app.gastosdiarios.records;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityEditRecords;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentAddExpense;
import mic.app.gastosdiarios.fragments.FragmentTransfer;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.MenuRecords;
import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ExploreRecordsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Database db;
    private String cash;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void log(String s) {
        System.out.println("EXPLORE " + s);
    }

    @Before
    public void setUp() {
        db = new Database(app);
        db.createCurrencies();
        db.setISOCode("USD");
        cash = app.getString(R.string.cash);
        db.createCategories(cash);
        db.createAccounts(true);
        db.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 1000, 1000, true, true, false);
        db.writeAccount(0, "Euros", "", 0, "+", "EUR", 1, "cash", 0, 0, 0, 1000, 1000, true, true, false);
    }

    private ActivityAddRecords open(int page) {
        app.getSharedPreferences("store_values", 0).edit().putInt("pager_index", page).commit();
        ActivityAddRecords activity = Robolectric.buildActivity(ActivityAddRecords.class).setup().get();
        idle();
        return activity;
    }

    private static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no page " + type);
    }

    static String dialogText(Dialog d) {
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append("[").append(((TextView) v).getText()).append("]");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    public void photosFree() {
        View page = page(open(1), FragmentAddExpense.class);
        page.findViewById(R.id.imageGallery).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        log("licence dialog: " + dialogText(d));
        View watch = d.findViewById(R.id.textWatchVideo);
        log("watch enabled: " + watch.isEnabled());
        watch.performClick();
        idle();
        log("after watch: " + dialogText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void photosLicensed() throws Exception {
        app.getSharedPreferences("store_values", 0).edit().putBoolean("is_pro", true).commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "camera";
        info.activityInfo.name = "camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
        ActivityAddRecords activity = open(1);
        View page = page(activity, FragmentAddExpense.class);
        page.findViewById(R.id.imageCamera).performClick();
        idle();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        log("camera started: " + (next == null ? null : next.intent));
        if (next == null) {
            log("latest dialog: " + (ShadowDialog.getLatestDialog() == null ? null : dialogText(ShadowDialog.getLatestDialog())));
            return;
        }
        Uri out = next.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(out.getPath());
        file.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, null);
        idle();
        View photo = page.findViewById(R.id.imagePhoto01);
        log("photo1 visible: " + (photo.getVisibility() == View.VISIBLE));
        photo.performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        log("view photo: " + dialogText(d));
        d.findViewById(R.id.imageRotate).performClick();
        log("rotation: " + d.findViewById(R.id.imagePhoto).getRotation());
        d.findViewById(R.id.buttonClose).performClick();
        ((EditText) page.findViewById(R.id.editAmount)).setText("3");
        RecordsTest.pick(page.findViewById(R.id.spinnerCategory), 0);
        page.findViewById(R.id.buttonSave).performClick();
        idle();
        Cursor c = db.getCursor("SELECT * FROM table_movements");
        c.moveToFirst();
        String picture = db.getString(c, "picture");
        log("picture: " + picture);
        // MenuRecords from a list
        Cursor list = db.getCursor("SELECT * FROM table_movements");
        AdapterList adapter = new AdapterList(activity, list, db, new Functions(activity), new Currency(activity), 0, true);
        MenuRecords menu = new MenuRecords(activity, adapter);
        menu.setValues(1, "*");
        TextView total = new TextView(activity);
        menu.setTotal(total);
        menu.show(page);
        idle();
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        shadowOf(lv).populateItems();
        log("menu items: " + lv.getAdapter().getCount());
        shadowOf(lv).performItemClick(3);
        idle();
        Intent photos = shadowOf(activity).getNextStartedActivity();
        log("photos intent: " + photos + " " + photos.getStringExtra("photos"));
        Activity show = Robolectric.buildActivity(mic.app.gastosdiarios.activities.ActivityShowPhotos.class, photos).setup().get();
        ListView lp = show.findViewById(R.id.listPhotos);
        shadowOf(lp).populateItems();
        log("photos list: " + lp.getAdapter().getCount() + " child " + lp.getChildCount());
        // edit via menu
        menu.show(page);
        idle();
        lv = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        shadowOf(lv).populateItems();
        shadowOf(lv).performItemClick(0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        log("edit intent: " + edit + " id=" + edit.getLongExtra("id", -1) + " copy=" + edit.getBooleanExtra("copy_record", true));
        // delete via menu
        menu.show(page);
        idle();
        lv = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        shadowOf(lv).populateItems();
        shadowOf(lv).performItemClick(1);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        idle();
        log("rows after delete: " + db.getCursor("SELECT * FROM table_movements").getCount() + " total " + total.getText());
    }

    @Test
    public void converter() throws Exception {
        StubServers.startAll(0);
        View page = page(open(2), FragmentTransfer.class);
        ((EditText) page.findViewById(R.id.editAmount)).setText("100");
        RecordsTest.pick(page.findViewById(R.id.spinnerSource), 0);
        RecordsTest.pick(page.findViewById(R.id.spinnerTarget), 2);
        log("source " + ((TextView) page.findViewById(R.id.spinnerSource)).getText() + " target " + ((TextView) page.findViewById(R.id.spinnerTarget)).getText());
        page.findViewById(R.id.buttonSave).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText target = d.findViewById(R.id.editTargetAmount);
        for (int i = 0; i < 100 && target.getText().length() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        log("converter: " + dialogText(d) + " target=" + target.getText());
        d.findViewById(R.id.buttonOk).performClick();
        idle();
        Cursor c = db.getCursor("SELECT account, amount, sign, iso_code FROM table_movements");
        while (c.moveToNext()) log("row " + c.getString(0) + " " + c.getDouble(1) + " " + c.getString(2) + " " + c.getString(3));
    }

    @Test
    public void tourAndRate() {
        app.getSharedPreferences("store_values", 0).edit().putBoolean("tour_add_expense", true)
                .putInt("saved_expenses", 20).commit();
        ActivityAddRecords activity = open(1);
        View page = page(activity, FragmentAddExpense.class);
        log("windows after open: " + org.robolectric.shadows.ShadowWindowManagerGlobal.getViewRootImpls().size());
        EditText amount = page.findViewById(R.id.editAmount);
        amount.setText("5");
        amount.setText("50");
        idle();
        log("windows after typing: " + org.robolectric.shadows.ShadowWindowManagerGlobal.getViewRootImpls().size());
        RecordsTest.pick(page.findViewById(R.id.spinnerCategory), 0);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) log("decor child " + decor.getChildAt(i).getClass().getName());
        page.findViewById(R.id.buttonSave).performClick();
        idle();
        log("after save dialog: " + dialogText(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
        log("goal_to_ask " + app.getSharedPreferences("store_values", 0).getInt("goal_to_ask", -1));
    }

    @Test
    public void editTimeAndCategoryOffer() {
        db.writeMovement(0, cash, "Food", "10", "-", "lunch", "01/02/2024", "09:30 pm", "", "", true, false);
        Intent intent = new Intent(app, ActivityEditRecords.class).putExtra("id", 1L);
        Activity activity = Robolectric.buildActivity(ActivityEditRecords.class, intent).setup().get();
        idle();
        activity.findViewById(R.id.textTime).performClick();
        idle();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        log("picker hour " + ((ShadowTimePickerDialog) org.robolectric.shadow.api.Shadow.extract(t)).getHourOfDay());
        t.updateTime(8, 15);
        t.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        log("time text " + ((TextView) activity.findViewById(R.id.textTime)).getText());
        RecordsTest.pick(activity.findViewById(R.id.spinnerAccount), 0);
        log("account " + ((TextView) activity.findViewById(R.id.spinnerAccount)).getText());
        activity.findViewById(R.id.spinnerCategory).performClick();
        idle();
        log("category dialog: " + dialogText(ShadowDialog.getLatestDialog()));
        // expense page: Bank without categories
        View page = page(open(1), FragmentAddExpense.class);
        RecordsTest.pick(page.findViewById(R.id.spinnerAccount), 0);
        log("account " + ((TextView) page.findViewById(R.id.spinnerAccount)).getText());
        page.findViewById(R.id.spinnerCategory).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        log("offer: " + dialogText(d));
        d.findViewById(R.id.buttonOk).performClick();
        log("toast " + ShadowToast.getTextOfLatestToast() + " cats " + db.getCategories("Bank", "-"));
    }
}

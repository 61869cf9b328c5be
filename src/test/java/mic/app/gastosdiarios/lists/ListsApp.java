/*
 * Shared Robolectric steps for the list screens. startMain writes the preferences that keep the
 * start on the main screen and builds ActivityMain; open taps a drawer row; and the pick helpers
 * tap rows in plain lists, dialogs or popups. settle follows each action that starts background
 * work, so results have reached the views and tables before a test reads them. Readers either work
 * on the latest dialog or query the Database directly through count and column.
 */
package mic.app.gastosdiarios.lists;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Functions;

/** Shared steps of the lists tests: the main screen with movements, drawer rows, dialogs. */
class ListsApp {
    /**
     * Positions of rows in the drawer list, passed to open.
     */
    static final int MOVEMENT_LIST = 2, AGENDA = 3, FREQUENT_RECORDS = 12;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void pref(String key, boolean value) {
        // commit writes synchronously, so the value is stored before the activity that reads it is
        // built.
        context().getSharedPreferences("store_values", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    /** Idles the main looper while background executors finish. */
    static void settle() {
        // Fifteen rounds of 100 ms of looper time, 1.5 s in all, with a 20 ms real sleep in each.
        // The sleep gives background threads real time to post results, which the next round then
        // runs.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
    }

    static ActivityMain startMain() {
        // cancel_ios_ad must be true before the build; MainTest shows that without it the first
        // start launches the promotion activity.
        pref("first_open", false);
        pref("update_weeks__1", true);
        pref("cancel_ios_ad", true);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        settle();
        return main;
    }

    static String today() {
        return new Functions(context()).getDate();
    }

    /** "dd/MM/yyyy" of the first day of this month. */
    static String firstOfMonth() {
        // Keeps everything after the day digits, so it relies on today() starting with a two-digit
        // day; for example, "17/04/..." becomes "01/04/...".
        return "01" + today().substring(2);
    }

    static void addAccount(String name) {
        new Database(context()).writeAccount(0, name, "", 0, "+", "USD", 1, "cash", 0, 0, 0, 1000, 1000, true, true, false);
    }

    static void add(String account, String category, String amount, String sign, String detail, String date, String time) {
        new Database(context()).writeMovement(0, account, category, amount, sign, detail, date, time, "");
    }

    static void open(ActivityMain main, int drawerRow) {
        shadowOf((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(drawerRow);
        settle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The showing dialog that holds the view (a ProgressDialog of the main screen may come later). */
    static Dialog shown(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) return dialog;
        }
        return null;
    }

    static void pick(ListView list, int position) {
        // Items are populated first so that the row view exists for the click.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        settle();
    }

    /** Picks a row of the latest dialog's list (dialog_listview). */
    static void pickInDialog(int position) {
        pick(dialog().findViewById(R.id.listView), position);
    }

    /** Picks a row of the latest popup window (a ListView). */
    static void pickInPopup(int position) {
        pick((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), position);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The column of each row of a cursor-backed list. */
    static List<String> column(ListView list, String column) {
        shadowOf(list).populateItems();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each item is a Cursor moved to that row, so the list must be cursor-backed;
            // getColumnIndexOrThrow throws on an unknown column.
            Cursor cursor = (Cursor) list.getItemAtPosition(i);
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        return values;
    }

    static int count(String table, String where) {
        // try-with-resources closes the cursor once the rows are counted.
        try (Cursor cursor = new Database(context()).getCursorWhere(table, "*", where, "")) {
            return cursor.getCount();
        }
    }
}

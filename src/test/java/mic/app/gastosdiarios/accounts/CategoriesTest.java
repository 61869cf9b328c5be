/*
 * Robolectric tests of ActivityEditCategories on data written by AccountsTest.seed(false):
 * accounts Cash and Bank, with Food, Rent and Salary in Cash and Food and Bonus in Bank. open
 * builds the activity, list populates its ListView, and action taps a row and then an entry of the
 * action dialog, which the tests use as 0 rename, 1 delete, 2 remove icon and 3 change icon. value
 * reads table_categories directly, and the dialog helpers come from AccountsTest.
 */
package mic.app.gastosdiarios.accounts;

import static mic.app.gastosdiarios.accounts.AccountsTest.dialog;
import static mic.app.gastosdiarios.accounts.AccountsTest.idle;
import static mic.app.gastosdiarios.accounts.AccountsTest.pick;
import static mic.app.gastosdiarios.accounts.AccountsTest.pickIcon;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityEditCategories;
import mic.app.gastosdiarios.activities.ActivityStore;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentAddExpense;

/** ActivityEditCategories, the category manager. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    private Database db;
    private ActivityEditCategories act;

    @Before
    public void setUp() {
        // Unlicensed seed data; none of these tests needs the licence.
        db = AccountsTest.seed(false);
        AccountsTest.account(db, "Cash", "USD");
        AccountsTest.account(db, "Bank", "USD");
        db.writeCategory(0, "Cash", "Food", "food", "-", false);
        db.writeCategory(0, "Cash", "Rent", "home", "-", false);
        db.writeCategory(0, "Cash", "Salary", "salary", "+", false);
        db.writeCategory(0, "Bank", "Food", "food", "-", false);
        db.writeCategory(0, "Bank", "Bonus", "salary", "+", false);
    }

    private void open() {
        act = Robolectric.buildActivity(ActivityEditCategories.class).setup().get();
        idle();
    }

    private ListView list() {
        ListView list = act.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        return list;
    }

    private String row(int position) {
        // List items are cursors positioned at the row, so the category column is read straight
        // from them.
        return db.getString((Cursor) list().getItemAtPosition(position), "category");
    }

    private void action(int row, int action) {
        shadowOf(list()).performItemClick(row);
        idle();
        ((ListView) dialog().findViewById(R.id.listView)).performItemClick(null, action, action);
        idle();
    }

    private String value(String column, String where) {
        try (Cursor cursor = db.getCursorWhere("table_categories", column, where, "")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void listByAccountAndTab() {
        open();
        // The initial view is Cash's expense categories: Food and Rent.
        assertEquals(2, list().getCount());
        assertEquals("Rent", row(1));
        ((TabLayout) act.findViewById(R.id.tabLayout)).getTabAt(0).select();
        idle();
        assertEquals(1, list().getCount());
        assertEquals("Salary", row(0));
        assertEquals(0, act.getSharedPreferences("store_values", 0).getInt("fragment_categories_list", 1));
        act.findViewById(R.id.textAccount).performClick();
        pick(act.getString(R.string.account_all));
        // With all accounts selected, the income tab lists Salary and Bonus, with Bonus first.
        assertEquals(2, list().getCount());
        assertEquals("Bonus", row(0));
    }

    /**
     * Returns the view of the FragmentAddExpense hosted by the activity; throws AssertionError if
     * that fragment isn't attached.
     */
    public static View expensePage(AppCompatActivity add) {
        for (Fragment fragment : add.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentAddExpense) return fragment.getView();
        }
        throw new AssertionError("no expense page");
    }

    @Test
    public void addCategoryReturnsToTheAddPage() {
        ActivityController<ActivityAddRecords> add = Robolectric.buildActivity(ActivityAddRecords.class).setup();
        idle();
        View page = expensePage(add.get());
        page.findViewById(R.id.imageExpenseCategory).performClick();
        // The category picker of the add page starts ActivityEditCategories, which is built with
        // that same intent.
        act = (ActivityEditCategories) Robolectric.buildActivity(ActivityEditCategories.class,
                shadowOf(add.get()).getNextStartedActivity()).setup().get();
        idle();
        act.findViewById(R.id.actionButtonAdd).performClick();
        Dialog edit = dialog();
        ((EditText) edit.findViewById(R.id.editCategory)).setText("Gym");
        edit.findViewById(R.id.imageCategory).performClick();
        pickIcon("health");
        edit.findViewById(R.id.buttonSave).performClick();
        // The new category is stored under Cash as an expense with the picked icon, and the list
        // grows to 3.
        assertEquals("health", value("icon", "account='Cash' AND category='Gym' AND sign='-'"));
        assertEquals(3, list().getCount());
        act.onBackPressed();
        // Pausing and resuming the add page lets it reload, so its category spinner shows the
        // newly added Gym.
        add.pause().resume();
        idle();
        TextView spinner = page.findViewById(R.id.spinnerCategory);
        assertEquals("Gym", spinner.getText().toString());
    }

    @Test
    public void renameCarriesOverToMovementsOfThatAccount() {
        db.writeMovement(0, "Cash", "Food", "5", "-", "", "01/02/2024", "10:00", "", "", true, false);
        db.writeMovement(0, "Bank", "Food", "6", "-", "", "01/02/2024", "10:00", "", "", true, false);
        open();
        action(0, 0);
        Dialog edit = dialog();
        assertEquals("Food", ((EditText) edit.findViewById(R.id.editCategory)).getText().toString());
        ((EditText) edit.findViewById(R.id.editCategory)).setText("Meals");
        edit.findViewById(R.id.buttonSave).performClick();
        // The rename keeps the icon, touches only Cash's Food (Bank's stays), and moves only
        // Cash's movement to Meals.
        assertEquals("food", value("icon", "account='Cash' AND category='Meals'"));
        assertEquals("Food", value("category", "account='Bank' AND sign='-'"));
        try (Cursor cursor = db.getCursorWhere("table_movements", "account", "category='Meals'", "")) {
            assertEquals(1, cursor.getCount());
        }
        assertEquals("Meals", row(0));
    }

    @Test
    public void deleteCategory() {
        open();
        // Row 1 is Rent; the two-second idle covers delayed work after OK, which also records
        // "delete_category" in new_category.
        action(1, 1);
        dialog().findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(null, value("_id", "category='Rent'"));
        assertEquals("food", value("icon", "account='Cash' AND category='Food'"));
        assertEquals("delete_category", act.getSharedPreferences("store_values", 0).getString("new_category", ""));
        assertEquals(1, list().getCount());
    }

    @Test
    public void changeAndRemoveIcon() {
        open();
        // Action 3 sets the icon from the gallery; action 2 with OK resets it to "empty_image" for
        // Cash's Food only.
        action(0, 3);
        pickIcon("health");
        assertEquals("health", value("icon", "account='Cash' AND category='Food'"));
        action(0, 2);
        dialog().findViewById(R.id.buttonOk).performClick();
        assertEquals("empty_image", value("icon", "account='Cash' AND category='Food'"));
        assertEquals("food", value("icon", "account='Bank' AND category='Food'"));

        // Renaming a category with no icon keeps it without one.
        action(0, 0);
        // The renamed category keeps "empty_image" rather than getting an icon back.
        Dialog edit = dialog();
        ((EditText) edit.findViewById(R.id.editCategory)).setText("Meals");
        edit.findViewById(R.id.buttonSave).performClick();
        assertEquals("empty_image", value("icon", "account='Cash' AND category='Meals'"));
    }

    @Test
    public void copySelectedToAnotherAccount() {
        open();
        ListView list = list();
        // A long click on row 1 (Rent) selects it for the copy action.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        act.findViewById(R.id.actionButtonCopy).performClick();
        Dialog paste = dialog();
        paste.findViewById(R.id.spinnerTarget).performClick();
        pick("Bank");
        paste.findViewById(R.id.buttonOk).performClick();
        // Pasting into Bank copies Rent with its icon and switches the view to Bank, whose expense
        // list then holds Food and Rent.
        assertEquals("home", value("icon", "account='Bank' AND category='Rent'"));
        assertEquals("Bank", ((TextView) act.findViewById(R.id.textAccount)).getText().toString());
        assertEquals(2, list().getCount());
    }

    @Test
    public void iconStoreLink() {
        open();
        // The icon store button starts ActivityStore.
        act.findViewById(R.id.buttonIconStore).performClick();
        assertEquals(ActivityStore.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }
}

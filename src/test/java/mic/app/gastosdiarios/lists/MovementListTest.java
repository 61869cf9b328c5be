/*
 * Checks the movement list screen: which movements it shows for the selected account and period,
 * their order, and the balance in textBalance. It follows these as search, filters, sort order,
 * the account pickers and sharing change them. setUp writes one set of movements that every test
 * reads, and most expected totals are sums over that set. Each action is followed by settle or by
 * a pick helper that settles, because the list and total refresh only after background work.
 */
package mic.app.gastosdiarios.lists;

import static mic.app.gastosdiarios.lists.ListsApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.utils.Currency;

@RunWith(RobolectricTestRunner.class)
public class MovementListTest {
    private ActivityMain main;
    private ListView list;

    @Before
    public void setUp() {
        // Four movements go on Cash (salary on the first of the month, bread and bus today, and
        // one in an old year) and rent goes on Bank today. The default view is Cash for this
        // month: salary, bread and bus, with a total of 100 - 12.5 - 7.5 = 80.
        main = startMain();
        addAccount("Bank");
        add("Cash", "Salary", "100", "+", "salary", firstOfMonth(), "07:00 am");
        add("Cash", "Food", "12.5", "-", "bread", today(), "08:00 am");
        add("Cash", "Transport", "7.5", "-", "bus", today(), "09:00 am");
        add("Cash", "Food", "50", "-", "old", "15/06/2001", "10:00 am");
        add("Bank", "Food", "30", "-", "rent", today(), "10:00 am");
    }

    private void openList() {
        open(main, MOVEMENT_LIST);
        list = main.findViewById(R.id.listMovements);
    }

    /**
     * Compares the detail column in list order, and the balance text against the amount as
     * formatted by Currency.
     */
    private void assertList(String total, String... details) {
        assertEquals(Arrays.asList(details), column(list, "detail"));
        assertEquals(total, ((TextView) main.findViewById(R.id.textBalance)).getText().toString());
    }

    private String money(double amount) {
        return new Currency(main).format(amount);
    }

    @Test
    public void listsTheMonthOfTheSelectedAccountInDateOrderWithItsTotal() {
        openList();
        assertList(money(80), "salary", "bread", "bus");

        // Tapping a movement opens a menu dialog with three entries.
        shadowOf(list).performItemClick(1);
        assertEquals(3, ((ListView) dialog().findViewById(R.id.listView)).getCount());
    }

    @Test
    public void searchMatchesTheDetail() {
        openList();
        ActivityMain.actionButtonSearch.performClick();
        settle();
        // Search mode with no text yet shows no rows and a zero total.
        assertList(money(0));
        ActivityMain.editSearch.setText("brea");
        settle();
        // The search total is signed, so the single expense shows as -12.5.
        assertList(money(-12.5), "bread");
        // Two quick edits: the total follows the last one.
        ActivityMain.editSearch.setText("b");
        ActivityMain.editSearch.setText("bus");
        settle();
        assertList(money(-7.5), "bus");

        ActivityMain.imageCancelSearch.performClick();
        settle();
        assertList(money(80), "salary", "bread", "bus");
    }

    @Test
    public void filterBySignThenCategory() {
        openList();
        ActivityMain.actionButtonMenu.performClick();
        // Popup entry 4 keeps expenses only, and their total 12.5 + 7.5 shows as a positive 20,
        // unlike the signed search total.
        pickInPopup(4);
        assertList(money(20), "bread", "bus");

        ActivityMain.spinnerCategories.performClick();
        ListView categories = dialog().findViewById(R.id.listView);
        shadowOf(categories).populateItems();
        // The picker's category order is not fixed here, so the loop looks up Food's position.
        int food = 0;
        while (!((ModelCategories) categories.getItemAtPosition(food)).getCategory().equals("Food")) food++;
        pick(categories, food);
        assertList(money(12.5), "bread");

        ActivityMain.imageCancelFilter.performClick();
        settle();
        assertList(money(80), "salary", "bread", "bus");
    }

    @Test
    public void shareWritesTheListedRowsToAFile() throws Exception {
        openList();
        ActivityMain.actionButtonMenu.performClick();
        pickInPopup(0);
        // Popup entry 0 followed by dialog entry 1 shares the list as a file. The started chooser
        // wraps an ACTION_SEND whose stream points at that file.
        pickInDialog(1);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> lines = Files.readAllLines(new File(uri.getPath()).toPath());
        // A header plus the three listed rows; the old-year and Bank movements are left out, and
        // expense amounts keep a leading minus.
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("\"Date\""));
        assertTrue(lines.get(1).contains("\"Salary\",\"salary\",\"" + money(100) + "\""));
        assertTrue(lines.get(2).contains("\"Food\",\"bread\",\"-" + money(12.5) + "\""));
        assertTrue(lines.get(3).contains("\"bus\""));
    }

    @Test
    public void accountsPickerChangesTheListedAccounts() {
        openList();
        ActivityMain.actionButtonAccount.performClick();
        // Popup entry 0 selects the Bank account alone, so only its rent shows.
        pickInPopup(0);
        assertList(money(-30), "rent");
        assertEquals("Bank", ((TextView) main.findViewById(R.id.textSelectedAccount)).getText().toString());

        ActivityMain.actionButtonAccount.performClick();
        // Entry 3 selects every account, giving 80 - 30 = 50.
        pickInPopup(3);
        assertList(money(50), "salary", "bread", "bus", "rent");

        // Multiple selection: unticking every account keeps the dialog open with a warning.
        ActivityMain.actionButtonAccount.performClick();
        // Entry 2 opens a dialog listing the accounts, where picking rows 0 and 1 toggles both of
        // them.
        pickInPopup(2);
        android.app.Dialog accounts = dialog();
        pick(accounts.findViewById(R.id.listView), 0);
        pick(accounts.findViewById(R.id.listView), 1);
        accounts.findViewById(R.id.buttonOk).performClick();
        assertEquals(main.getString(R.string.message_attention_37), text(dialog(), R.id.textLine1));
        assertTrue(accounts.isShowing());
    }

    @Test
    public void orderAndAllPeriods() {
        openList();
        ActivityMain.actionButtonMenu.performClick();
        // Popup entry 2 reverses the order, putting the newest first.
        pickInPopup(2);
        assertList(money(80), "bus", "bread", "salary");

        main.findViewById(R.id.spinnerYear).performClick();
        ListView years = dialog().findViewById(R.id.listView);
        // Picking the last year row and month row 12 widens the period to every date, which brings
        // in the old 50 expense: 80 - 50 = 30.
        pick(years, years.getCount() - 1);
        main.findViewById(R.id.spinnerMonth).performClick();
        pickInDialog(12);
        assertList(money(30), "bus", "bread", "salary", "old");
    }

    @Test
    public void transferFilterTotalsTheTransfers() {
        Database database = new Database(main);
        // A transfer is written as a pair, out of Cash and into Bank. With Cash selected only its
        // row shows, and the filter total is 20.
        database.writeMovement(0, "Cash", "Transfer", "20", "-", "to bank", today(), "11:00 am", "", "", true, true);
        database.writeMovement(0, "Bank", "Transfer", "20", "+", "to bank", today(), "11:00 am", "", "", true, true);
        openList();
        ActivityMain.actionButtonMenu.performClick();
        pickInPopup(5);
        assertList(money(20), "to bank");
    }

    @Test
    public void disabledFiltersListEveryMovement() {
        // With filters off, the list ignores account and period: all five movements show, along
        // with a dialog saying so. shown finds that dialog even if another one opened after it.
        pref("filters_enabled", false);
        openList();
        assertEquals("The filters are disabled", text(shown(R.id.textLine2), R.id.textLine2));
        assertEquals(5, list.getCount());
    }
}

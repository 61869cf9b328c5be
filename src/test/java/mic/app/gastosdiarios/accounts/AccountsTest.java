/*
 * Drives FragmentAccounts through ActivityMain in Robolectric and checks the results in the app's
 * database. seed writes the start-up preferences and currencies, account and movement insert rows
 * directly, and open builds the main screen, taps drawer position 4 and waits until the progress
 * layout is gone. Dialog helpers act on the latest shown dialog. CategoriesTest reuses them, so
 * they are static. The StubServers are started once for the whole class and stopped after it, so
 * tests that fetch rates share them.
 */
package mic.app.gastosdiarios.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterGallerySectioned;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import stubs.servers.StubServers;

/** FragmentAccounts reached from the drawer of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Rebuilt by each call to open; db is set by each test from seed before opening.
     */
    private ActivityMain main;
    private Database db;

    /**
     * Runs once before all tests of the class, so every rate lookup in these tests hits the same
     * servers.
     */
    @BeforeClass
    public static void servers() throws Exception {
        StubServers.startAll(0);
    }

    @AfterClass
    public static void stop() {
        StubServers.stopAll();
    }

    /**
     * Advances the main looper by 50 ms so that UI callbacks posted by clicks and background work
     * run.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Polls at most 200 times, each an idle plus a 20 ms real sleep, so background threads get up
     * to about 4 s of wall time. If done never holds, it returns quietly and the next assertion
     * fails. The last idle runs callbacks posted by the work that just finished.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /**
     * The latest dialog may already be dismissed; callers that need a live one check isShowing.
     */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row of the latest dialog's list whose text starts with label. */
    static void pick(String label) {
        // Each row is built fresh with getView and a null convertView, so the label can be read
        // without the list being laid out.
        ListView list = dialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A prefix match lets callers pass a currency code or account name without the rest of
            // the row's text.
            if (((TextView) row.findViewById(R.id.textRow)).getText().toString().startsWith(label)) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps the icon named name in the latest gallery dialog. */
    static void pickIcon(String name) {
        RecyclerView grid = dialog().findViewById(R.id.recyclerView);
        // Measuring and laying out the grid makes RecyclerView bind view holders.
        // findViewHolderForAdapterPosition returns null for an unbound position, so an icon beyond
        // the 2000 px height would fail with a NullPointerException.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 480, 2000);
        AdapterGallerySectioned adapter = (AdapterGallerySectioned) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Only items of view type 1 are compared by name; items of other types are skipped.
            if (adapter.getItemViewType(i) == 1 && adapter.getItem(i).getName().equals(name)) {
                grid.findViewHolderForAdapterPosition(i).itemView.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no icon " + name);
    }

    /**
     * first_open false plus update_weeks__1 true lets the app open straight to the main screen, as
     * StartTest.laterRunOpensMain shows. licensed sets daily_expenses_license;
     * freeUserGetsTheLicenceDialog shows that false blocks adding accounts. The base currency is
     * USD, so accounts in other codes count as foreign.
     */
    static Database seed(boolean licensed) {
        RuntimeEnvironment.getApplication().getSharedPreferences("store_values", Context.MODE_PRIVATE).edit()
                .putBoolean("first_open", false).putBoolean("update_weeks__1", true)
                .putBoolean("daily_expenses_license", licensed).commit();
        Database db = new Database(RuntimeEnvironment.getApplication());
        db.createCurrencies();
        db.setISOCode("USD");
        return db;
    }

    static void account(Database db, String name, String iso) {
        // Writes an account with rate 1 and icon "cash"; the final flag is true only for the
        // account named "Cash".
        db.writeAccount(0, name, "", 0, "+", iso, 1, "cash", 0, 0, 0, 1000, 1000, true, true, name.equals("Cash"));
    }

    private void open() throws Exception {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        // Drawer position 4 opens the accounts list.
        shadowOf((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(4);
        waitList();
    }

    private void waitList() throws Exception {
        waitFor(() -> {
            View progress = main.findViewById(R.id.layoutProgress);
            // The null check covers the time before the fragment has inflated its layout; waiting
            // for GONE means the accounts list has finished loading.
            return progress != null && progress.getVisibility() == View.GONE;
        });
    }

    private ListView list() {
        ListView list = main.findViewById(R.id.listAccounts);
        // populateItems makes the adapter create child views, so getCount, item clicks and childs
        // reflect the current cursor.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Taps a row of the accounts list, then an entry of its action list. Meanwhile the list lays
     * out again (as after a scroll or a refresh), which leaves its cursor on the first row shown.
     */
    private void action(int row, int action) {
        // Between the row tap and the action tap, requestLayout repositions the list's cursor, so
        // the tests can check that the action still applies to the tapped row. From the tests'
        // assertions, the action indexes are 0 edit, 1 delete, 2 details, 3 reset and 4 icon.
        shadowOf(list()).performItemClick(row);
        idle();
        main.findViewById(R.id.listAccounts).requestLayout();
        idle();
        ListView actions = dialog().findViewById(R.id.listView);
        actions.performItemClick(null, action, action);
        idle();
    }

    private String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private void setText(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    private int count(String table, String where) {
        // An empty where matches every row; try-with-resources closes the cursor even when an
        // assertion reads its count.
        try (Cursor cursor = db.getCursorWhere(table, "*", where, "")) {
            return cursor.getCount();
        }
    }

    private String value(String table, String column, String where) {
        try (Cursor cursor = db.getCursorWhere(table, column, where, "")) {
            // Returns null when no row matches; number then fails with a NullPointerException from
            // parseDouble.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private double number(String table, String column, String where) {
        return Double.parseDouble(value(table, column, where));
    }

    private void movement(String account, String amount, String sign) {
        // Movement in category Food with a fixed date and time, so it doesn't depend on the day
        // the test runs.
        db.writeMovement(0, account, "Food", amount, sign, "", "01/02/2024", "10:00", "", "", true, false);
    }

    @Test
    public void freeUserGetsTheLicenceDialog() throws Exception {
        db = seed(false);
        open();
        // Without a licence, the add button shows the licence dialog, which contains textBenefits,
        // instead of the account editor.
        ActivityMain.actionButtonAdd.performClick();
        assertNotNull(dialog().findViewById(R.id.textBenefits));
        // Clearing the shown dialogs makes the next check see only a dialog opened by the row tap.
        ShadowDialog.reset();
        shadowOf(list()).performItemClick(0);
        idle();
        assertNotNull(dialog().findViewById(R.id.textBenefits));
        // The test writes no account, yet one row exists after opening; no second row was added
        // through either path.
        assertEquals(1, count("table_accounts", ""));
    }

    @Test
    public void addAccount() throws Exception {
        db = seed(true);
        open();
        ActivityMain.actionButtonAdd.performClick();
        Dialog edit = dialog();
        setText(R.id.editAccountName, "Card");
        edit.findViewById(R.id.imageAccount).performClick();
        pickIcon("bank");
        edit.findViewById(R.id.spinnerType).performClick();
        // Choosing the expense type is what gives the account the "-" sign checked below.
        pick(main.getString(R.string.expense));
        ((EditText) edit.findViewById(R.id.editInitialBalance)).setText("200");
        ((EditText) edit.findViewById(R.id.editLimitNegative)).setText("500");
        edit.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> !edit.isShowing());
        waitList();
        assertEquals("-", value("table_accounts", "sign", "account='Card'"));
        assertEquals("bank", value("table_accounts", "icon", "account='Card'"));
        assertEquals(200, number("table_accounts", "initial_balance", "account='Card'"), 0);
        assertEquals(500, number("table_accounts", "negative_max", "account='Card'"), 0);
        // An initial balance of 200 with sign "-" yields a stored balance of -200.
        assertEquals(-200, number("table_accounts", "balance", "account='Card'"), 0);
        // Two rows: the account that already existed after open, plus Card.
        assertEquals(2, list().getCount());
    }

    @Test
    public void addAccountInAnotherCurrencyAddsCurrenciesAndStoresItsRate() throws Exception {
        db = seed(true);
        open();
        ActivityMain.actionButtonAdd.performClick();
        Dialog edit = dialog();
        setText(R.id.editAccountName, "Euros");
        edit.findViewById(R.id.spinnerCurrency).performClick();
        // Opening the currency picker has already added currencies beyond the seeded ones, BTC
        // among them.
        assertTrue(db.existISOCode("BTC"));
        pick("EUR");
        edit.findViewById(R.id.buttonSave).performClick();
        // Waits until the account is saved in EUR and its rate is no longer the default 1, meaning
        // the fetched rate was stored.
        waitFor(() -> "EUR".equals(value("table_accounts", "iso_code", "account='Euros'"))
                && number("table_accounts", "rate", "account='Euros'") != 1);
        waitList();
        // The stored rate is the inverse of 0.92: 1 / 0.92 ≈ 1.0870, checked within 1e-4.
        assertEquals(1 / 0.92, number("table_accounts", "rate", "account='Euros'"), 1e-4);
        assertEquals(2, list().getCount());
    }

    @Test
    public void editReadsTheTappedRowAndRenameCarriesOver() throws Exception {
        db = seed(true);
        account(db, "Atm", "USD");
        account(db, "Bank", "USD");
        account(db, "Cash", "USD");
        movement("Bank", "10", "-");
        movement("Cash", "20", "-");
        db.writeCategory(0, "Bank", "Food", "food", "-", false);
        open();
        // Rows are Atm, Bank, Cash, so row 1 is Bank, as the next assertion confirms.
        action(1, 0);
        Dialog edit = dialog();
        assertEquals("Bank", text(R.id.editAccountName));
        setText(R.id.editAccountName, "Savings");
        edit.findViewById(R.id.spinnerCurrency).performClick();
        pick("EUR");
        edit.findViewById(R.id.buttonSave).performClick();
        // Rename and currency change must reach Bank's movement and category under the new name,
        // while Cash's movement keeps USD.
        waitFor(() -> "EUR".equals(value("table_movements", "iso_code", "account='Savings'")));
        assertEquals(0, count("table_accounts", "account='Bank'"));
        assertEquals("EUR", value("table_movements", "iso_code", "account='Savings'"));
        assertEquals(1, count("table_categories", "account='Savings'"));
        assertEquals("USD", value("table_movements", "iso_code", "account='Cash'"));
    }

    @Test
    public void deleteAccountWithItsData() throws Exception {
        db = seed(true);
        account(db, "Bank", "USD");
        account(db, "Cash", "USD");
        movement("Bank", "10", "-");
        db.writeCategory(0, "Bank", "Food", "food", "-", false);
        open();
        // Rows are Bank and Cash, so this opens delete on Bank.
        action(0, 1);
        // The message counts the account's movements, here 1.
        assertEquals(main.getString(R.string.database_table_1) + " 1", text(R.id.textMessage2));
        // The test ticks checkDelete before OK and then expects the account's movements and
        // categories removed along with it.
        dialog().findViewById(R.id.checkDelete).performClick();
        dialog().findViewById(R.id.buttonOk).performClick();
        waitFor(() -> list().getCount() == 1);
        assertEquals(0, count("table_accounts", "account='Bank'"));
        assertEquals(0, count("table_movements", "account='Bank'"));
        assertEquals(0, count("table_categories", "account='Bank'"));
    }

    @Test
    public void resetRemovesOnlyThatAccountsMovements() throws Exception {
        db = seed(true);
        account(db, "Atm", "USD");
        account(db, "Bank", "USD");
        account(db, "Cash", "USD");
        movement("Bank", "10", "-");
        movement("Cash", "20", "-");
        open();
        // Action 3 on Bank clears its movements only; the account row itself remains.
        action(1, 3);
        dialog().findViewById(R.id.buttonOk).performClick();
        waitList();
        assertEquals(0, count("table_movements", "account='Bank'"));
        assertEquals(1, count("table_movements", "account='Cash'"));
        assertEquals(1, count("table_accounts", "account='Bank'"));
    }

    @Test
    public void detailsShowTheTappedAccount() throws Exception {
        db = seed(true);
        account(db, "Atm", "USD");
        account(db, "Bank", "USD");
        account(db, "Cash", "USD");
        // Dated with the current date from Functions rather than movement()'s fixed date; the
        // details dialog is expected to show the 70 as income, period balance and current balance.
        db.writeMovement(0, "Bank", "Salary", "70", "+", "", new Functions(RuntimeEnvironment.getApplication()).getDate(), "10:00", "", "", true, false);
        open();
        action(1, 2);
        Currency currency = new Currency(main);
        assertEquals("Bank", text(R.id.titleDialog));
        assertEquals(currency.format(70), text(R.id.textIncome01));
        assertEquals(currency.format(70), text(R.id.textBalance04));
        assertEquals(currency.format(70), text(R.id.textCurrentBalance));
        // With no available-balance figure expected, that section is hidden.
        assertEquals(View.GONE, dialog().findViewById(R.id.layoutAvailableBalance).getVisibility());
    }

    @Test
    public void changeIconFromTheGallery() throws Exception {
        db = seed(true);
        account(db, "Bank", "USD");
        account(db, "Cash", "USD");
        open();
        // Only Bank's icon should change; Cash keeps "cash".
        action(0, 4);
        pickIcon("savings");
        assertEquals("savings", value("table_accounts", "icon", "account='Bank'"));
        assertEquals("cash", value("table_accounts", "icon", "account='Cash'"));
    }

    /** Taps an entry of the toolbar menu: 0 transfer, 1 update rates. */
    private void menu(int item) {
        // The toolbar button opens a PopupWindow whose content view is a ListView of menu entries.
        ActivityMain.actionButtonMenu.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, item, item);
        idle();
    }

    /**
     * A null source or target leaves that spinner at its default. After saving, the latest dialog
     * may be a message or a converter rather than the returned one.
     */
    private Dialog transfer(String amount, String source, String target) {
        menu(0);
        Dialog transfer = dialog();
        setText(R.id.editAmount, amount);
        if (source != null) {
            transfer.findViewById(R.id.spinnerSource).performClick();
            pick(source);
        }
        if (target != null) {
            transfer.findViewById(R.id.spinnerTarget).performClick();
            pick(target);
        }
        transfer.findViewById(R.id.buttonSave).performClick();
        idle();
        return transfer;
    }

    @Test
    public void transferBetweenAccounts() throws Exception {
        db = seed(true);
        account(db, "Bank", "USD");
        account(db, "Cash", "USD");
        open();
        transfer("50", "Cash", "Bank");
        waitList();
        // A transfer writes two movements flagged transfer=1 with opposite signs, and names the
        // category after the transfer string.
        assertEquals("-", value("table_movements", "sign", "account='Cash' AND amount=50 AND transfer=1"));
        assertEquals("+", value("table_movements", "sign", "account='Bank' AND amount=50 AND transfer=1"));
        assertEquals(main.getString(R.string.transfer), value("table_movements", "category", "account='Bank'"));
    }

    @Test
    public void transferToAnotherCurrencyConvertsWithTheWebRate() throws Exception {
        db = seed(true);
        account(db, "Cash", "USD");
        account(db, "Euros", "EUR");
        open();
        // USD to EUR opens a converter whose target amount is filled from a fetched rate: 50 ×
        // 0.92 = 46.
        transfer("50", "Cash", "Euros");
        EditText target = dialog().findViewById(R.id.editTargetAmount);
        waitFor(() -> !target.getText().toString().isEmpty());
        assertEquals(46, Double.parseDouble(target.getText().toString()), 1e-6);
        dialog().findViewById(R.id.buttonOk).performClick();
        waitList();
        assertEquals(50, number("table_movements", "amount", "account='Cash' AND sign='-'"), 0);
        assertEquals(46, number("table_movements", "amount", "account='Euros' AND sign='+'"), 1e-6);
    }

    @Test
    public void transferChecksRefuseAndOpenNoConverter() throws Exception {
        db = seed(true);
        account(db, "Cash", "USD");
        account(db, "Euros", "EUR");
        open();
        // Euros as source with the target left at default gives attention_17; the same account on
        // both sides gives attention_18; an amount of 0 gives attention_01. None of these writes a
        // movement.
        transfer("50", "Euros", null);
        assertEquals(main.getString(R.string.message_attention_17), text(R.id.textLine1));
        transfer("50", "Cash", "Cash");
        assertEquals(main.getString(R.string.message_attention_18), text(R.id.textLine1));
        transfer("0", "Cash", "Euros");
        assertEquals(main.getString(R.string.message_attention_01), text(R.id.textLine1));
        assertEquals(0, count("table_movements", ""));
    }

    @Test
    public void updateRatesOfForeignAccounts() throws Exception {
        db = seed(true);
        account(db, "Cash", "USD");
        open();
        // With only USD accounts, updating rates shows no progress dialog, so the latest dialog is
        // not showing.
        menu(1);
        assertFalse(dialog().isShowing());
        account(db, "Pounds", "GBP");
        menu(1);
        Dialog progress = dialog();
        waitFor(() -> !progress.isShowing());
        // GBP gets 1 / 0.79 ≈ 1.2658, while the base-currency account keeps rate 1.
        assertEquals(1 / 0.79, number("table_accounts", "rate", "account='Pounds'"), 1e-4);
        assertEquals(1, number("table_accounts", "rate", "account='Cash'"), 0);
    }

    @Test
    public void failedRateKeepsTheStoredRateAndConvertsNothing() throws Exception {
        db = seed(true);
        account(db, "Cash", "USD");
        // Francs is stored in CHF with rate 1.1; the assertions below expect the update to leave
        // that rate as it is.
        db.writeAccount(0, "Francs", "", 0, "+", "CHF", 1.1, "cash", 0, 0, 0, 1000, 1000, true, true, false);
        open();
        menu(1);
        Dialog progress = dialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(1.1, number("table_accounts", "rate", "account='Francs'"), 0);
        transfer("50", "Cash", "Francs");
        View loading = dialog().findViewById(R.id.imageLoading);
        // The loading image loses its animation once the rate lookup ends.
        waitFor(() -> loading.getAnimation() == null);
        EditText target = dialog().findViewById(R.id.editTargetAmount);
        View ok = dialog().findViewById(R.id.buttonOk);
        // With no converted amount filled in, OK follows the target field: enabled with text,
        // disabled when empty.
        target.setText("40");
        assertTrue(ok.isEnabled());
        target.setText("");
        assertFalse(ok.isEnabled());
    }
}

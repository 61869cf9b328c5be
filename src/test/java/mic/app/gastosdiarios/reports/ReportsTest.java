/*
 * Tests the budget, report-by-date, report-by-category and trends screens by tapping rows of
 * ActivityMain's drawer list after writing movements straight into the database. setUp builds
 * ActivityMain for each test and keeps its controller, preferences and a Database. open swaps the
 * screen shown in frameContainer, and settle waits until its build ends, so the checks read list
 * adapters, text views and dialogs only after loading. Several tests use overlap to fire a second
 * refresh before the first is shown and check that only the newest result remains. The graph tests
 * read GraphView's private labels and series fields by reflection.
 */
package mic.app.gastosdiarios.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityGraph;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelReportCategory;
import mic.app.gastosdiarios.models.ModelReportDouble;
import mic.app.gastosdiarios.models.ModelReportSimple;
import mic.app.gastosdiarios.models.ModelSimpleText;

/**
 * Budgets, reports by date and by category, their graph and export, and the trends, on movements
 * the tests add, through the drawer of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Positions in the drawer list of the rows that open each screen.
     */
    private static final int BUDGETS = 5, BY_DATE = 7, BY_CATEGORY = 8, TRENDS = 9;
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;
    private Database database;
    private SharedPreferences preferences;
    /**
     * Root view of the fragment shown in frameContainer, set by open. It is null until the first
     * open, and settle treats that as nothing loading.
     */
    private View screen;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        // screen is still null here, so settle only runs its minimum rounds.
        settle();
        preferences = main.getSharedPreferences("store_values", Context.MODE_PRIVATE);
        database = new Database(main);
    }

    private void add(String category, String amount, String sign, String date) {
        // Writes one movement on the account named Cash at 10:00. Dates are dd/MM/yyyy.
        database.writeMovement(0, "Cash", category, amount, sign, "", date, "10:00", "", "", true, false);
    }

    private void addMovements() {
        // Gives March 2024 an income of 100 and an expense of 30, May 2024 an expense of 20, and
        // May 2023 an expense of 7 that 2024 reports must leave out.
        add("Salary", "100", "+", "10/03/2024");
        add("Food", "30", "-", "10/03/2024");
        add("Home", "20", "-", "05/05/2024");
        add("Home", "7", "-", "05/05/2023");
    }

    private void settle() {
        // Polls for up to 200 rounds. Each round advances the main looper by 50 ms and sleeps 5 ms
        // so background work can post back. It returns once more than 5 rounds have run and
        // layoutProgress is missing or hidden. The first rounds always run because a refresh may
        // not have shown its progress view yet. After 200 rounds it returns without failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View progress = screen == null ? null : screen.findViewById(R.id.layoutProgress);
            if (i > 4 && (progress == null || progress.getVisibility() != View.VISIBLE)) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void open(int drawerRow) {
        // Taps the drawer row, runs the fragment transaction it posts, then reads the new
        // fragment's view and waits for it to load.
        shadowOf((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(drawerRow);
        shadowOf(Looper.getMainLooper()).idle();
        screen = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getView();
        settle();
    }

    /** Taps a view that opens a list dialog, then the row at position. */
    private Object pick(int viewId, int position) {
        screen.findViewById(viewId).performClick();
        return pickInDialog(position);
    }

    private Object pickInDialog(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // The list dialog opened by the tap holds a ListView with the id listView.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        shadowOf(list).populateItems();
        // The item is read before the click, because the click may close or refresh the dialog.
        Object item = list.getItemAtPosition(position);
        shadowOf(list).performItemClick(position);
        settle();
        // ModelSimpleText rows are returned as their text, so callers can compare them with
        // strings such as 2024.
        return item instanceof ModelSimpleText ? ((ModelSimpleText) item).getText() : item;
    }

    private void pickDate(int viewId, int year, int month, int day) {
        screen.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is taken one-based and lowered for the zero-based DatePicker, so 3 means March.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private ListView list(int id) {
        ListView list = screen.findViewById(id);
        shadowOf(list).populateItems();
        return list;
    }

    private boolean licenceDialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The licence dialog is recognised by its textBenefits view, and it must still be showing.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.textBenefits) != null;
    }

    private void license() {
        // Stores the licence flag the screens check, the same way the app's preferences hold it.
        preferences.edit().putBoolean("daily_expenses_license", true).commit();
    }

    /** Picks the first account, or all accounts, in the toolbar's account popup. */
    private void pickAccount(boolean all) {
        ActivityMain.actionButtonAccount.performClick();
        ListView accounts = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        // The last row of the popup list is the all-accounts choice and row 0 is the first
        // account.
        shadowOf(accounts).performItemClick(all ? accounts.getCount() - 1 : 0);
    }

    /** Runs second once the refresh of first is built but not yet shown, then lets both finish. */
    private void overlap(Runnable first, Runnable second) throws InterruptedException {
        first.run();
        // Waits up to 400 × 5 ms, without running the looper, for the first refresh to post its
        // result. second then fires before that result is shown, and settle lets both results
        // land.
        for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(5);
        second.run();
        settle();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) throws Exception {
        // Only fields declared by GraphView itself are found, not inherited ones. setAccessible is
        // needed because they are private.
        Field field = ActivityGraph.GraphView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    private ActivityGraph.GraphView startGraph() {
        // Takes the intent that the graph button's tap started and builds ActivityGraph from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityGraph.class.getName(), intent.getComponent().getClassName());
        ActivityGraph graph = Robolectric.buildActivity(ActivityGraph.class, intent).setup().get();
        // The toolbar title must match report_title_graph as stored before the start.
        assertEquals(preferences.getString("report_title_graph", "?"),
                ((Toolbar) graph.findViewById(R.id.toolbar)).getTitle().toString());
        return (ActivityGraph.GraphView) ((FrameLayout) graph.findViewById(R.id.layoutGraph)).getChildAt(0);
    }

    /** The monthly report of 2024, built from the selected account only. */
    private void openMonthlyReport2024() {
        // Adds a Bank account with a 500 expense in March 2024, which the report must leave out
        // until all accounts are picked.
        database.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 1000, 1000, true, true, false);
        database.writeMovement(0, "Bank", "Food", "500", "-", "", "10/03/2024", "10:00", "", "", true, false);
        open(BY_DATE);
        pick(R.id.spinnerType, 0);
        pick(R.id.spinnerPeriod, 5);
        // The first row of the year picker must be 2024.
        assertEquals("2024", pick(R.id.spinnerRight, 0));
    }

    @Test
    public void reportByDateTotalsMonthsAndDays() {
        addMovements();
        openMonthlyReport2024();
        ListView rows = list(R.id.listReports);
        // Only months of 2024 with movements appear: March with 100 in and 30 out, and May with 20
        // out.
        assertEquals(2, rows.getCount());
        ModelReportDouble march = (ModelReportDouble) rows.getItemAtPosition(0);
        ModelReportDouble may = (ModelReportDouble) rows.getItemAtPosition(1);
        assertEquals("March", march.getTitle());
        assertEquals(100, march.getIncome(), 0.001);
        assertEquals(30, march.getExpense(), 0.001);
        assertEquals("May", may.getTitle());
        assertEquals(20, may.getExpense(), 0.001);
        // Totals are 100 income and 30 + 20 = 50 expense, giving a balance of 50. The 7 from 2023
        // is not counted.
        assertEquals(Arrays.asList("100.00", "50.00", "50.00"),
                Arrays.asList(text(R.id.textIncome), text(R.id.textExpense), text(R.id.textBalance)));

        // The detail of March lists its two movements with the month's balance.
        shadowOf(rows).performItemClick(0);
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals(2, ((ListView) detail.findViewById(R.id.listDetail)).getCount());
        // The month's balance is 100 - 30 = 70.
        assertEquals("70.00", ((TextView) detail.findViewById(R.id.textTotal)).getText().toString());
        detail.findViewById(R.id.buttonClose).performClick();

        // By day: one row per movement of the date picked in the calendar.
        pick(R.id.spinnerPeriod, 0);
        // On 10 March 2024 there are Salary 100 and Food 30, so the balance is 70.
        pickDate(R.id.spinnerRight, 2024, 3, 10);
        rows = list(R.id.listReports);
        assertEquals(2, rows.getCount());
        ModelReportSimple first = (ModelReportSimple) rows.getItemAtPosition(0);
        assertEquals("Salary", first.getConcept());
        assertEquals("+", first.getSign());
        assertEquals(Arrays.asList("100.00", "30.00", "70.00"),
                Arrays.asList(text(R.id.textIncome), text(R.id.textExpense), text(R.id.textBalance)));

        // All accounts: the other account's movement joins the report.
        ActivityMain.actionButtonAccount.performClick();
        ListView accounts = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        shadowOf(accounts).performItemClick(accounts.getCount() - 1);
        settle();
        // Bank's 500 expense on that day adds a third row and makes the expense 30 + 500 = 530.
        assertEquals(3, list(R.id.listReports).getCount());
        assertEquals("530.00", text(R.id.textExpense));
    }

    @Test
    public void reportByDateClosesItsCursorAndRebuildsForTheNewestRequest() throws Exception {
        addMovements();
        openMonthlyReport2024();
        Field field = mic.app.gastosdiarios.fragments.FragmentReportByDate.class.getDeclaredField("cursor");
        field.setAccessible(true);
        Object fragment = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
        // After a build finishes, the fragment's private cursor field holds a cursor that is
        // already closed.
        assertTrue(((Cursor) field.get(fragment)).isClosed());

        // A rebuild asked for while the previous one is still to be shown gives the full report once.
        overlap(() -> pickAccount(true), () -> pickAccount(true));
        // Two rows, income 100 and expense 30 + 20 + 500 = 550: the overlapped rebuilds neither
        // doubled the rows nor lost Bank's movement.
        assertEquals(2, list(R.id.listReports).getCount());
        assertEquals(Arrays.asList("100.00", "550.00"), Arrays.asList(text(R.id.textIncome), text(R.id.textExpense)));
    }

    @Test
    public void graphDrawsTheReportLists() throws Exception {
        addMovements();
        openMonthlyReport2024();
        screen.findViewById(R.id.buttonGraph).performClick();
        // The graph button stores the report type in preferences before starting ActivityGraph.
        assertEquals("reports_by_date", preferences.getString("report_type_graph", ""));
        ActivityGraph.GraphView graph = startGraph();
        assertEquals(Arrays.asList("March", "May"), field(graph, "labels"));
        // One series each for incomes, [100, 0], and expenses, [30, 20], over March and May.
        assertEquals(Arrays.asList(Arrays.asList(100.0, 0.0), Arrays.asList(30.0, 20.0)), field(graph, "series"));

        // An expense report draws one series.
        pick(R.id.spinnerType, 2);
        screen.findViewById(R.id.buttonGraph).performClick();
        // With type row 2 picked, the graph gets only the expense series.
        assertEquals(Arrays.asList(Arrays.asList(30.0, 20.0)), field(startGraph(), "series"));
    }

    @Test
    public void exportWritesTheReportFile() throws Exception {
        addMovements();
        openMonthlyReport2024();
        screen.findViewById(R.id.buttonExport).performClick();
        // Row 1 of the export dialog leads to a share chooser. The file is read from the
        // EXTRA_STREAM URI of the intent that the chooser wraps.
        pickInDialog(1);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        String csv = new String(Files.readAllBytes(new java.io.File(uri.getPath()).toPath()), StandardCharsets.UTF_8);
        // Every field is quoted, lines end in CRLF, amounts have two decimals, and Detail is
        // empty.
        assertEquals("\"No.\",\"Concept\",\"Income\",\"Expense\",\"Detail\"\r\n"
                + "\"1\",\"March\",\"100.00\",\"30.00\",\"\"\r\n"
                + "\"2\",\"May\",\"0.00\",\"20.00\",\"\"\r\n", csv);
    }

    /** The report by category of expenses, over the year 2024. */
    private void openExpensesByCategoryOf2024() {
        open(BY_CATEGORY);
        pick(R.id.spinnerType, 1);
        pick(R.id.spinnerPeriod, 4);
        pick(R.id.spinnerLeft, 2);
        // The left picker is set to row 2 before the year, and the right picker's first row must
        // read 2024.
        assertEquals("2024", pick(R.id.spinnerRight, 0));
    }

    @Test
    public void reportByCategoryGivesSharesOfThePeriod() throws Exception {
        addMovements();
        add("Home", "60", "-", "15/03/2024");
        add("Food", "10", "-", "20/03/2024");
        openExpensesByCategoryOf2024();

        ListView rows = list(R.id.listReports);
        assertEquals(2, rows.getCount());
        // Home 60 from one movement and Food 30 + 10 from two give 100 in the period, so the
        // shares are 60 % and 40 %. May's Home 20 is not counted, and the count of movements is
        // shown in parentheses.
        String[][] expected = {{"Home (1)", "60.00", "60 %"}, {"Food (2)", "40.00", "40 %"}};
        for (int i = 0; i < 2; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.textRow)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.textAmount)).getText().toString());
            assertEquals(expected[i][2], ((TextView) row.findViewById(R.id.textInfo)).getText().toString());
        }
        assertEquals("100.00", text(R.id.textBalance));

        shadowOf(rows).performItemClick(1);
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals(2, ((ListView) detail.findViewById(R.id.listDetail)).getCount());
        // Food's detail lists its two movements, totalling 40.
        assertEquals("40.00", ((TextView) detail.findViewById(R.id.textTotal)).getText().toString());
        detail.findViewById(R.id.buttonClose).performClick();

        screen.findViewById(R.id.buttonGraph).performClick();
        ActivityGraph.GraphView graph = startGraph();
        assertEquals(Arrays.asList("Home", "Food"), field(graph, "labels"));
        // The category graph has one series, in the same order as the list.
        assertEquals(Arrays.asList(Arrays.asList(60.0, 40.0)), field(graph, "series"));

        // A day of another year than the one browsed: its share is of that day's total.
        pick(R.id.spinnerPeriod, 0);
        // On 5 May 2023 there is only Home 7, so its amount and the total are both 7.
        pickDate(R.id.spinnerRight, 2023, 5, 5);
        ModelReportCategory day = (ModelReportCategory) list(R.id.listReports).getItemAtPosition(0);
        assertEquals(7, day.getAmount(), 0.001);
        assertEquals(7, day.getTotal(), 0.001);
    }

    @Test
    public void reportByCategoryFollowsTheNewestAccountChoice() throws Exception {
        // An EUR account whose expense of 10 only enters the report when all accounts are picked.
        database.writeAccount(0, "Euro", "", 0, "+", "EUR", 2, "cash", 0, 0, 0, 1000, 1000, true, true, false);
        database.writeMovement(0, "Euro", "Food", "10", "-", "", "10/03/2024", "10:00", "", "", true, false);
        add("Food", "30", "-", "10/03/2024");
        add("Home", "20", "-", "10/03/2024");
        openExpensesByCategoryOf2024();
        // For the Cash account alone, Food 30 + Home 20 = 50.
        assertEquals("50.00", text(R.id.textBalance));

        // All accounts, chosen while the one-account report is still to be shown: the other
        // account's amount joins, converted at its rate.
        overlap(() -> pickAccount(false), () -> pickAccount(true));
        // The Euro expense of 10 adds 20, in line with the 2 passed when that account was written,
        // giving 50 + 20 = 70.
        assertEquals("70.00", text(R.id.textBalance));

        // Each detail saves the sum filter of its own category only.
        for (int row = 0; row < 2; row++) {
            // Each row is tapped and its detail closed in turn. The last row tapped is Home, so
            // sum_where must end with Home's condition and keep nothing of Food.
            shadowOf(list(R.id.listReports)).performItemClick(row);
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose).performClick();
        }
        assertTrue(preferences.getString("sum_where", "").endsWith("category='Home'"));
        assertTrue(!preferences.getString("sum_where", "").contains("Food"));
    }

    @Test
    public void budgetComparesItsSpendingInThePickedMonth() throws Exception {
        // Dates use the current year, read from the device calendar.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        add("Food", "30", "-", "10/03/" + year);
        add("Home", "20", "-", "05/05/" + year);
        add("Salary", "100", "+", "10/03/" + year);
        open(BUDGETS);
        screen.findViewById(R.id.textMonth).performClick();
        // Month row 2 shows 30 spent, the Food expense of March. The Salary income is not counted.
        pickInDialog(2);
        assertEquals("30.00", text(R.id.textTotal));
        assertEquals("1,000.00", text(R.id.textBudget));
        View row = list(R.id.listBudgets).getChildAt(0);
        assertEquals("30.00", ((TextView) row.findViewById(R.id.textAmount)).getText().toString());

        // The month picked stays when the screen is opened again.
        open(BUDGETS);
        // Reopening the screen keeps March.
        assertEquals("March, " + year, text(R.id.textMonth));
        assertEquals("30.00", text(R.id.textTotal));

        // Two taps of buttonRight move from March to May, whose expense is 20.
        screen.findViewById(R.id.buttonRight).performClick();
        settle();
        screen.findViewById(R.id.buttonRight).performClick();
        settle();
        assertEquals("May, " + year, text(R.id.textMonth));
        assertEquals("20.00", text(R.id.textTotal));

        // A tap while the previous month is still to be shown: the newest month is read.
        View left = screen.findViewById(R.id.buttonLeft);
        // Two taps of buttonLeft, the second made while the first month is still to be shown, go
        // from May back to March.
        overlap(left::performClick, left::performClick);
        assertEquals("March, " + year, text(R.id.textMonth));
        assertEquals("30.00", text(R.id.textTotal));
    }

    @Test
    public void editingABudgetShowsTheTappedOne() {
        license();
        // Takes the first expense category of Cash and gives it a budget of 50.
        String category = database.getListRowCategories("", "-", "Cash", false).get(0).getCategory();
        database.writeBudget(0, "Cash", category, 3, 0, 50, "", "", false);
        open(BUDGETS);
        ListView rows = list(R.id.listBudgets);
        // The budget value of list row 1 is read from the adapter's cursor before that row is
        // tapped.
        String budget = database.getString((Cursor) rows.getItemAtPosition(1), "budget");
        shadowOf(rows).performItemClick(1);
        // The app is left and taken up again while the action popup is open: the list refreshes.
        controller.pause().resume();
        settle();
        // Action row 0 opens the edit dialog, which must still show the tapped budget's value
        // after the resume refreshed the list.
        pickInDialog(0);
        assertEquals(budget, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editAmount)).getText().toString());
    }

    @Test
    public void addingAndEditingBudgetsNeedTheLicence() {
        String category = database.getListRowCategories("", "-", "Cash", false).get(0).getCategory();
        // Today's date, so the expense of 30 falls in the month the budget screen shows first.
        add(category, "30", "-", new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date()));
        open(BUDGETS);
        ActivityMain.actionButtonAdd.performClick();
        // Without the licence, both the toolbar add button and a tap on a budget row open the
        // licence dialog.
        assertTrue(licenceDialogShown());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(list(R.id.listBudgets)).performItemClick(0);
        assertTrue(licenceDialogShown());
        ShadowDialog.getLatestDialog().dismiss();

        license();
        ActivityMain.actionButtonAdd.performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editAmount)).setText("50");
        edit.findViewById(R.id.spinnerCategory).performClick();
        assertEquals(category, ((ModelCategories) pickInDialog(0)).getCategory());
        edit.findViewById(R.id.buttonSave).performClick();
        settle();
        // The new budget holds 50 and an amount equal to the 30 spent this month in that category.
        assertEquals(50, budgetOf(category, "budget"), 0.001);
        assertEquals(30, budgetOf(category, "amount"), 0.001);

        ListView rows = list(R.id.listBudgets);
        int position = 0;
        while (!category.equals(database.getString((Cursor) rows.getItemAtPosition(position), "category"))) position++;
        shadowOf(rows).performItemClick(position);
        pickInDialog(0);
        edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editAmount)).setText("80");
        edit.findViewById(R.id.buttonSave).performClick();
        settle();
        assertEquals(80, budgetOf(category, "budget"), 0.001);
        // Editing to 80 changes the budget, and table_budgets is expected to hold two rows.
        assertEquals(2, database.getCount("table_budgets", "rows"));

        // Its details list the month's expenses of that category.
        shadowOf(list(R.id.listBudgets)).performItemClick(position);
        // Action row 2 opens the details, which list the one expense of 30.
        pickInDialog(2);
        assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listDetail)).getCount());
    }

    private double budgetOf(String category, String column) {
        // try-with-resources closes the cursor, and a missing budget row fails the assertTrue.
        try (Cursor cursor = database.getCursorWhere("table_budgets", "*", "category='" + category + "'", "")) {
            assertTrue(cursor.moveToFirst());
            return database.getDouble(cursor, column);
        }
    }

    @Test
    public void trendsShowIncomeAndExpenseByMonthOfAYear() throws Exception {
        addMovements();
        open(TRENDS);
        // Without the licence, opening trends shows the licence dialog.
        assertTrue(licenceDialogShown());

        license();
        open(TRENDS);
        // The first row of the year picker must be 2024.
        assertEquals("2024", pick(R.id.spinnerYear, 0));
        ActivityGraph.GraphView graph = (ActivityGraph.GraphView) ((FrameLayout) screen.findViewById(R.id.layoutGraph)).getChildAt(0);
        // There are twelve month labels. Series 0 holds incomes, with 100 in March, and series 1
        // holds expenses, with 30 in March and 20 in May. January to May are checked.
        assertEquals(12, ((List<?>) field(graph, "labels")).size());
        List<List<Double>> series = field(graph, "series");
        assertEquals(Arrays.asList(0.0, 0.0, 100.0, 0.0, 0.0), series.get(0).subList(0, 5));
        assertEquals(Arrays.asList(0.0, 0.0, 30.0, 0.0, 20.0), series.get(1).subList(0, 5));
    }
}

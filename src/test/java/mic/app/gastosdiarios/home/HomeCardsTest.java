/*
 * Drives the home screen of ActivityMain under Robolectric and checks the figures its cards show
 * for movements written straight into Database. Each test writes movements with add and reopens
 * home with openHome so the cards reload. It may then store a period date and pick a period from
 * the date popup, and reads text out of a card found by its view type. Every UI step is followed
 * by idle, which advances the paused main looper so posted and delayed work finishes before the
 * asserts. cards lays the RecyclerView out first, so each card has a view holder to read.
 */
package mic.app.gastosdiarios.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterCardViews;
import mic.app.gastosdiarios.adapters.recyclerview.ItemTouchCallback;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentReportByDate;
import mic.app.gastosdiarios.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class HomeCardsTest {

    /**
     * View-type ids of the cards as the adapter reports them; the default order asserted below is
     * 0 1 2 3 4 5 99, so card(0) is reached by number.
     */
    private static final int BALANCE = 1, REMAINING = 2, LAST_TEN = 3, SUMMARY = 4, PIE = 5;
    private ActivityMain main;
    private Database db;
    private SharedPreferences prefs;
    /**
     * Minute for the next movement's time; add bumps it after each use, so successive movements
     * get 10:10 am, 10:11 am and so on and never share a time.
     */
    private int minute = 10;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, and idle then lets the work
        // it posted run before the database and preferences are opened.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        db = new Database(main);
        prefs = new Functions(main).getSharedPreferences();
    }

    private void idle() {
        // Robolectric keeps the main looper paused, so nothing posted runs until this; idleFor
        // also moves the clock 1.5 s forward, which runs delayed posts falling due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private void add(String account, String category, String amount, String sign, String date) {
        db.writeMovement(0, account, category, amount, sign, "", date, "10:" + minute++ + " am", "", "", true, false);
    }

    /** Opens home again (as the drawer does), so its cards read the movements added. */
    private void openHome() {
        main.changeFragment(1);
        idle();
    }

    /** Puts the home on a stored period date, as the swipes leave it, and picks the period (0 day .. 4 year). */
    private void period(String date, int week, int position) {
        Functions f = new Functions(main);
        // commit() writes synchronously, so the date click below already sees these values;
        // biweek, month number and year are all derived from the same date by Functions, and week
        // is the only value the caller picks.
        prefs.edit().putString("views_date", date).putInt("views_week", week).putInt("views_biweek", f.getBiweekInteger(date))
                .putInt("views_month_number", f.getMonthInteger(date)).putInt("views_year", f.getYearInteger(date)).commit();
        // The date action button opens a popup list of periods, and the item clicked at the given
        // position selects one.
        ActivityMain.actionButtonDate.performClick();
        shadowOf(popup()).performItemClick(position);
        idle();
    }

    private ListView popup() {
        // The most recent popup window the application shadow recorded; its content view is the
        // ListView of the popup just opened.
        return (ListView) shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private RecyclerView cards() {
        RecyclerView rv = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getView().findViewById(R.id.recyclerView);
        // Without an exact measure and layout the RecyclerView creates no children, and
        // findViewHolderForAdapterPosition returns null for positions not laid out; the 6000 px
        // height gives room to lay out the whole list.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 6000);
        return rv;
    }

    private View card(int idCard) {
        RecyclerView rv = cards();
        // Returns the view of the first position whose view type equals idCard, and fails the test
        // with an AssertionError when no card has that type.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            if (rv.getAdapter().getItemViewType(i) == idCard) return rv.findViewHolderForAdapterPosition(i).itemView;
        }
        throw new AssertionError("no card " + idCard);
    }

    private String text(int idCard, int viewId) {
        return ((TextView) card(idCard).findViewById(viewId)).getText().toString();
    }

    private void swipe(int direction) {
        RecyclerView rv = cards();
        // Calls the swipe callback directly on the holder at adapter position 1 instead of
        // simulating a touch gesture; in the default order that is the BALANCE card, and START or
        // END is passed as the direction.
        new ItemTouchCallback((AdapterCardViews) rv.getAdapter()).onSwiped(rv.findViewHolderForAdapterPosition(1), direction);
        idle();
    }

    @Test
    public void cardsShowTheTotalsOfTheAddedMovements() {
        String today = new Functions(main).getDate();
        add("Cash", "Salary", "1000", "+", today);
        add("Cash", "Food", "250", "-", today);
        add("Cash", "Home", "50", "-", today);
        openHome();

        RecyclerView.Adapter<?> adapter = cards().getAdapter();
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) order.append(adapter.getItemViewType(i)).append(' ');
        // Expected figures: income 1000, expenses 250 + 50 = 300, balance 1000 - 300 = 700; the
        // first category in LAST_TEN is Home, the last movement added, and SUMMARY's first line is
        // Food with 250.
        assertEquals("0 1 2 3 4 5 99 ", order.toString());
        assertEquals("1,000.00", text(BALANCE, R.id.textIncome));
        assertEquals("300.00", text(BALANCE, R.id.textExpense));
        assertEquals("700.00", text(BALANCE, R.id.textBalance));
        assertEquals("700.00", text(REMAINING, R.id.textBalance));
        assertEquals("Home", text(LAST_TEN, R.id.textCategory));
        assertEquals("250.00", text(SUMMARY, R.id.textAmount));
        assertEquals("Food", text(SUMMARY, R.id.textDescription));
        assertEquals(View.VISIBLE, card(PIE).findViewById(R.id.chartView).getVisibility());
        assertEquals(View.GONE, card(0).findViewById(R.id.textMessage).getVisibility());
    }

    @Test
    public void periodSumsAndCarryOver() {
        // Cash starts at 200, so the carry-over of a period is 200 plus income minus expense dated
        // before the period starts.
        db.update("table_accounts", "initial_balance", "200", "account='Cash'");
        add("Cash", "Salary", "500", "+", "15/12/2022");
        add("Cash", "Salary", "1000", "+", "10/02/2023");
        add("Cash", "Food", "20", "-", "05/03/2023");
        add("Cash", "Food", "250", "-", "08/03/2023");
        add("Cash", "Home", "5", "-", "20/03/2023");
        openHome();

        // Week 10 around 08/03/2023 holds the expenses 20 and 250, giving 270; the carry-over is
        // 200 + 500 + 1000 = 1,700 since nothing was spent before 05/03.
        period("08/03/2023", 10, 1);
        assertEquals("270.00", text(BALANCE, R.id.textExpense));
        assertEquals("1,700.00", text(REMAINING, R.id.textRemaining));

        // March 2023 adds the 5 spent on 20/03 to give 275, with the same carry-over, and a
        // balance of 1,700 - 275 = 1,425.
        period("08/03/2023", 10, 3);
        assertEquals("275.00", text(BALANCE, R.id.textExpense));
        assertEquals("1,700.00", text(REMAINING, R.id.textRemaining));
        assertEquals("1,425.00", text(REMAINING, R.id.textBalance));

        // The day 08/03/2023 starts after the 20 spent on 05/03, so its carry-over is 1,700 - 20 =
        // 1,680.
        period("08/03/2023", 10, 0);
        assertEquals("1,680.00", text(REMAINING, R.id.textRemaining));

        // The year 2023 counts only the 1,000 of 10/02 as income, while the 500 of 15/12/2022 goes
        // into the carry-over: 200 + 500 = 700.
        period("08/03/2023", 10, 4);
        assertEquals("1,000.00", text(BALANCE, R.id.textIncome));
        assertEquals("700.00", text(REMAINING, R.id.textRemaining));
    }

    @Test
    public void accountSelectionLimitsTheSums() {
        db.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, false);
        add("Cash", "Food", "250", "-", "08/03/2023");
        add("Bank", "Food", "70", "-", "09/03/2023");
        openHome();
        period("08/03/2023", 10, 3);
        // With the account selection left as setup leaves it, only Cash's 250 is summed for March.
        assertEquals("250.00", text(BALANCE, R.id.textExpense));

        main.findViewById(R.id.cardCurrentAccount).performClick();
        // The first item of the account popup selects Bank alone, leaving its 70.
        shadowOf(popup()).performItemClick(0);
        idle();
        assertEquals("Bank", ((TextView) main.findViewById(R.id.textCurrentAccount)).getText().toString());
        assertEquals("70.00", text(BALANCE, R.id.textExpense));

        main.findViewById(R.id.cardCurrentAccount).performClick();
        ListView list = popup();
        // The last item sums every account: 250 + 70 = 320.
        shadowOf(list).performItemClick(list.getCount() - 1);
        idle();
        assertEquals("320.00", text(BALANCE, R.id.textExpense));

        // Several accounts: with none left selected, OK warns and keeps the list open.
        main.findViewById(R.id.cardCurrentAccount).performClick();
        list = popup();
        // The second to last item opens a dialog where several accounts can be ticked.
        shadowOf(list).performItemClick(list.getCount() - 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView accounts = dialog.findViewById(R.id.listView);
        // populateItems creates the dialog list's rows so performItemClick has views to click.
        shadowOf(accounts).populateItems();
        shadowOf(accounts).performItemClick(0);
        shadowOf(accounts).performItemClick(1);
        dialog.findViewById(R.id.buttonOk).performClick();
        // The account dialog stays open, while the latest dialog, a warning, carries
        // message_attention_37.
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.message_attention_37),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLine1)).getText().toString());
        // Ticking row 1 again leaves one account; OK then stores account_selection 1 and the sums
        // fall back to Cash's 250.
        shadowOf(accounts).performItemClick(1);
        dialog.findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals(1, prefs.getInt("account_selection", 0));
        assertEquals("250.00", text(BALANCE, R.id.textExpense));
    }

    @Test
    public void swipeCrossesTheYearEnd() {
        add("Cash", "Food", "9", "-", "31/12/2023");
        add("Cash", "Food", "7", "-", "02/01/2024");
        openHome();

        // Month view on January 2024: an END swipe goes back to December 2023 with its 9 of
        // expense, and START returns to January's 7.
        period("02/01/2024", 1, 3);
        swipe(ItemTouchHelper.END);
        assertEquals("December, 2023", text(BALANCE, R.id.textSubTitle));
        assertEquals("9.00", text(BALANCE, R.id.textExpense));
        swipe(ItemTouchHelper.START);
        assertEquals("7.00", text(BALANCE, R.id.textExpense));

        // 31/12/2023 is in week 53.
        period("02/01/2024", 1, 1);
        // From week 1 of 2024 an END swipe lands on the week holding 31/12/2023.
        swipe(ItemTouchHelper.END);
        assertEquals("9.00", text(BALANCE, R.id.textExpense));

        // Day view: END steps from 01/01/2024 back one day across the year end, and START steps
        // forward again.
        period("01/01/2024", 1, 0);
        swipe(ItemTouchHelper.END);
        assertEquals("31/12/2023", text(BALANCE, R.id.textSubTitle));
        assertEquals("9.00", text(BALANCE, R.id.textExpense));
        swipe(ItemTouchHelper.START);
        assertEquals("01/01/2024", text(BALANCE, R.id.textSubTitle));

        // The first day of the first year stays put.
        period("01/01/2023", 1, 0);
        swipe(ItemTouchHelper.END);
        assertEquals("01/01/2023", text(BALANCE, R.id.textSubTitle));

        // A tap opens the report on the period shown.
        card(BALANCE).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof FragmentReportByDate);
        assertEquals("01/01/2023", prefs.getString("report_date_date", ""));
    }

    @Test
    public void swipesKeepOneChartPerCard() {
        add("Cash", "Food", "9", "-", new Functions(main).getDate());
        openHome();
        // One swipe each way rebinds the cards; each FrameLayout that holds a chart must then
        // still have exactly one child, so rebinding does not stack charts.
        swipe(ItemTouchHelper.END);
        swipe(ItemTouchHelper.START);
        assertEquals(1, ((FrameLayout) card(0).findViewById(R.id.frameLayout)).getChildCount());
        assertEquals(1, ((FrameLayout) card(SUMMARY).findViewById(R.id.frameLayout)).getChildCount());
    }
}

/*
 * Fills a RecyclerView with dashboard cards whose order and visibility come from table_cardviews;
 * each card id maps to its own layout and holder and is filled from sums and rows read from
 * table_movements. Shared fields hold the selected filter period (day, week, fortnight, month or
 * year) and its date, week, fortnight, month and year. update() reloads these from
 * SharedPreferences, rebuilds the card list and rebinds every card. A swipe shifts the period by
 * one unit, saves it and calls update(), and a drag reorders cards and writes the new positions
 * back to the database. Card taps store report settings in preferences before asking the hosting
 * activity to switch fragments, and button cards open ActivityAddRecords.
 */
package mic.app.gastosdiarios.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.adapters.recyclerview.ItemTouchHelperAdapter;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.graphics.ChartView;
import mic.app.gastosdiarios.graphics.FlowView;
import mic.app.gastosdiarios.holders.HolderBalance;
import mic.app.gastosdiarios.holders.HolderBalanceRemainings;
import mic.app.gastosdiarios.holders.HolderButtons01;
import mic.app.gastosdiarios.holders.HolderButtons02;
import mic.app.gastosdiarios.holders.HolderButtons03;
import mic.app.gastosdiarios.holders.HolderChartPie;
import mic.app.gastosdiarios.holders.HolderEmpty;
import mic.app.gastosdiarios.holders.HolderFlowRecentDays;
import mic.app.gastosdiarios.holders.HolderLastTenRecords;
import mic.app.gastosdiarios.holders.HolderManager;
import mic.app.gastosdiarios.holders.HolderSummaryByCategory;
import mic.app.gastosdiarios.models.ModelCardview;
import mic.app.gastosdiarios.models.ModelFlow;
import mic.app.gastosdiarios.models.ModelReportCategory;
import mic.app.gastosdiarios.utils.Colors;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterCardViews extends RecyclerView.Adapter<HolderManager> implements ItemTouchHelperAdapter
{
    private static final String TAG = "ADAPTER_CARD_VIEWS";
    /**
     * Set by getListFlow when the last seven days hold no income and no expense;
     * updateFlowRecentDays reads it right after that call to show the sample-data message and to
     * tell FlowView the data are examples.
     */
    private boolean isCardFlowEmpty = false;
    /**
     * Guard against double taps: true for one second after ActivityAddRecords is started, so
     * repeated taps in that window start nothing.
     */
    private boolean isOpeningActivityAddRecords = false;
    /**
     * Same object as context; the constructor casts it, so the caller must pass an Activity or the
     * cast throws ClassCastException.
     */
    private final Activity activity;
    private final boolean isTablet;
    private final Context context;
    /**
     * Light grey at alpha 150 of 255, laid behind the overlay messages on the flow, chart, list
     * and summary cards so the card content still shows through.
     */
    private final int transparentBackground = Color.argb(150, 240, 240, 240);
    private final Database database;
    private final Functions functions;
    /**
     * The hosting activity, cast in the constructor, so that activity must implement
     * OnChangeFragmentListener.
     */
    private final OnChangeFragmentListener commander;
    private final SharedPreferences preferences;

    /**
     * Scratch list rebuilt by createListRowCategory each time the chart or the summary card binds;
     * it only ever holds the result of the latest build.
     */
    private ArrayList<ModelReportCategory> listModelReportCategory;
    /**
     * Cards shown right now, in display order; each item's card id doubles as its view type, and
     * the list ends with the CARD_EMPTY item that update() appends.
     */
    private ArrayList<ModelCardview> mItems;
    /**
     * Recreated at the start of every update(), so currency settings changed elsewhere are picked
     * up on the next refresh.
     */
    private Currency currency;

    /**
     * Selected period state: date is a dd/MM/yyyy string and the numbers are derived from it or
     * stepped by onItemSwiped; every query and title reads these shared fields.
     */
    private String date;
    private int month, year, week;
    /**
     * Year bounds taken from the years in the database; swipes never move year outside
     * minYear..maxYear.
     */
    private int minYear, maxYear;
    /**
     * period holds one of the FILTER_BY_* values; biweek is the fortnight number within the year,
     * 1 to 24.
     */
    private int period, biweek;

    /**
     * Duration in milliseconds of every Swing animation played on the cards.
     */
    private static final int ANIMATION_DELAY = 500;
    /**
     * Codes passed to commander.changeFragment; changeFragment uses them to decide which
     * preference keys to write first.
     */
    private static final int FRAGMENT_MOVEMENT_LIST = 2;
    private static final int FRAGMENT_REPORTS_BY_DATE = 7;
    private static final int FRAGMENT_REPORTS_BY_CATEGORY = 8;

    /**
     * Card ids: the same numbers are read from the id_card column and returned as view types, so
     * onCreateViewHolder and onBindViewHolder switch on them; CARD_EMPTY is added only by
     * update().
     */
    private static final int CARD_FLOW_RECENT_DAYS = 0;
    private static final int CARD_BALANCE = 1;
    private static final int CARD_BALANCE_PREVIOUS = 2;
    private static final int CARD_LAST_TEN_RECORDS = 3;
    private static final int CARD_SUMMARY_BY_CATEGORY = 4;
    private static final int CARD_CHART_PIE = 5;
    private static final int CARD_BUTTONS_ADD_01 = 6;
    private static final int CARD_BUTTONS_ADD_02 = 7;
    private static final int CARD_BUTTONS_ADD_03 = 8;
    private static final int CARD_EMPTY = 99;

    /**
     * Values of the shared period field, read from the "views_period" preference.
     */
    private static final int FILTER_BY_DAY = 0;
    private static final int FILTER_BY_WEEK = 1;
    private static final int FILTER_BY_FORTNIGHT = 2;
    private static final int FILTER_BY_MONTH = 3;
    private static final int FILTER_BY_YEAR = 4;

    /**
     * Values of the "account_selection" preference; getSum only distinguishes
     * SELECTION_ALL_ACCOUNTS from everything else.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    /**
     * ItemTouchHelper's layout-relative swipe flags; in a left-to-right layout START is a swipe
     * toward the left.
     */
    private static final int SWIPE_RIGHT_TO_LEFT = ItemTouchHelper.START;
    private static final int SWIPE_LEFT_TO_RIGHT = ItemTouchHelper.END;

    /**
     * Values stored as "pager_index" before ActivityAddRecords starts.
     */
    private static final int BUTTON_INCOME = 0;
    private static final int BUTTON_EXPENSE = 1;
    private static final int BUTTON_TRANSFER = 2;

    /**
     * context must be an Activity that implements OnChangeFragmentListener, since both casts
     * happen here.
     */
    public AdapterCardViews(Context context, Database database, Functions functions)
    {
        this.activity = (Activity) context;
        this.context = context;
        this.functions = functions;
        this.database = database;
        this.preferences =  functions.getSharedPreferences();
        this.isTablet = functions.isTablet();
        this.commander = (OnChangeFragmentListener) activity;

        // Order matters: resetDates writes today's date into the views_* preferences and update()
        // then reads them back through updateDates, so each new adapter starts at today while the
        // saved period type is kept.
        resetDates();
        update();
    }


    @FunctionalInterface
    public interface OnChangeFragmentListener
    {
        /**
         * Receives one of the FRAGMENT_* codes after the matching preferences have been written.
         */
        void changeFragment(int code);
    }


    /**
     * Writes the preferences the target screen reads, then forwards the code to the hosting
     * activity; codes other than the three handled here write nothing but are still forwarded.
     */
    private void changeFragment(int code)
    {
        SharedPreferences.Editor editor = preferences.edit();
        // Today's date, which shadows the field; only the movement list uses it, so that list
        // always opens on the current month, not the selected period.
        String date = functions.getDate();
        int period = 0;

        switch (code)
        {
            case FRAGMENT_MOVEMENT_LIST:
                editor.putString("list_name_month", functions.getMonthName(date));
                editor.putInt("list_month_number", functions.getMonthInteger(date));
                editor.putInt("list_year_number", functions.getYearInteger(date));
                editor.putString("list_order", "DESC");
                // apply() writes to disk in the background but updates the in-memory preferences
                // at once, so the fragment opened below already sees these values.
                editor.apply();
                break;

            case FRAGMENT_REPORTS_BY_DATE:
                period = 0;

                // Translates this adapter's filter constant into the period code stored for the
                // date report; for example FILTER_BY_MONTH becomes 5, and an unmatched period
                // leaves 0.
                switch (this.period)
                {
                    case FILTER_BY_DAY:
                        period = 0;
                        break;

                    case FILTER_BY_WEEK:
                        period = 3;
                        break;

                    case FILTER_BY_FORTNIGHT:
                        period = 4;
                        break;

                    case FILTER_BY_MONTH:
                        period = 5;
                        break;

                    case FILTER_BY_YEAR:
                        period = 6;
                        break;
                }

                // date, month and year are the selected period's fields.
                editor.putString("report_date_date", this.date);
                // Type 0 is stored for the date report and type 1 for the category report.
                editor.putInt("report_date_type", 0);
                editor.putInt("report_date_period", period);
                editor.putInt("report_date_month_number", month);
                editor.putInt("report_date_year_number", year);
                editor.apply();
                break;

            case FRAGMENT_REPORTS_BY_CATEGORY:
                period = 0;

                // Same translation for the category report, whose codes are one lower for week
                // through year: FILTER_BY_MONTH becomes 4 here and FILTER_BY_DAY stays 0.
                switch (this.period)
                {
                    case FILTER_BY_DAY:
                        period = 0;
                        break;

                    case FILTER_BY_WEEK:
                        period = 2;
                        break;

                    case FILTER_BY_FORTNIGHT:
                        period = 3;
                        break;

                    case FILTER_BY_MONTH:
                        period = 4;
                        break;

                    case FILTER_BY_YEAR:
                        period = 5;
                        break;
                }

                editor.putString("report_category_date", this.date);
                editor.putInt("report_category_type", 1);
                editor.putInt("report_category_period", period);
                // Unlike the date report, the category report also receives the selected week and
                // fortnight numbers.
                editor.putInt("report_category_week_number", week);
                editor.putInt("report_category_biweek_number", biweek);
                editor.putInt("report_category_month_number", month);
                editor.putInt("report_category_year_number", year);
                editor.apply();
                break;
        }

        // Called for every code, including ones that wrote no preferences.
        commander.changeFragment(code);
    }


    /**
     * Groups the selected period's expense rows (from getCursor) by category, summing amounts and
     * counting rows, and stores the result in listModelReportCategory; returns true when the
     * cursor had no rows. Example: rows Food 10, Rent 500, Food 5 give Food 15 with count 2 and
     * Rent 500 with count 1, and sorting yields Rent then Food.
     */
    private boolean createListRowCategory(boolean sorted)
    {
        boolean isEmpty = true;
        listModelReportCategory = new ArrayList<>();

        String category, sign = "-", account;
        // The period's total expense is fetched once and given to every model, so each category
        // can relate its amount to the whole.
        double amount, total = getTotal("-");
        int counter;

        Cursor cursor = getCursor();

        if (cursor.moveToFirst())
        {
            isEmpty = false;

            do
            {
                account = database.getString(cursor, "account");
                category = database.getString(cursor, "category");
                amount = database.getDouble(cursor, "amount");
                // Linear lookup by exact name, so the grouping costs rows times categories
                // comparisons; -1 means the category has not been seen yet.
                int pos = search(category, listModelReportCategory);

                if (pos == -1)
                {
                    // A new category starts with count 1; its account is the one from the first
                    // row met for it.
                    listModelReportCategory.add(new ModelReportCategory(category, sign, account, amount, total, 1, false));
                }
                else
                {
                    ModelReportCategory modelReportCategory = listModelReportCategory.get(pos);

                    counter = modelReportCategory.getCounter() + 1;
                    amount = modelReportCategory.getAmount() + amount;

                    modelReportCategory.setAmount(amount);
                    modelReportCategory.setCounter(counter);

                    listModelReportCategory.set(pos, modelReportCategory);
                }
            }
            while (cursor.moveToNext());
        }

        if (sorted && !listModelReportCategory.isEmpty())
        {
            for (int i = 0; i < listModelReportCategory.size(); i++)
            {
                ModelReportCategory modelReportCategory = listModelReportCategory.get(i);
                String name = modelReportCategory.getCategory();

                modelReportCategory.setCategory(name);
            }

            // Arguments are compared in reverse order, which sorts by amount from largest to
            // smallest.
            Collections.sort(listModelReportCategory, (model01, model02) -> Double.compare(model02.getAmount(), model01.getAmount()));
        }

        cursor.close();
        // true means no expense rows matched, which the callers use to show their empty layouts.
        return isEmpty;
    }


    // convert the biweek of the date to its display name
    private String getBiweek(String date)
    {
        // getBiweekInteger counts fortnights from 1 while the list is indexed from 0, hence the
        // minus one; fortnight 3 reads index 2 from the selected year's list.
        int biweek = functions.getBiweekInteger(date) - 1;
        return functions.getBiweekList(year).get(biweek);
    }


    /**
     * Builds the line under each card title from the selected period; an unmatched period gives an
     * empty string.
     */
    private String getCardSubtitle()
    {
        String text = "";

        switch (period)
        {
            case FILTER_BY_DAY:
                text = functions.getDateToDisplay (date);
                break;

            case FILTER_BY_WEEK:
                // The week label comes from the week and year fields, while fortnight and month
                // labels are derived from the date string.
                text = functions.getWeekPeriod(week, year) + ", " + year;
                break;

            case FILTER_BY_FORTNIGHT:
                text = getBiweek(date) + ", " + year;
                break;

            case FILTER_BY_MONTH:
                text = functions.getMonthName(date) + ", " + year;
                break;

            case FILTER_BY_YEAR:
                text = String.valueOf(functions.getYearInteger(date));
                break;
        }

        return text;
    }


    /**
     * Picks the title string for one of the four period-dependent cards; other card codes, or an
     * unmatched period, return an empty string.
     */
    private String getCardTitle(int code)
    {
        String string = "";

        switch (period)
        {
            case FILTER_BY_DAY:
                switch (code)
                {
                    case CARD_BALANCE:
                        string = context.getString(R.string.card_balance_by_day);
                        break;

                    case CARD_BALANCE_PREVIOUS:
                        string = context.getString(R.string.card_balance_remainings_by_day);
                        break;

                    case CARD_CHART_PIE:
                        string = context.getString(R.string.card_chart_pie_by_day);
                        break;

                    case CARD_SUMMARY_BY_CATEGORY:
                        string = context.getString(R.string.card_summary_by_category_by_day);
                        break;
                }
                break;

            case FILTER_BY_WEEK:
                switch (code)
                {
                    case CARD_BALANCE:
                        string = context.getString(R.string.card_balance_weekly);
                        break;

                    case CARD_BALANCE_PREVIOUS:
                        string = context.getString(R.string.card_balance_remainings_weekly);
                        break;

                    case CARD_CHART_PIE:
                        string = context.getString(R.string.card_chart_pie_weekly);
                        break;

                    case CARD_SUMMARY_BY_CATEGORY:
                        string = context.getString(R.string.card_summary_by_category_weekly);
                        break;
                }
                break;

            case FILTER_BY_FORTNIGHT:
                switch (code)
                {
                    case CARD_BALANCE:
                        string = context.getString(R.string.card_balance_biweekly);
                        break;

                    case CARD_BALANCE_PREVIOUS:
                        string = context.getString(R.string.card_balance_remainings_biweekly);
                        break;

                    case CARD_CHART_PIE:
                        string = context.getString(R.string.card_chart_pie_biweekly);
                        break;

                    case CARD_SUMMARY_BY_CATEGORY:
                        string = context.getString(R.string.card_summary_by_category_biweekly);
                        break;
                }
                break;

            case FILTER_BY_MONTH:
                switch (code)
                {
                    case CARD_BALANCE:
                        string = context.getString(R.string.card_balance_monthly);
                        break;

                    case CARD_BALANCE_PREVIOUS:
                        string = context.getString(R.string.card_balance_remainings_monthly);
                        break;

                    case CARD_CHART_PIE:
                        string = context.getString(R.string.card_chart_pie_monthly);
                        break;

                    case CARD_SUMMARY_BY_CATEGORY:
                        string = context.getString(R.string.card_summary_by_category_monthly);
                        break;
                }
                break;

            case FILTER_BY_YEAR:
                switch (code)
                {
                    case CARD_BALANCE:
                        string = context.getString(R.string.card_balance_yearly);
                        break;

                    case CARD_BALANCE_PREVIOUS:
                        string = context.getString(R.string.card_balance_remainings_yearly);
                        break;

                    case CARD_CHART_PIE:
                        string = context.getString(R.string.card_chart_pie_yearly);
                        break;

                    case CARD_SUMMARY_BY_CATEGORY:
                        string = context.getString(R.string.card_summary_by_category_yearly);
                        break;
                }
                break;
        }

        return string;
    }


    /**
     * Builds the expense query for the selected period: the account filter from the database, a
     * condition for the period, sign='-' and the transfer-summary exclusion. For month 3 of year Y
     * the condition reads "<accounts> AND year='Y' AND month='3' AND sign='-' <transfers>".
     */
    private Cursor getCursor()
    {
        String table = "table_movements";
        String columns = "*";
        String where = database.getSqlAccounts() + " ";

        // Each condition starts with AND because it is appended to the account filter text.
        switch (period)
        {
            case FILTER_BY_DAY:
                where += "AND date='" + date + "'";
                break;

            case FILTER_BY_WEEK:
                where += "AND year='" + year + "' AND week='" + week + "'";
                break;

            case FILTER_BY_FORTNIGHT:
                where += "AND year='" + year + "' AND fortnight='" + biweek + "'";
                break;

            case FILTER_BY_MONTH:
                where += "AND year='" + year + "' AND month='" + month + "'";
                break;

            case FILTER_BY_YEAR:
                where += "AND year='" + year + "'";
                break;

            //no filter
            default:
                break;
        }

        //summaries of transfer must be excluded
        String transfers = functions.getSqlTransfer("transfers_summaries");
        String orderBy = "";

        where += " AND sign='-' " + transfers;
        // The caller owns the returned cursor and must close it.
        return database.getCursorWhere(table, columns, where, orderBy);
    }


    /**
     * Nine circle backgrounds; index i goes behind the count of summary row i, which matches the
     * nine rows updateSummaryByCategory fills one by one.
     */
    private ArrayList<Integer> getListCircles()
    {
        ArrayList<Integer> circles = new ArrayList<>();

        circles.add(R.drawable.circle_shape_01);
        circles.add(R.drawable.circle_shape_02);
        circles.add(R.drawable.circle_shape_03);
        circles.add(R.drawable.circle_shape_04);
        circles.add(R.drawable.circle_shape_05);
        circles.add(R.drawable.circle_shape_06);
        circles.add(R.drawable.circle_shape_07);
        circles.add(R.drawable.circle_shape_08);
        circles.add(R.drawable.circle_shape_09);

        return circles;
    }


    /**
     * Returns seven ModelFlow entries, today first and then each earlier day, with that day's
     * income and expense sums labelled "day-shortMonth". The day counter is stepped back by hand
     * across month and year ends.
     */
    private ArrayList<ModelFlow> getListFlow()
    {
        ArrayList<ModelFlow> listFlow = new ArrayList<>();
        String table = "table_movements";
        String columns = "*";
        String order = "";
        String dateHoy = functions.getDate();
        int dayIteration = functions.getDayInteger(dateHoy);
        int monthIteration = functions.getMonthInteger(dateHoy);
        int yearIteration = functions.getYearInteger(dateHoy);
        int days = 7;
        String details = "";
        String date, condition;
        String className = this.getClass().getSimpleName();
        double income, expense;
        double incomeSum = 0, expenseSum = 0;

        Cursor cursor = database.getCursorOrder(table, columns, order);

        for (int i = 0; i < days; i++)
        {
            // Rebuilds the date in dd/MM/yyyy form, the format compared against the date column.
            date = functions.doubleDigit(dayIteration) + "/" + functions.doubleDigit(monthIteration) + "/" + yearIteration;
            condition = "date='" + date + "'";
            // These sums carry no account filter, so the flow card covers all accounts.
            income = database.getSumMultiCurrency("+", condition, className + " (421)");
            expense = database.getSumMultiCurrency("-", condition, className + " (422)");

            String day = String.valueOf(dayIteration);
            String month = functions.getShortMonthName(date);

            details += day + "-" + month;
            listFlow.add(new ModelFlow(details, income, expense));

            incomeSum += income;
            expenseSum += expense;
            // Reset so the next label does not carry this day's text.
            details = "";

            // On day 1 the walk moves to the previous month, wrapping from January to December of
            // the previous year, and continues from that month's last day; for example after the
            // 1st of March the next label is the last day of February.
            if (dayIteration <= 1)
            {
                if (monthIteration <= 1)
                {
                    monthIteration = 12;
                    yearIteration -= 1;
                }
                else
                {
                    monthIteration -= 1;
                }

                // Day 1 of the new month is built only so getLastDayOfMonth can find that month's
                // length.
                date = functions.doubleDigit(dayIteration) + "/" + functions.doubleDigit(monthIteration) + "/" + yearIteration;
                dayIteration = functions.getLastDayOfMonth(date);
            }
            else
            {
                dayIteration -= 1;
            }
        }

        //show examples cards
        if (incomeSum == 0 && expenseSum == 0)
        {
            isCardFlowEmpty = true;

            setValues(0, listFlow, 600.00, 150.00);
            setValues(1, listFlow, 1200.00, 500.00);
            setValues(2, listFlow, 850.00, 0.00);
            setValues(3, listFlow, 700.00, 550.00);
            setValues(4, listFlow, 980.00, 250.00);
            setValues(5, listFlow, 1110.00, 100.00);
            setValues(6, listFlow, 1400.00, 50.00);
        }
        else
        {
            isCardFlowEmpty = false;
        }

        cursor.close();
        return listFlow;
    }


    /**
     * Returns the balance carried into the selected period: income minus expense of all earlier
     * years, plus earlier units of the same year for the day, week, fortnight and month filters,
     * plus the database's initial balance. For the year filter no case matches, so only earlier
     * years count.
     */
    private double getRemaining()
    {
        String date = this.date;
        // Locals shadow the fields; month, year and biweek are derived again from the date string
        // while week is copied from the field.
        int month = functions.getMonthInteger(date);
        int year = functions.getYearInteger(date);
        int period = this.period;
        int week = this.week;
        int biweek = functions.getBiweekInteger(date);

        StringBuilder previous = new StringBuilder();
        double sumIncomeOld = 0, sumExpenseOld = 0;
        double incomeOldPrevious, expenseOldPrevious;

        //----------------------------------------------------------------------
        // the sum of the years prior to the one of this filtering period
        //----------------------------------------------------------------------

        String conditionIncome = "year<'" + year + "'";
        String conditionExpense = conditionIncome;
        // Goes through getSum, so the account selection decides whether the transfer exclusion
        // applies.
        incomeOldPrevious = getSum("+", conditionIncome);
        expenseOldPrevious = getSum("-", conditionExpense);
        sumIncomeOld += incomeOldPrevious;
        sumExpenseOld += expenseOldPrevious;

        String income = currency.format(incomeOldPrevious);
        String expense = currency.format(expenseOldPrevious);
        String balance = currency.format(incomeOldPrevious - expenseOldPrevious);

        Log.i("DATABASE_SUM", "total of last years: " + income + " - " + expense + " = " + balance);

        switch (period)
        {
            case FILTER_BY_DAY:
                // For a day, income and expense from 1 January through the end of the selected day
                // are summed and the selected day's own sums subtracted, leaving 1 January up to
                // the previous day.
                String dateMinimum = functions.getDateIdx("01/01/" + year, "00:00:00");
                String dateMaximun = functions.getDateIdx(date, "23:59:59");

                double incomeCurrent = getSum("+", "date='" + date + "'");
                double expenseCurrent = getSum("-", "date='" + date + "'");
                double incomeOld = getSum("+", "date_idx BETWEEN '" + dateMinimum + "' AND '" + dateMaximun + "'");
                double expenseOld = getSum("-", "date_idx BETWEEN '" + dateMinimum + "' AND '" + dateMaximun + "'");

                sumIncomeOld += incomeOld - incomeCurrent;
                sumExpenseOld += expenseOld - expenseCurrent;
                break;

            //all previous weeks, removing the filter week
            case FILTER_BY_WEEK:
                // Builds an OR list of the earlier weeks; for week 4 it becomes "(week='1' OR
                // week='2' OR week='3')". Only week numbers up to 52 are listed.
                for (int i = 1; i <= 52; i++)
                {
                    if (i < week)
                    {
                        previous.append("week='").append(i).append("' OR ");
                    }
                }

                // The trailing " OR " is four characters, so a length above four means at least
                // one term; in week 1 nothing earlier in the year is added.
                if (previous.length() > 4)
                {
                    previous = new StringBuilder("(" + previous.substring(0, previous.length() - 4) + ")");
                    sumIncomeOld += getSum("+", "year=" + year + " AND " + previous);
                    sumExpenseOld += getSum("-", "year=" + year + " AND " + previous);
                }
                break;

            //all previous fortnights, removing the filter date
            case FILTER_BY_FORTNIGHT:
                // Same pattern over fortnights 1 to 24; in fortnight 1 nothing is added.
                for (int i = 1; i <= 24; i++)
                {
                    if (i < biweek)
                    {
                        previous.append("fortnight='").append(i).append("' OR ");
                    }
                }

                if (previous.length() > 4)
                {
                    previous = new StringBuilder("(" + previous.substring(0, previous.length() - 4) + ")");
                    sumIncomeOld += getSum("+", "year=" + year + " AND " + previous);
                    sumExpenseOld += getSum("-", "year=" + year + " AND " + previous);
                }
                break;

            //all previous months, removing the filter date
            case FILTER_BY_MONTH:
                // Same pattern over months; in January nothing is added.
                for (int i = 1; i <= 12; i++)
                {
                    if (i < month)
                    {
                        previous.append("month='").append(i).append("' OR ");
                    }
                }

                if (previous.length() > 4)
                {
                    previous = new StringBuilder("(" + previous.substring(0, previous.length() - 4) + ")");
                    sumIncomeOld += getSum("+", "year='" + year + "' AND " + previous);
                    sumExpenseOld += getSum("-", "year='" + year + "' AND " + previous);
                }
                break;
        }

        // Example: earlier sums of 5000 income and 4200 expense with an initial balance of 100
        // give 900.
        return sumIncomeOld - sumExpenseOld + database.getInitialBalance();
    }


    /**
     * Sums one sign under a condition; when every account is selected the condition is passed
     * unchanged, otherwise the transfer-summary clause from functions is appended.
     */
    private double getSum(String sign, String condition)
    {
        String className = this.getClass().getSimpleName();
        int selection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        String transfers = functions.getSqlTransfer("transfers_summaries");

        if (selection == SELECTION_ALL_ACCOUNTS)
        {
            return database.getSumMultiCurrency(sign, condition, className + " (632)");
        }

        return database.getSumMultiCurrency(sign, condition + " " + transfers, className + " (634)");
    }


    /**
     * Sums one sign over the selected period, always appending the transfer-summary clause; an
     * unmatched period leaves only that clause, with no period condition.
     */
    private double getTotal(String sign)
    {
        String date = this.date;
        String condition = "";
        String transfers = " " + functions.getSqlTransfer("transfers_summaries");

        switch (period)
        {
            case FILTER_BY_DAY:
                condition = "date='" + date + "'";
                break;

            case FILTER_BY_WEEK:
                condition = "year='" + year + "' AND week='" + week + "'";
                break;

            case FILTER_BY_FORTNIGHT:
                condition = "year='" + year + "' AND fortnight='" + biweek + "'";
                break;

            case FILTER_BY_MONTH:
                condition = "year='" + year + "' AND month='" + month + "'";
                break;

            case FILTER_BY_YEAR:
                condition = "year='" + year + "'";
                break;
        }

        return database.getSumMultiCurrency(sign, condition + transfers, getClass().getSimpleName() + " (593)");
    }


    private View getView(ViewGroup parent, int layout)
    {
        // attachToRoot is false because RecyclerView attaches item views itself; parent still
        // supplies the layout parameters.
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }


    /**
     * True for odd numbers; onItemSwiped relies on exactly that.
     */
    private boolean isOddNumber(int number)
    {
        //true when the number is odd
        return number % 2 != 0;
    }


    /**
     * Points the selected period at today, saves it, and sets the year bounds used by swipes.
     */
    private void resetDates()
    {
        date = functions.getDate();
        week = functions.getWeekInteger(date);
        biweek = functions.getBiweekInteger(date);
        month = functions.getMonthInteger(date);
        year = functions.getYearInteger(date);

        saveDates(date);

        // Years come back in ascending order, so the first entry is the minimum and the last the
        // maximum.
        List<String> yearsList = database.getYears("ASC");

        // With no recorded years both bounds equal this year, so swipes cannot change the year.
        if (yearsList.isEmpty())
        {
            minYear = year;
            maxYear = year;
        }
        else
        {
            minYear = functions.strToInt(yearsList.get(0));
            maxYear = functions.strToInt(yearsList.get(yearsList.size() - 1));
        }
    }


    /**
     * Stores the period fields under the views_* keys that updateDates reads; the period type
     * itself is not written here.
     */
    private void saveDates(String date)
    {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("views_month_number", month);
        editor.putInt("views_year", year);
        editor.putInt("views_week", week);
        editor.putInt("views_biweek", biweek);
        editor.putString("views_date", date);
        editor.apply();
    }


    // search if the category name of the list in database already exists in the list of objects
    private static int search(String value, ArrayList<ModelReportCategory> list)
    {
        int pos = -1;

        for (int i = 0; i < list.size(); i++)
        {
            String category = list.get(i).getCategory();

            if (category.equals(value))
            {
                pos = i;
                break;
            }
        }

        return pos;
    }


    /**
     * The label shows "currency used" with the ISO code only when the currency's display hides it;
     * otherwise the view is removed from layout.
     */
    private void setCurrencyLabel(TextView textView, int color)
    {
        textView.setTextColor(color);

        if (currency.isCurrencyHidden())
        {
            textView.setText(context.getString(R.string.currency_used) + " " + currency.getIsoCode());
            textView.setVisibility(View.VISIBLE);
        }
        else
        {
            textView.setVisibility(View.GONE);
        }
    }


    /**
     * Overwrites the income and expense of one existing entry; position must be below the list
     * size, seven in getListFlow.
     */
    private void setValues(int position, ArrayList<ModelFlow> list, double income, double expense)
    {
        ModelFlow model = list.get(position);
        model.setIncome(income);
        model.setExpense(expense);
    }


    //region: MANAGER CARD
    private void startActivityAddRecords(int pager)
    {
        // Skipped while the guard is set, so only the first tap in any one-second window opens the
        // screen.
        if (!isOpeningActivityAddRecords)
        {
            SharedPreferences.Editor editor = preferences.edit();

            // The add-records screen reads this index to choose its starting page: income, expense
            // or transfer.
            editor.putInt("pager_index", pager);
            editor.apply();

            context.startActivity(new Intent(activity, ActivityAddRecords.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);

            isOpeningActivityAddRecords = true;
            // Posted on the main looper, so the guard is cleared on the UI thread one second
            // later.
            new Handler(Looper.getMainLooper()).postDelayed(() -> isOpeningActivityAddRecords = false, 1000);
        }
    }
    //endregion


    private void updateBalance(final HolderManager holder, int position)
    {
        boolean visible = mItems.get(position).isVisible();

        // update() adds only visible cards plus the CARD_EMPTY item, so this check passes for
        // every item it builds.
        if (visible)
        {
            HolderBalance manager = (HolderBalance) holder;
            Theme theme = new Theme(context, manager.cardView);
            int color = theme.getRowTextDiscreteColor();

            manager.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            manager.textTitle.setTextColor(theme.getCardviewTitleColor());
            manager.textSubTitle.setTextColor(color);

            color = theme.getCardviewTextColor();
            manager.text1.setTextColor(color);
            manager.text2.setTextColor(color);
            manager.text3.setTextColor(color);
            manager.text3.setText(R.string.add_balance);
            manager.textIncome.setTextColor(color);
            manager.textExpense.setTextColor(color);
            manager.textBalance.setTextColor(color);

            setCurrencyLabel(manager.textCurrencyUsed, theme.getRowTextDiscreteColor());

            double income = getTotal("+");
            double expense = getTotal("-");
            double balance = income - expense;

            manager.textTitle.setText(getCardTitle(CARD_BALANCE));
            manager.textSubTitle.setText(getCardSubtitle());

            manager.textIncome.setText(currency.format(income));
            manager.textExpense.setText(currency.format(expense));
            manager.textBalance.setText(currency.format(balance));

            //on tablets, small sign icons are shown next to the amounts
            if (isTablet)
            {
                updateDrawable(manager.textIncome, R.drawable.sign_small_income);
                updateDrawable(manager.textExpense, R.drawable.sign_small_expense);
                updateDrawable(manager.textBalance, R.drawable.sign_small_result);
            }

            manager.cardView.setOnClickListener(v -> changeFragment(FRAGMENT_REPORTS_BY_DATE));

            int green = context.getResources().getColor(R.color.green_900);
            int red =  context.getResources().getColor(R.color.red_900);

            //change balance color depending on balance is greater or less than zero
            if ((currency.cleanMinus(balance) >= 0))
            {
                manager.textBalance.setTextColor(green);
            }
            else
            {
                manager.textBalance.setTextColor(red);
            }
        }
    }


    /**
     * Like the balance card but adds the carried-over amount from getRemaining; a tap also opens
     * the date report.
     */
    private void updateBalanceRemainings(final HolderManager holder, int position)
    {
        boolean visible = mItems.get(position).isVisible();

        if (visible)
        {
            HolderBalanceRemainings manager = (HolderBalanceRemainings) holder;
            Theme theme = new Theme(context, manager.cardView);
            int color = theme.getRowTextDiscreteColor();

            manager.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            manager.textTitle.setTextColor(theme.getCardviewTitleColor());
            manager.textSubTitle.setTextColor(color);

            color = theme.getCardviewTextColor();
            manager.text1.setTextColor(color);
            manager.text2.setTextColor(color);
            manager.text3.setTextColor(color);
            manager.text4.setTextColor(color);
            manager.textIncome.setTextColor(color);
            manager.textRemaining.setTextColor(color);
            manager.textExpense.setTextColor(color);
            manager.textBalance.setTextColor(color);

            setCurrencyLabel(manager.textCurrencyUsed, theme.getRowTextDiscreteColor());

            double income = getTotal("+");
            double expense = getTotal("-");
            double remaining = getRemaining();
            // Example: carried 300, income 1000 and expense 800 give 500.
            double balance = income + remaining - expense;

            Log.i(TAG, "income: " + income);
            Log.i(TAG, "expense: " + expense);
            Log.i(TAG, "remaining: " + remaining);

            manager.textTitle.setText(getCardTitle(CARD_BALANCE_PREVIOUS));
            manager.textSubTitle.setText(getCardSubtitle());

            manager.textIncome.setText(currency.format(income));
            manager.textRemaining.setText(currency.format(remaining));
            manager.textExpense.setText(currency.format(expense));
            manager.textBalance.setText(currency.format(balance));

            if (isTablet)
            {
                updateDrawable(manager.textIncome, R.drawable.sign_small_income);
                updateDrawable(manager.textRemaining, R.drawable.sign_small_income);
                updateDrawable(manager.textExpense, R.drawable.sign_small_expense);
                updateDrawable(manager.textBalance, R.drawable.sign_small_result);
            }

            manager.cardView.setOnClickListener(v -> changeFragment(FRAGMENT_REPORTS_BY_DATE));

            int green = context.getResources().getColor(R.color.green_900);
            int red =  context.getResources().getColor(R.color.red_900);

            if ((currency.cleanMinus(balance) >= 0))
            {
                manager.textBalance.setTextColor(green);
            }
            else
            {
                manager.textBalance.setTextColor(red);
            }
        }
    }


    /**
     * Two buttons styled from the theme, opening the add screen on the income or expense page.
     */
    private void updateButtonsAdd01(HolderManager holder)
    {
        HolderButtons01 manager = (HolderButtons01) holder;
        Theme theme = new Theme(context, manager.layoutMain);

        manager.buttonAddIncome.setTextColor(theme.getButtonTextColor());
        manager.buttonAddIncome.setBackgroundResource(theme.getButtonResource());

        manager.buttonAddExpense.setTextColor(theme.getButtonTextColor());
        manager.buttonAddExpense.setBackgroundResource(theme.getButtonResource());

        manager.buttonAddIncome.setOnClickListener(v -> startActivityAddRecords(BUTTON_INCOME));
        manager.buttonAddExpense.setOnClickListener(v -> startActivityAddRecords(BUTTON_EXPENSE));
    }


    /**
     * Three labels opening the add screen on the income, expense or transfer page, with no theme
     * styling.
     */
    private void updateButtonsAdd02(HolderManager holder)
    {
        HolderButtons02 manager = (HolderButtons02) holder;

        manager.textAddIncome.setOnClickListener(v -> startActivityAddRecords(BUTTON_INCOME));
        manager.textAddExpense.setOnClickListener(v -> startActivityAddRecords(BUTTON_EXPENSE));
        manager.textTransfer.setOnClickListener(v -> startActivityAddRecords(BUTTON_TRANSFER));
    }


    private void updateButtonsAdd03(HolderManager holder)
    {
        HolderButtons03 manager = (HolderButtons03) holder;

        manager.imageAddIncome.setOnClickListener(v -> startActivityAddRecords(BUTTON_INCOME));
        manager.imageAddExpense.setOnClickListener(v -> startActivityAddRecords(BUTTON_EXPENSE));
        manager.imageTransfer.setOnClickListener(v -> startActivityAddRecords(BUTTON_TRANSFER));
    }


    /**
     * Writes each item's current position to the database, the CARD_EMPTY item included, so the
     * drag order survives the next load ordered by number.
     */
    private void updateCardviewIndex()
    {
        if (!mItems.isEmpty())
        {
            for (int i = 0; i < mItems.size(); i++)
            {
                ModelCardview card = mItems.get(i);
                database.setCardviewIndex(card.getIdCard(), i);
            }
        }
    }


    /**
     * Draws a pie of the selected period's expenses per category in cursor order (unsorted) or
     * shows the empty layout; tapping the card only plays an animation.
     */
    private void updateChartPie(final HolderManager holder, int position)
    {
        boolean visible = mItems.get(position).isVisible();

        if (visible)
        {
            HolderChartPie manager = (HolderChartPie) holder;
            Theme theme = new Theme(context, manager.cardView);
            int color = theme.getRowTextDiscreteColor();

            manager.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            manager.textTitle.setTextColor(theme.getCardviewTitleColor());
            manager.textSubTitle.setTextColor(color);

            manager.textMessage.setTextColor(theme.getTextColor());
            manager.textMessage.setBackgroundColor(transparentBackground);

            manager.textTitle.setText(getCardTitle(CARD_CHART_PIE));
            manager.textSubTitle.setText(getCardSubtitle());

            // Also refreshes listModelReportCategory, which the loop below reads.
            boolean empty = createListRowCategory(false);

            manager.cardView.setOnClickListener(v -> YoYo.with(Techniques.Swing).duration(ANIMATION_DELAY).playOn(manager.cardView));

            if (empty)
            {
                manager.layoutEmpty.setVisibility(View.VISIBLE);
                manager.chartView.setVisibility(View.GONE);
                YoYo.with(Techniques.Swing).duration(ANIMATION_DELAY).playOn(manager.layoutEmpty);
            }
            else
            {
                manager.chartView.setVisibility(View.VISIBLE);
                manager.layoutEmpty.setVisibility(View.GONE);

                ArrayList<Entry> yValues = new ArrayList<>();
                ArrayList<String> xValues = new ArrayList<>();
                ModelReportCategory model;
                int max = 10;
                float total;

                //only the first 10 records of the list get their own slice,
                //the rest are added to the last one
                for (int i = 0; i < listModelReportCategory.size(); i++)
                {
                    model = listModelReportCategory.get(i);
                    total = (float) model.getAmount();

                    if (i <= max - 1)
                    {
                        // Entry takes the value and its x index, and xValues keeps the matching
                        // labels at the same indexes.
                        yValues.add(new Entry(total, i));
                        xValues.add(model.getCategory());
                    }
                    else
                    {
                        Entry entry = yValues.get(max - 1);
                        total += entry.getVal();

                        entry.setVal(total);
                        yValues.set(max - 1, entry);
                        xValues.set(max - 1, "...");
                    }
                }

                PieDataSet pieDataSet = new PieDataSet(yValues, "");
                pieDataSet.setSliceSpace(2);
                pieDataSet.setSelectionShift(5);

                Colors colors = new Colors(context);
                ArrayList<Integer> listColors = colors.getListColors(1);

                pieDataSet.setColors(listColors);

                PieData pieData = new PieData(xValues, pieDataSet);
                // PercentFormatter shows each slice as a percentage of the total instead of the
                // raw amount.
                pieData.setValueFormatter(new PercentFormatter());
                pieData.setValueTextSize(11f);
                pieData.setValueTextColor(Color.BLACK);

                manager.chartView.setData(pieData);
                // Clears any highlighted slice left from an earlier binding.
                manager.chartView.highlightValues(null);
                manager.chartView.setRotationEnabled(false);
                manager.chartView.setDrawSliceText(false);

                Legend legend = manager.chartView.getLegend();
                legend.setWordWrapEnabled(true);
                legend.setYOffset(5);

                // Forces a redraw with the new data.
                manager.chartView.invalidate();
            }
        }
    }


    /**
     * Loads the selected period from preferences, falling back to today's values and to the month
     * filter when a key is missing; update() calls this before each rebuild.
     */
    private void updateDates()
    {
        String date = preferences.getString("views_date", functions.getDate());

        this.period = preferences.getInt("views_period", FILTER_BY_MONTH);
        this.date = date;
        this.month = preferences.getInt("views_month_number", functions.getMonthInteger(date));
        this.week = preferences.getInt("views_week", functions.getWeekInteger(date));
        this.biweek = preferences.getInt("views_biweek", functions.getBiweekInteger(date));
        this.year = preferences.getInt("views_year", functions.getYearInteger(date));
    }


    private void updateDrawable(TextView textView, int resource)
    {
        // Places the drawable on the right side of the text and clears the other three sides.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resource, 0);
    }


    private void updateEmpty(HolderManager holder)
    {
        HolderEmpty manager = (HolderEmpty) holder;

        // INVISIBLE keeps the card's layout space while showing nothing, so this item only adds
        // room at the end of the list.
        manager.cardView.setVisibility(View.INVISIBLE);
    }


    /**
     * Shows income and expense of the last seven days in a new FlowView; a tap opens the date
     * report.
     */
    private void updateFlowRecentDays(final HolderManager holder, int position)
    {
        boolean visible = mItems.get(position).isVisible();

        if (visible)
        {
            HolderFlowRecentDays manager = (HolderFlowRecentDays) holder;
            Theme theme = new Theme(context, manager.cardView);

            manager.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            manager.textTitle.setTextColor(theme.getCardviewTitleColor());
            manager.textTitle.setText(R.string.card_flow_recent_days);
            manager.textMessage.setTextColor(theme.getTextColor());
            manager.textMessage.setBackgroundColor(transparentBackground);

            ArrayList<ModelFlow> listFlow = getListFlow();

            FrameLayout frameLayout = manager.frameLayout;
            frameLayout.setVisibility(View.VISIBLE);

            int textColor = theme.getCardviewTextColor();
            int background = theme.getCardviewBackgroundColor();

            FlowView flowView = new FlowView(context, textColor, background, 3, listFlow, isCardFlowEmpty);
            // Old views are removed first so rebinding does not stack several FlowViews in the
            // frame.
            frameLayout.removeAllViews();
            frameLayout.addView(flowView);

            if (isCardFlowEmpty)
            {
                manager.textMessage.setVisibility(View.VISIBLE);
            }
            else
            {
                manager.textMessage.setVisibility(View.GONE);
            }

            manager.cardView.setOnClickListener(v -> changeFragment(FRAGMENT_REPORTS_BY_DATE));
        }
    }


    /**
     * Lists up to ten newest movements of the selected accounts, with no period filter; a tap
     * opens the movement list.
     */
    private void updateLastTenRecords(final HolderManager holder, int position)
    {
        boolean visible = mItems.get(position).isVisible();

        if (visible)
        {
            HolderLastTenRecords manager = (HolderLastTenRecords) holder;
            Theme theme = new Theme(context, manager.cardView);

            manager.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            manager.textTitle.setTextColor(theme.getCardviewTitleColor());
            manager.textMessage.setTextColor(theme.getTextColor());
            manager.textMessage.setBackgroundColor(transparentBackground);
            manager.textTitle.setText(R.string.card_last_ten_records);

            int textColor = theme.getCardviewTextColor();
            int subtextColor = theme.getRowTextDiscreteColor();

            manager.cardView.setOnClickListener(v -> changeFragment(FRAGMENT_MOVEMENT_LIST));

            ArrayList<RelativeLayout> rows = manager.listLayouts;
            ArrayList<ImageView> icons = manager.listIcons;
            ArrayList<TextView> categories = manager.listCategories;
            ArrayList<TextView> amounts = manager.listAmounts;
            ArrayList<TextView> details = manager.listDetails;

            int icon, resource;
            double amount;
            String account, category, detail, sign, currencyISO;
            boolean isTransfer;

            // All rows are hidden first so rows left from a previous binding do not show when
            // fewer than ten movements exist.
            for (RelativeLayout row: rows)
            {
                row.setVisibility(View.GONE);
            }

            Cursor cursor = database.getCursorWhere("table_movements", "*", database.getSqlAccounts(), "date_idx DESC");

            if (cursor.moveToFirst())
            {
                manager.layoutList.setVisibility(View.VISIBLE);
                manager.layoutEmpty.setVisibility(View.GONE);

                // Reads at most ten rows and stops early when the cursor runs out; the holder
                // lists must have at least ten entries.
                for (int i = 0; i < 10; i++)
                {
                    account = database.getString(cursor, "account");
                    category = database.getString(cursor, "category");
                    detail = database.getString(cursor, "detail");
                    sign = database.getString(cursor, "sign");
                    currencyISO = database.getString(cursor, "iso_code");
                    amount = database.getDouble(cursor, "amount");
                    isTransfer = database.getBoolean(cursor, "transfer");
                    icon = database.getCategoryIcon(category, sign, account, isTransfer);

                    // An empty ISO code is replaced with the account's code; a null code stays
                    // null.
                    if (currencyISO != null)
                    {
                        if (currencyISO.isEmpty())
                        {
                            currencyISO = database.getISOCodeFromAccount(account);
                        }
                    }

                    ImageView imageView = icons.get(i);
                    TextView textCategory = categories.get(i);
                    TextView textAmount = amounts.get(i);
                    TextView textDetail = details.get(i);

                    RelativeLayout row = rows.get(i);
                    row.setVisibility(View.VISIBLE);

                    imageView.setImageResource(icon);

                    textCategory.setText(category);
                    textCategory.setTextColor(textColor);

                    textDetail.setText(detail);
                    textDetail.setTextColor(subtextColor);

                    if (isTablet)
                    {
                        resource = sign.equals("+") ? R.drawable.sign_small_income : R.drawable.sign_small_expense;
                    }
                    else
                    {
                        resource = sign.equals("+") ? R.drawable.sign_xsmall_income : R.drawable.sign_xsmall_expense;
                    }

                    //account currency could be different from local currency
                    Currency currency = new Currency(context);
                    currency.setIsoCode(currencyISO);

                    textAmount.setText(currency.format(amount));
                    textAmount.setTextColor(textColor);

                    updateDrawable(textAmount, resource);

                    if (!cursor.moveToNext())
                    {
                        break;
                    }
                }

            }
            else
            {
                manager.layoutEmpty.setVisibility(View.VISIBLE);
                manager.layoutList.setVisibility(View.GONE);
                YoYo.with(Techniques.Swing).duration(ANIMATION_DELAY).playOn(manager.layoutEmpty);
            }

            cursor.close();
        }
    }


    /**
     * Lists the selected period's expenses by category from largest to smallest, each with its row
     * count in a coloured circle, and adds a ChartView; a tap opens the category report.
     */
    private void updateSummaryByCategory(final HolderManager holder, int position)
    {
        boolean visible = mItems.get(position).isVisible();

        if (visible)
        {
            HolderSummaryByCategory manager = (HolderSummaryByCategory) holder;
            Theme theme = new Theme(context, manager.cardView);
            int color = theme.getRowTextDiscreteColor();

            manager.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            manager.textTitle.setTextColor(theme.getCardviewTitleColor());
            manager.textSubTitle.setTextColor(color);
            manager.textMessage.setTextColor(theme.getTextColor());
            manager.textMessage.setBackgroundColor(transparentBackground);

            color = theme.getCardviewTextColor();
            manager.textTitle.setText(getCardTitle(CARD_SUMMARY_BY_CATEGORY));
            manager.textSubTitle.setText(getCardSubtitle());

            ArrayList<Integer> circles = getListCircles();
            ArrayList<TextView> textColors = manager.listColors;
            ArrayList<TextView> textDescriptions = manager.listDescriptions;
            ArrayList<TextView> textAmounts = manager.listAmounts;
            ArrayList<Integer> chartColors = new Colors(context).getListColors(4);

            FrameLayout frameLayout = manager.frameLayout;
            ArrayList<RelativeLayout> rows = manager.listLayouts;

            for (RelativeLayout row: rows)
            {
                row.setVisibility(View.GONE);
            }

            // Sorted build, so the largest categories take the individual rows.
            boolean isEmpty = createListRowCategory(true);

            manager.cardView.setOnClickListener(v -> changeFragment(FRAGMENT_REPORTS_BY_CATEGORY));

            if (isEmpty)
            {
                manager.layoutEmpty.setVisibility(View.VISIBLE);
                manager.layoutList.setVisibility(View.GONE);
                // The empty layout only animates once the add-expense tour preference reads false.
                boolean tourAddExpense = preferences.getBoolean("tour_add_expense", true);

                if (!tourAddExpense)
                {
                    YoYo.with(Techniques.Swing).duration(ANIMATION_DELAY).playOn(manager.layoutEmpty);
                }
            }
            else
            {
                manager.layoutList.setVisibility(View.VISIBLE);
                manager.layoutEmpty.setVisibility(View.GONE);

                int resource;
                double amount, sumAmount = 0;

                // Example with 11 categories: rows 0 to 8 hold the largest nine and row 9 shows
                // the 10th and 11th amounts added, labelled "...". The holder lists need at least
                // ten entries.
                for (int i = 0; i < listModelReportCategory.size(); i++)
                {
                    //the first 9 categories get their own row, the rest are summed in the last row
                    ModelReportCategory model = listModelReportCategory.get(i);

                    resource = isTablet ? R.drawable.sign_small_expense : R.drawable.sign_xsmall_expense;
                    int max = 9;

                    if (i < max)
                    {
                        textColors.get(i).setText(String.valueOf(model.getCounter()));
                        textColors.get(i).setBackgroundResource(circles.get(i));

                        textDescriptions.get(i).setText(model.getCategory());
                        textDescriptions.get(i).setTextColor(color);

                        textAmounts.get(i).setText(currency.format(model.getAmount()));
                        updateDrawable(textAmounts.get(i), resource);
                        textAmounts.get(i).setTextColor(color);

                        rows.get(i).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Every overflow pass rewrites row 9 with the running sum, so after the
                        // loop it shows the total of all remaining categories.
                        sumAmount += model.getAmount();

                        int last = max;
                        textDescriptions.get(last).setText("...");
                        textDescriptions.get(last).setTextColor(color);

                        textAmounts.get(last).setText(currency.format(sumAmount));
                        updateDrawable(textAmounts.get(last), resource);
                        textAmounts.get(last).setTextColor(color);

                        rows.get(last).setVisibility(View.VISIBLE);
                    }
                }

                // The chart receives the full sorted list, not only the first nine rows.
                ChartView chartView = new ChartView(context, theme.getCardviewBackgroundColor(), listModelReportCategory, chartColors);

                if (frameLayout != null)
                {
                    frameLayout.removeAllViews();
                    frameLayout.addView(chartView);
                }
            }
        }
    }


    /**
     * Returns every card, hidden ones included, ordered by number; unlike update() it appends no
     * CARD_EMPTY item.
     */
    public ArrayList<ModelCardview> getArrayList()
    {
        ArrayList<ModelCardview> list = new ArrayList<>();
        Cursor cursor = database.getCursorOrder("table_cardviews", "*", "number");

        if (cursor.moveToFirst())
        {
            do
            {
                boolean visible = database.getBoolean(cursor, "show");
                int idCard = database.getInteger(cursor, "id_card");
                int number = database.getInteger(cursor, "number");

                list.add(new ModelCardview(idCard, number, visible));
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }


    @Override
    public int getItemCount()
    {
        return mItems.size();
    }


    @Override
    public int getItemViewType(int position)
    {
        // The card id is the view type, so onCreateViewHolder receives card ids and each card type
        // reuses only holders of its own layout.
        return mItems.get(position).getIdCard();
    }


    @Override
    public void onItemMove(int fromPosition, int toPosition)
    {
        // Swaps the two positions, which reorders correctly when each drag step moves one
        // position, then persists the whole order.
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        updateCardviewIndex();
    }


    @Override
    public void onItemSwiped(int position, int direction)
    {
        // Swiping in one direction steps back one unit and in the other steps forward one. Weeks
        // wrap at the year's last week, fortnights at 24 and months at 12. The year never leaves minYear..maxYear,
        // so at either end the value stops at the first or last unit instead of wrapping.
        switch (period)
        {
            // Moving back from week 1 goes to the last week of the previous year, taken as the
            // week number of 31 December.
            case FILTER_BY_WEEK:
                if (direction == SWIPE_LEFT_TO_RIGHT)
                {
                    if (week > 1)
                    {
                        week = week - 1;
                    }
                    else if (year > minYear)
                    {
                        year = year - 1;
                        week = functions.getWeekInteger("31/12/" + year);
                    }
                }
                else if (direction == SWIPE_RIGHT_TO_LEFT)
                {
                    if (week < functions.getWeekInteger("31/12/" + year))
                    {
                        week = week + 1;
                    }
                    else if (year < maxYear)
                    {
                        week = 1;
                        year = year + 1;
                    }
                }

                // The date is rebuilt from the new week so subtitles and remaining-balance queries
                // follow it.
                date = functions.getWeekDate(week, year);
                break;

            case FILTER_BY_FORTNIGHT:
                if (direction == SWIPE_LEFT_TO_RIGHT)
                {
                    if (biweek > 1)
                    {
                        biweek = biweek - 1;
                    }
                    else if (year > minYear)
                    {
                        biweek = 24;
                        year = year - 1;
                    }
                }
                else if (direction == SWIPE_RIGHT_TO_LEFT)
                {
                    if (biweek < 24)
                    {
                        biweek = biweek + 1;
                    }
                    else if (year < maxYear)
                    {
                        biweek = 1;
                        year = year + 1;
                    }
                }

                // The date becomes the start of the fortnight: fortnight 5 gives 01/03 and
                // fortnight 6 gives 16/03.
                if (isOddNumber(biweek))
                {
                    //odd biweeks are the first half of a month, even ones the second half
                    date = "01/" + functions.doubleDigit(((biweek + 1) / 2)) + "/" + year;
                }
                else
                {
                    date = "16/" + functions.doubleDigit((biweek / 2)) + "/" + year;
                }

                break;

            case FILTER_BY_MONTH:
                if (direction == SWIPE_LEFT_TO_RIGHT)
                {
                    if (month > 1)
                    {
                        month = month - 1;
                    }
                    else if (year > minYear)
                    {
                        month = 12;
                        year = year - 1;
                    }
                }
                else if (direction == SWIPE_RIGHT_TO_LEFT)
                {
                    if (month < 12)
                    {
                        month = month + 1;
                    }
                    else if (year < maxYear)
                    {
                        month = 1;
                        year = year + 1;
                    }
                }

                // The date moves to the first day of the new month.
                date = "01/" + functions.doubleDigit(month) + "/" + year;
                break;

            case FILTER_BY_YEAR:
                if (direction == SWIPE_LEFT_TO_RIGHT)
                {
                    if (year > minYear)
                    {
                        year = year - 1;
                    }
                }
                else if (direction == SWIPE_RIGHT_TO_LEFT)
                {
                    if (year < maxYear)
                    {
                        year = year + 1;
                    }
                }

                // The date is set to the year's last day.
                date = "31/12/" + year;
                break;

            case FILTER_BY_DAY:
                // Month lengths are taken before month changes, so daysOfPreviousMonth belongs to
                // the month before the one in effect when the swipe started.
                int day = functions.getDayInteger(date);
                int daysInCurrentMonth = functions.getMaxDayOfMonth(month, year);
                int daysOfPreviousMonth = functions.getMaxDayOfPreviousMonth(month, year);

                // February's length is set from the leap-year check, overriding the value from
                // getMaxDayOfMonth.
                if (month == 2)
                {
                    if (functions.isLeapYear(year))
                    {
                        daysInCurrentMonth = 29;
                    }
                    else
                    {
                        daysInCurrentMonth = 28;
                    }
                }

                if (direction == SWIPE_LEFT_TO_RIGHT)
                {
                    if (day > 1)
                    {
                        day = day - 1;
                    }
                    else if (month > 1 || year > minYear)
                    {
                        if (month > 1)
                        {
                            month = month - 1;
                        }
                        else if (year > minYear)
                        {
                            month = 12;
                            year = year - 1;
                        }

                        day = daysOfPreviousMonth;
                    }
                }
                else if (direction == SWIPE_RIGHT_TO_LEFT)
                {
                    if (day < daysInCurrentMonth)
                    {
                        day = day + 1;
                    }
                    else if (month < 12 || year < maxYear)
                    {
                        if (month < 12)
                        {
                            month = month + 1;
                        }
                        else if (year < maxYear)
                        {
                            month = 1;
                            year = year + 1;
                        }

                        day = 1;
                    }
                }

                date = functions.doubleDigit(day) + "/" + functions.doubleDigit(month) + "/" + year;
                Log.i("INFORMATION", "month: " + month + ", day: " + day + ", max: " + daysInCurrentMonth + ", maxPreview: " + daysOfPreviousMonth);
                break;
        }

        // The new values are saved first because update() reloads them from preferences before
        // rebinding every card.
        saveDates(date);
        update();
    }


    /**
     * Rebuilds the card list from table_cardviews ordered by number, keeping visible cards only,
     * and notifies the RecyclerView to rebind everything.
     */
    public void update()
    {
        currency = new Currency(context);
        mItems = new ArrayList<>();
        // Must run before any binding, since each card reads the period fields set here.
        updateDates();

        try
        {
            String table = "table_cardviews";
            String columns = "*";
            String order = "number";

            boolean visible;
            int idCard, number;

            Cursor cursor = database.getCursorOrder(table, columns, order);

            if (cursor.moveToFirst())
            {
                do
                {
                    visible = database.getBoolean(cursor, "show");
                    idCard = database.getInteger(cursor, "id_card");
                    number = database.getInteger(cursor, "number");

                    ModelCardview card = new ModelCardview(idCard, number, visible);

                    if (visible)
                    {
                        mItems.add(card);
                    }
                }
                while (cursor.moveToNext());

                // an empty card is appended at the end of the list
                mItems.add(new ModelCardview(CARD_EMPTY, CARD_EMPTY, true));
            }

            cursor.close();
            notifyDataSetChanged();
        }
        catch (SQLiteException sqlError)
        {
            FirebaseCrashlytics.getInstance().recordException(sqlError);
            database.onDatabaseChanged(database.getWritableDatabase());
            Toast.makeText(context, "Restart the app", Toast.LENGTH_LONG).show();
            Log.i(TAG, "Error: " + sqlError.getMessage());
        }
    }


    @Override
    public void onBindViewHolder(@NonNull HolderManager holder, int position)
    {
        // Dispatches on the card id; an id without a case binds nothing.
        int id = getItemViewType(position);

        switch (id)
        {
            case CARD_FLOW_RECENT_DAYS:
                updateFlowRecentDays(holder, position);
                break;

            case CARD_BALANCE:
                updateBalance(holder, position);
                break;

            case CARD_BALANCE_PREVIOUS:
                updateBalanceRemainings(holder, position);
                break;

            case CARD_LAST_TEN_RECORDS:
                updateLastTenRecords(holder, position);
                break;

            case CARD_SUMMARY_BY_CATEGORY:
                updateSummaryByCategory(holder, position);
                break;

            case CARD_CHART_PIE:
                updateChartPie(holder, position);
                break;

            case CARD_BUTTONS_ADD_01:
                updateButtonsAdd01(holder);
                break;

            case CARD_BUTTONS_ADD_02:
                updateButtonsAdd02(holder);
                break;

            case CARD_BUTTONS_ADD_03:
                updateButtonsAdd03(holder);
                break;

            case CARD_EMPTY:
                updateEmpty(holder);
                break;
        }
    }


    @NonNull
    @Override
    public HolderManager onCreateViewHolder(@NonNull ViewGroup parent, int id)
    {
        View view;

        switch (id)
        {
            // default shares the CARD_EMPTY branch, so any unknown id gets an empty-card holder
            // and never a null.
            default:
            case CARD_EMPTY:
                view = getView(parent, R.layout.card_empty);
                return new HolderEmpty(view);

            case CARD_FLOW_RECENT_DAYS:
                view = getView(parent, R.layout.card_flow_recent_days);
                return new HolderFlowRecentDays(view);

            case CARD_BALANCE:
                view = getView(parent, R.layout.card_balance);
                return new HolderBalance(view);

            case CARD_BALANCE_PREVIOUS:
                view = getView(parent, R.layout.card_balance_remainings);
                return new HolderBalanceRemainings(view);

            case CARD_LAST_TEN_RECORDS:
                view = getView(parent, R.layout.card_list);
                return new HolderLastTenRecords(view);

            case CARD_SUMMARY_BY_CATEGORY:
                view = getView(parent, R.layout.card_summary_by_category);
                return new HolderSummaryByCategory(view);

            case CARD_CHART_PIE:
                view = getView(parent, R.layout.card_chart);
                return new HolderChartPie(view);

            case CARD_BUTTONS_ADD_01:
                view = getView(parent, R.layout.card_buttons_01);
                return new HolderButtons01(view);

            case CARD_BUTTONS_ADD_02:
                view = getView(parent, R.layout.card_buttons_02);
                return new HolderButtons02(view);

            case CARD_BUTTONS_ADD_03:
                view = getView(parent, R.layout.card_buttons_03);
                return new HolderButtons03(view);
        }
    }

}

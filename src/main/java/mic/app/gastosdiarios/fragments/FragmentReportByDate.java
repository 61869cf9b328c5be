/*
 * Builds income and expense reports from the movements table, grouped as the movements of one day,
 * each date in a chosen range, each day of a month, or each week, fortnight, month or year, either
 * as income-and-expense rows or as rows of one sign. Every change of period, type, date or account
 * goes through updateOnBackground: it prepares the views on the main thread, then clears the
 * shared lists and runs createReport on a worker thread, and posts updateViews back to the main
 * looper. createReport calls one builder per period. The builders fill listDouble or listSimple,
 * add to the totals through sum and interleave banner rows through setAdReportList. updateViews
 * binds the rows, fills the static chart lists and the export lists and shows the totals, while
 * saveChanges persists the choices that onCreateView restores.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityGraph;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.adapters.AdapterReportsDouble;
import mic.app.gastosdiarios.adapters.AdapterReportsSimple;
import mic.app.gastosdiarios.ads.BannerManager;
import mic.app.gastosdiarios.ads.InterstitialManager;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileShare;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.models.ModelReportDouble;
import mic.app.gastosdiarios.models.ModelReportSimple;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.MenuRecords;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentReportByDate extends Fragment {
    private static final String TAG = "REPORT_BY_DATE";

    /**
     * Period codes. Each equals the position of its entry in R.array.reports_02, because
     * showDialogPeriods stores the tapped position directly in period, and prepareViews and
     * createReport switch on it.
     */
    private static final int REPORT_BY_DAY = 0;
    private static final int REPORT_BY_PERIOD = 1;
    private static final int REPORT_DAILY = 2;
    private static final int REPORT_WEEKLY = 3;
    private static final int REPORT_BIWEEKLY = 4;
    private static final int REPORT_MONTHLY = 5;
    private static final int REPORT_ANNUALLY = 6;

    /**
     * When the app is unlicensed and not a Huawei build, every tenth report row is followed by a
     * banner row. See setAdReportList for the counting.
     */
    private static final int AD_INTERVAL = 10;
    /**
     * Text size code handed to AdapterList for the rows of the detail dialog.
     */
    private static final int TEXT_SMALL = 0;

    /**
     * Report type codes, stored in type straight from the tapped position of the
     * R.array.reports_01 list. The two simple types hold only movements of one sign: '+' for
     * income and '-' for expense.
     */
    private static final int DOUBLE_REPORT = 0;
    private static final int INCOME_SIMPLE = 1;
    private static final int EXPENSE_SIMPLE = 2;

    /**
     * Returned by searchDouble and searchSimple when no non-banner row has the searched index.
     */
    private static final int NOT_FOUND = -1;
    /**
     * Account selection modes, saved under 'account_selection'. Only SELECTION_ONE_ACCOUNT makes
     * updateBalance skip the rate conversion.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;
    /**
     * These lists are static, so one set is shared by every instance of the fragment and is read
     * through the public getters. clearVariables empties them on the worker thread, and
     * updateListReport* fills them on the main thread with one entry per non-banner row.
     */
    private static final List<String> listLabels = new ArrayList<>();
    private static final List<Double> listIncomes = new ArrayList<>();
    private static final List<Double> listExpenses = new ArrayList<>();
    /**
     * Report rows mixed with banner rows (isAd). Which list is shown depends on type, except that
     * the by-day report always lists listSimple.
     */
    private final List<ModelReportSimple> listSimple = new ArrayList<>();
    private final List<ModelReportDouble> listDouble = new ArrayList<>();
    /**
     * Rows for the export button. listCSV holds the formatted strings from convertToArray, and
     * listExport holds the raw amounts. Both are built together with the chart lists.
     */
    private final List<String[]> listCSV = new ArrayList<>();
    private final List<ModelExport> listExport = new ArrayList<>();
    /**
     * Three banners are created in onCreateView and reused in turn, picked by numberAd.
     */
    private final List<AdView> listAds = new ArrayList<>();
    private Context context;
    private Activity activity;
    private SharedPreferences preferences;
    private Currency currency;
    private Functions functions;
    private CustomDialog customDialog;
    private Database database;
    private ListView listReport;
    private LinearLayout linearLayoutEmpty;
    private LinearLayout layoutProgress;
    private ImageButton buttonGraph;
    private ImageButton buttonExport;
    private TextView textIncome;
    private TextView textExpense;
    private TextView textBalance;
    private TextView textCurrencyUsed;
    private TextView textSelectedAccount;
    /**
     * Cursor of the current report builder. It is reassigned on each build and closed by
     * createReport or onDestroy.
     */
    private Cursor cursor;
    private List<String> listTypes = new ArrayList<>();
    private List<String> listPeriods = new ArrayList<>();
    /**
     * Day of the by-day report. It goes straight into date='...' criteria, so it has the same
     * string form as the movements' date column.
     */
    private String dateReport;
    private TextView spinnerType;
    private TextView spinnerPeriod;
    private TextView spinnerLeft;
    private TextView spinnerRight;
    /**
     * Bounds of the by-period range, both inclusive. They become date_idx bounds through
     * getDateIdx in setReportByPeriod.
     */
    private String datePeriod1;
    private String datePeriod2;
    /**
     * ISO code of the app currency. updateBalance compares it with each row's account currency.
     */
    private String appIsoCode;
    /**
     * sheetName names the export sheet, and titleGraph is handed to the graph screen. Each period
     * builder sets both.
     */
    private String sheetName;

    private String nameMonth;
    private String titleGraph;
    private int accountSelection;
    /**
     * counterAd counts report rows since the last banner, from 1 up to AD_INTERVAL. numberAd picks
     * the next of the three banners, cycling 0, 1, 2.
     */
    private int counterAd;
    private int numberAd;
    /**
     * month is 1-based (1..12) and kept in step with nameMonth by updateNameMonth and
     * showDialogMonths.
     */
    private int month;
    private int year;
    private int period;
    private int type;

    /**
     * Set when a movement in the detail dialog is tapped, so that dismissing the dialog rebuilds
     * the report.
     */
    private boolean isEdited;
    /**
     * Incremented on the main thread by each updateOnBackground call. A build or view update runs
     * only while its own number is still the latest. The field is volatile so that worker threads
     * read the newest count.
     */
    private volatile int requests = 0;
    /**
     * Report totals. They grow through sum on the worker thread, and through updateBalance for the
     * by-day report. updateControls reads them on the main thread after the post.
     */
    private double totalIncome = 0;
    private double totalExpense = 0;
    private PurchaseManager purchaseManager;
    private InterstitialManager interstitialManager;

    /**
     * Sorts the rows by their date strings and adds a banner after every tenth row. It then sorts
     * again: Collections.sort is stable, so each banner, which carries the date of its triggering
     * row and was appended at the end, lands right after that row. The dates are zero-padded so
     * that string order equals numeric order. deleteZeroFromDateDouble then strips the padding.
     * Licensed users get only the sorting and the stripping.
     */
    private void addBannerReportDouble() {
        if (!purchaseManager.isLicensed()) {
            orderListDoubleByDate();
            // Only the report rows, not the ads added while looping
            int size = listDouble.size();
            for (int i = 0; i < size; i++) {
                ModelReportDouble model = listDouble.get(i);
                setAdReportList(model.getDate());
            }
        }
        orderListDoubleByDate();
        deleteZeroFromDateDouble();
    }

    /**
     * Same steps as addBannerReportDouble, applied to listSimple.
     */
    private void addBannerReportSimple() {
        if (!purchaseManager.isLicensed()) {
            orderListSimpleByDate();
            // Only the report rows, not the ads added while looping
            int size = listSimple.size();
            for (int i = 0; i < size; i++) {
                ModelReportSimple model = listSimple.get(i);
                setAdReportList(model.getDate());
            }
        }
        orderListSimpleByDate();
        deleteZeroFromDateSimple();
    }

    /**
     * Resets every row, chart and export list and both totals before a build. It runs on the
     * worker thread, under the lock in updateOnBackground.
     */
    private void clearVariables() {
        listSimple.clear();
        listDouble.clear();
        listExport.clear();
        listCSV.clear();
        listLabels.clear();
        listIncomes.clear();
        listExpenses.clear();
        totalIncome = 0.00;
        totalExpense = 0.00;
    }

    /**
     * Runs on the worker thread. counterAd starts at 1, so the first banner comes after the tenth
     * row, and numberAd restarts at the first banner. The choices are saved after the build, so
     * the next launch restores them.
     */
    private void createReport() {
        counterAd = 1;
        numberAd = 0;
        // An unknown period builds nothing, so the lists stay empty and updateControls shows the
        // empty state.
        switch (period) {
            case REPORT_BY_DAY:
                setReportByDay();
                break;
            case REPORT_BY_PERIOD:
                setReportByPeriod();
                break;
            case REPORT_DAILY:
                setDailyReport();
                break;
            case REPORT_WEEKLY:
                setWeeklyReport();
                break;
            case REPORT_BIWEEKLY:
                setBiweeklyReport();
                break;
            case REPORT_MONTHLY:
                setMonthlyReport();
                break;
            case REPORT_ANNUALLY:
                setAnnuallyReport();
                break;
        }
        // The builders have read their cursor by now. onDestroy closes it too if it is still held.
        if (cursor != null) {
            cursor.close();
        }
        // Save changes
        saveChanges();
    }

    /**
     * Shortens a month name to its first three characters for the short labels, so a seven-letter
     * name keeps three. Names shorter than three characters are returned whole, and so is every
     * name when the language resource is 'chinese' or 'hindi'.
     */
    private String cutMonth(String month) {
        String language = context.getString(R.string.language);
        if (!language.equals("chinese") && !language.equals("hindi")) {
            if (month.length() >= 3) {
                return month.substring(0, 3);
            } else {
                return month;
            }

        } else {
            // Using Chinese or Hindi
            return month;
        }
    }

    /**
     * Rewrites each row's date through strToInt and back, dropping the zero padding: '07' becomes
     * '7'. This must run after the final sort, because unpadded strings would sort '10' before
     * '7'. The unpadded form also matches the plain numbers that the detail dialog's fortnight and
     * month criteria use.
     */
    private void deleteZeroFromDateDouble() {
        for (ModelReportDouble model : listDouble) {
            String day = model.getDate();
            model.setDate(String.valueOf(functions.strToInt(day)));
        }
    }

    private void deleteZeroFromDateSimple() {
        for (ModelReportSimple model : listSimple) {
            String day = model.getDate();
            model.setDate(String.valueOf(functions.strToInt(day)));
        }
    }

    /**
     * Lists the accounts with their selection state. Each tap writes the change to the database at
     * once, so the OK button reads the saved selection and not the adapter's list. The dialog
     * can't be cancelled, so it closes only through OK with at least one account selected.
     */
    private void dialogMultiSelection() {
        final List<ModelAccounts> list = database.getListRowAccounts(false, false);

        Dialog dialog = customDialog.buildList(R.layout.dialog_list_accounts);
        ListView listAccounts = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapterList = new AdapterAccountsSelection(context, functions.isTablet(), list);
        dialog.setCancelable(false);

        listAccounts.setAdapter(adapterList);

        listAccounts.setOnItemClickListener((parent, view, position, id) -> {

            ModelAccounts model;
            model = list.get(position);
            String account = model.getAccount();
            if (model.isSelected()) {
                // Unselect account
                database.unSelectAccount(account);
                model.setSelected(false);
            } else {
                // Select account
                database.selectAccount(account);
                model.setSelected(true);
            }
            list.set(position, model);
            adapterList.notifyDataSetChanged();
        });
        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(view -> {
            List<String> listSelection = database.getListSelectedAccounts();
            // With no account selected, an attention message appears and the dialog stays open.
            if (listSelection.isEmpty()) {
                customDialog.createDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
            } else {
                // With exactly one account chosen, the mode is saved as a single account, so
                // updateBalance adds amounts without converting them by rate.
                if (listSelection.size() == 1) {
                    saveAccountSelection(SELECTION_ONE_ACCOUNT);
                }
                // An empty name keeps the database selection made in this dialog. The call only
                // refreshes the label and rebuilds the report.
                setAccount("");
                dialog.dismiss();
            }
        });
    }


    /**
     * Reads the 'amount' column of the field cursor's current row. getInteger and getString read
     * other columns the same way, so the cursor must sit on a row.
     */
    private double getAmount() {

        return database.getDouble(cursor, "amount");
    }

    /**
     * Builds the WHERE text from the account filter of getSqlAccounts, the caller's clause and
     * this screen's transfer filter. Callers' clauses therefore start with 'AND'. The query and
     * the order are written to preferences under 'cursor_where' and 'cursor_order' before the
     * cursor over table_movements is returned.
     */
    private Cursor getCursor(String where, String order) {
        String transfers = functions.getSqlTransfer("transfers_reports_by_date");

        String query = database.getSqlAccounts() + " " + where + " " + transfers;
        preferences.edit().putString("cursor_where", query).apply();
        preferences.edit().putString("cursor_order", order).apply();
        return database.getCursorWhere("table_movements", "*", query, order);
    }

    /**
     * Uses the same filter as getCursor, but returns one row per distinct pair of week and date,
     * ordered by date_idx and sign. The weekly double report therefore visits each date once, not
     * once per movement.
     */
    private Cursor getCursorDistinct(String where) {
        String transfers = functions.getSqlTransfer("transfers_reports_by_date");
        String query = database.getSqlAccounts() + " " + where + " " + transfers;
        preferences.edit().putString("cursor_where", query).apply();
        preferences.edit().putString("cursor_order", "date_idx, sign").apply();
        return database.getCursor("SELECT DISTINCT week, date FROM table_movements WHERE " + query + " ORDER BY date_idx, sign");
    }

    private int getInteger(String column) {
        return database.getInteger(cursor, column);
    }


    /**
     * The static lists are returned as they are. Callers see whatever the latest updateListReport*
     * call put in them.
     */
    public static List<Double> getListExpenses() {
        return listExpenses;
    }

    public static List<Double> getListIncomes() {
        return listIncomes;
    }

    public static List<String> getListLabels() {
        return listLabels;
    }

    /**
     * Maps a 1-based month to its entry in R.array.months: month 3 reads index 2. A month below 1
     * gives a negative index and throws.
     */
    private String getMonthName(int month) {
        Resources resources = context.getResources();
        String[] array = resources.getStringArray(R.array.months);
        return array[month - 1];
    }

    /**
     * Only INCOME_SIMPLE yields '+'. EXPENSE_SIMPLE and DOUBLE_REPORT both yield '-'. The simple
     * builders use the result as their sign filter, and they are reached only when type is not
     * DOUBLE_REPORT.
     */
    private String getSign() {
        if (type == INCOME_SIMPLE)
            return "+";
        else
            return "-";
    }

    private String getString(String column) {
        return database.getString(cursor, column);
    }

    /**
     * Appends the transfer filter to the caller's criteria, records the result under 'sum_where'
     * and returns the total of the movements with the given sign from getSumMultiCurrency. The
     * criteria here start with no leading 'AND', unlike the clauses passed to getCursor.
     */
    private double getSum(String sign, String query) {
        String transfers = functions.getSqlTransfer("transfers_reports_by_date");
        query += " " + transfers;
        preferences.edit().putString("sum_where", query).apply();
        return database.getSumMultiCurrency(sign, query, getClass().getSimpleName() + " (1134)");
    }

    /**
     * Checked before updateViews on the main thread. The build can finish after the user has left
     * the screen, and the views would then be gone.
     */
    private boolean isFragmentSafe() {
        // Is the fragment still attached and showing its view?
        return !isRemoving()
                && getActivity() != null
                && !isDetached()
                && isAdded()
                && getView() != null;
    }

    /**
     * Orders by the date string, ignoring case. The result follows numeric order only while the
     * dates are zero-padded to the same width.
     */
    private void orderListDoubleByDate() {

        Collections.sort(listDouble, (p1, p2) -> p1.getDate().compareToIgnoreCase(p2.getDate()));
    }

    private void orderListSimpleByDate() {

        Collections.sort(listSimple, (p1, p2) -> p1.getDate().compareToIgnoreCase(p2.getDate()));
    }

    /**
     * Runs on the main thread before each build. It hides the list and buttons, shows the progress
     * layout, zeroes the totals and sets up the two spinners for the period. By day shows one date
     * picker on the right. By period shows the range text, which opens the two-date dialog. Daily
     * shows the month on the left and the year on the right. Weekly, biweekly and monthly show
     * only the year, and annually shows neither.
     */
    private void prepareViews() {
        listReport.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
        buttonGraph.setVisibility(View.INVISIBLE);
        buttonExport.setVisibility(View.INVISIBLE);

        String zero = currency.format(0.00);
        textIncome.setText(zero);
        textExpense.setText(zero);
        textBalance.setText(zero);

        switch (period) {
            case REPORT_BY_DAY:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(functions.getDateToDisplay(dateReport));
                spinnerRight.setOnClickListener(view -> showDialogCalendar(spinnerRight, REPORT_BY_DAY));
                break;
            case REPORT_BY_PERIOD:
                String periodText = functions.getDateToDisplay(datePeriod1) + " " + context.getString(R.string.to) + " " + functions.getDateToDisplay(datePeriod2);
                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(periodText);
                spinnerRight.setOnClickListener(view -> showDialogSelectPeriod());
                break;
            case REPORT_DAILY:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(nameMonth);
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(view -> showDialogMonths(spinnerLeft));
                spinnerRight.setOnClickListener(view -> showDialogYears(spinnerRight));
                break;
            case REPORT_WEEKLY:
            case REPORT_BIWEEKLY:
            case REPORT_MONTHLY:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(String.valueOf(year));
                spinnerRight.setOnClickListener(view -> showDialogYears(spinnerRight));
                break;
            case REPORT_ANNUALLY:
                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.GONE);
                break;
        }
        // The controls stay disabled until updateViews re-enables them, so no new choice can be
        // made while the list is rebuilt.
        setEnableControls(false);
    }

    /**
     * Keeps the mode in the field for updateBalance and in preferences for the next onCreateView.
     */
    private void saveAccountSelection(int selection) {
        accountSelection = selection;
        preferences.edit().putInt("account_selection", selection).apply();
    }

    /**
     * Persists the current choices under the report_date_* keys that onCreateView reads back. It
     * is called at the end of every build, on the worker thread.
     */
    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("report_date_type", type);
        editor.putInt("report_date_period", period);
        editor.putString("report_date_date", dateReport);
        editor.putInt("report_date_month_number", month);
        editor.putInt("report_date_year_number", year);
        editor.putString("report_date_period_1", datePeriod1);
        editor.putString("report_date_period_2", datePeriod2);
        editor.apply();
    }

    /**
     * Linear search for the first non-banner row whose index equals the given text. The builders
     * use it to keep one row per date or week, even though their cursors return several rows for
     * each. Each cursor row scans the whole list.
     */
    private int searchDouble(String date) {
        for (int i = 0; i < listDouble.size(); i++) {
            ModelReportDouble item = listDouble.get(i);
            if (!item.isAd()) {
                if (item.getIndex().equals(date)) {
                    return i;
                }
            }

        }
        return NOT_FOUND;
    }

    /**
     * Same search as searchDouble, over listSimple.
     */
    private int searchSimple(String date) {
        for (int i = 0; i < listSimple.size(); i++) {
            ModelReportSimple item = listSimple.get(i);

            if (!item.isAd()) {
                if (item.getIndex().equals(date)) {
                    return i;
                }
            }

        }
        return NOT_FOUND;
    }

    /**
     * A non-empty name makes that account the only selected one and creates a new Currency from
     * the context. An empty name keeps the current database selection. Both paths refresh the
     * account label and rebuild the report.
     */
    private void setAccount(String account) {
        if (!account.isEmpty()) {
            database.unSelectAllAccounts();
            database.selectAccount(account);
            currency = new Currency(context);
        }
        setTextSelectedAccount(functions.getSelectedAccounts(database));
        updateOnBackground();
    }

    /**
     * Call once per report row, right after the row is added. Example: counterAd is 1 after
     * createReport. Calls one to nine raise it to 10, and the tenth call adds a banner carrying
     * the given date and resets the counter to 1. The banner goes to listDouble when type is
     * DOUBLE_REPORT and to listSimple otherwise.
     */
    private void setAdReportList(String date) {
        if (!purchaseManager.isLicensed()) {
            if (!functions.isHuaweiCompilation()) {
                if (counterAd == AD_INTERVAL) {
                    // Add ads to list
                    AdView adView;
                    adView = listAds.get(numberAd);
                    if (type == DOUBLE_REPORT) {
                        listDouble.add(new ModelReportDouble(adView, date));
                    } else {
                        listSimple.add(new ModelReportSimple(adView, date));
                    }
                    // Cycles through the three banners in listAds: 0, 1, 2, then back to 0.
                    if (numberAd >= 2) {
                        numberAd = 0;
                    } else {
                        numberAd++;
                    }
                    counterAd = 1;
                } else {
                    counterAd++;
                }
            }
        }
    }

    /**
     * The annual report spans every year, so the sheet name alone serves as the graph title.
     */
    private void setAnnuallyReport() {
        sheetName = context.getString(R.string.report_title_yearly);
        titleGraph = sheetName;
        if (type == DOUBLE_REPORT)
            setAnnuallyReportDouble();
        else
            setAnnuallyReportSimple();
    }

    /**
     * One row per year, in the ascending order from getYears. Years with neither income nor
     * expense are left out. No banners are added and no sort is done.
     */
    private void setAnnuallyReportDouble() {
        ArrayList<String> years;

        years = database.getYears("ASC");

        for (int i = 0; i < years.size(); i++) {
            String year = years.get(i);

            double income = getSum("+", "year='" + year + "'");
            double expense = getSum("-", "year='" + year + "'");

            sum("+", income);
            sum("-", expense);
            if (income > 0.00 || expense > 0.00) {
                listDouble.add(new ModelReportDouble(years.get(i), years.get(i), year, income, expense));
            }
        }
    }

    /**
     * Same as the double version, but it sums only the selected sign and keeps years with a
     * positive amount.
     */
    private void setAnnuallyReportSimple() {
        ArrayList<String> years;
        years = database.getYears("ASC");
        for (int i = 0; i < years.size(); i++) {
            String year = years.get(i);
            double amount = getSum(getSign(), "year='" + year + "'");
            sum(getSign(), amount);
            if (amount > 0.00) {
                listSimple.add(new ModelReportSimple(years.get(i), years.get(i), year, getSign(), amount));
            }
        }
    }

    /**
     * The graph title adds the chosen year, for example the sheet name followed by ' - 2020'.
     */
    private void setBiweeklyReport() {
        sheetName = context.getString(R.string.report_title_biweekly);
        titleGraph = sheetName + " - " + year;
        if (type == DOUBLE_REPORT)
            setBiweeklyReportDouble();
        else
            setBiweeklyReportSimple();
    }

    /**
     * Each month with data gets two fortnights, numbered 2m-1 and 2m. March (3) gives 5 for days
     * 1-15 and 6 for days 16 to the last day. In a 31-day month, the second label ends ' (16-31)'.
     * Both rows are added even when empty and are pruned afterwards.
     */
    private void setBiweeklyReportDouble() {
        ArrayList<Integer> months = database.getMonths(year);
        for (int i = 0; i < months.size(); i++) {
            int monthNumber = months.get(i);
            int secondFortnight = monthNumber * 2;
            int firstFortnight = secondFortnight - 1;

            String nameMonth = getMonthName(monthNumber);
            // date1 and date2 are the first and the sixteenth of the month. date2 also gives the
            // month's last day for the second label.
            String date1 = "01/" + functions.doubleDigit(monthNumber) + "/" + year;
            String date2 = "16/" + functions.doubleDigit(monthNumber) + "/" + year;
            String lastDay = String.valueOf(functions.getLastDayOfMonth(date2));
            String period2 = " (16-" + lastDay + ")";

            double income1 = getSum("+", "year='" + year + "' AND fortnight='" + firstFortnight + "'");
            double income2 = getSum("+", "year='" + year + "' AND fortnight='" + secondFortnight + "'");

            double expense1 = getSum("-", "year='" + year + "' AND fortnight='" + firstFortnight + "'");
            double expense2 = getSum("-", "year='" + year + "' AND fortnight='" + secondFortnight + "'");

            // The padded fortnight numbers from getBiweekInteger become the row dates that
            // addBannerReportDouble sorts and then unpads.
            String fortnight1 = functions.doubleDigit(functions.getBiweekInteger(date1));
            String fortnight2 = functions.doubleDigit(functions.getBiweekInteger(date2));

            listDouble.add(new ModelReportDouble(nameMonth + " (1-15)", cutMonth(nameMonth) + " (1-15)", fortnight1, income1, expense1));
            listDouble.add(new ModelReportDouble(nameMonth + period2, cutMonth(nameMonth) + period2, fortnight2, income2, expense2));
            sum("+", income1);
            sum("+", income2);

            sum("-", expense1);
            sum("-", expense2);
        }
        // Walks down from the end, so a removal doesn't shift the rows still to be checked. Rows
        // with zero income and zero expense are dropped.
        for (int i = listDouble.size(); i > 0; i--) {
            ModelReportDouble model = listDouble.get(i - 1);
            if (model.getIncome() == 0.00 && model.getExpense() == 0.00) {
                listDouble.remove(i - 1);
            }
        }
        addBannerReportDouble();
    }

    /**
     * Uses the same fortnight scheme as setBiweeklyReportDouble, but sums only the selected sign.
     * Rows with a zero amount are dropped before the banners are added.
     */
    private void setBiweeklyReportSimple() {
        String sign = getSign();
        ArrayList<Integer> months = database.getMonths(year);
        for (int i = 0; i < months.size(); i++) {
            int monthNumber = months.get(i);
            int secondFortnight = monthNumber * 2;
            String nameMonth = getMonthName(monthNumber);

            String date0 = "01/" + functions.doubleDigit(monthNumber) + "/" + year;
            String date1 = "16/" + functions.doubleDigit(monthNumber) + "/" + year;
            String lastDay = String.valueOf(functions.getLastDayOfMonth(date1));
            String period2 = " (16-" + lastDay + ")";

            double amount1 = getSum(sign, "year='" + year + "' AND fortnight='" + (secondFortnight - 1) + "'");
            double amount2 = getSum(sign, "year='" + year + "' AND fortnight='" + secondFortnight + "'");

            String fortnight1 = functions.doubleDigit(functions.getBiweekInteger(date0));
            String fortnight2 = functions.doubleDigit(functions.getBiweekInteger(date1));

            listSimple.add(new ModelReportSimple(nameMonth + " (1-15)", cutMonth(nameMonth) + " (1-15)", fortnight1, sign, amount1));
            listSimple.add(new ModelReportSimple(nameMonth + period2, cutMonth(nameMonth) + period2, fortnight2, sign, amount2));
            sum(sign, amount1);
            sum(sign, amount2);
        }
        for (int i = listSimple.size(); i > 0; i--) {
            ModelReportSimple model = listSimple.get(i - 1);
            if (model.getAmount() == 0.00) {
                listSimple.remove(i - 1);
            }
        }
        addBannerReportSimple();
    }

    /**
     * One row per day of the chosen month and year. The double cursor is ordered by date_idx and
     * sign, and the simple one is filtered to the selected sign.
     */
    private void setDailyReport() {
        sheetName = context.getString(R.string.report_title_daily);
        titleGraph = sheetName + " - " + nameMonth + " " + year;
        if (type == DOUBLE_REPORT) {
            cursor = getCursor("AND year='" + year + "' AND month='" + month + "'", "date_idx, sign");
            setDailyReportDouble();
        } else {
            cursor = getCursor("AND year='" + year + "' AND month='" + month + "' AND sign='" + getSign() + "'", "date_idx");
            setDailyReportSimple();
        }
    }

    /**
     * Works in two passes. The first walks the cursor, which has one row per movement, adds one
     * zero-valued row per new date and places banners as it goes. The second pass sums income and
     * expense for each date with getSum, skipping banner rows. Rows keep the cursor's date order,
     * so no sort follows. The by-period report also uses this with a date range cursor.
     */
    private void setDailyReportDouble() {
        String date, defaultDate, concept;

        if (cursor.moveToFirst()) {
            do {
                defaultDate = getString("date");
                date = functions.getCompleteDate(defaultDate);
                // Verify if exist this date in list
                if (searchDouble(date) == NOT_FOUND) {
                    concept = functions.getDayString(defaultDate);
                    listDouble.add(new ModelReportDouble(date, concept, defaultDate, 0.00, 0.00));
                    // The banner is keyed by the stored date, not the displayed one.
                    setAdReportList(defaultDate);
                }
            } while (cursor.moveToNext());
        }

        if (!listDouble.isEmpty()) {
            for (int i = 0; i < listDouble.size(); i++) {
                ModelReportDouble item = listDouble.get(i);
                if (!item.isAd()) {
                    double income = getSum("+", "date='" + item.getDate() + "'");
                    double expense = getSum("-", "date='" + item.getDate() + "'");
                    item.setIncome(income);
                    item.setExpense(expense);
                    listDouble.set(i, item);
                    sum("+", income);
                    sum("-", expense);
                }
            }
        }
    }

    /**
     * Same two passes as setDailyReportDouble, keyed by the displayed date. A row takes the sign
     * of its first movement, which is always the selected sign because the cursor is filtered by
     * it. Its amount comes from getSum with that sign.
     */
    private void setDailyReportSimple() {
        String date, defaultDate, concept, sign;
        if (cursor.moveToFirst()) {
            do {
                defaultDate = getString("date");
                date = functions.getDateToDisplay(defaultDate);
                sign = getString("sign");
                // Verify if exist this date in list
                if (searchSimple(date) == NOT_FOUND) {
                    date = functions.getDateToDisplay(defaultDate);
                    concept = functions.getDayString(defaultDate);
                    listSimple.add(new ModelReportSimple(date, concept, defaultDate, sign, 0.00));
                    setAdReportList(defaultDate);
                }
            } while (cursor.moveToNext());
        }

        if (!listSimple.isEmpty()) {
            for (int i = 0; i < listSimple.size(); i++) {
                ModelReportSimple item = listSimple.get(i);
                if (!item.isAd()) {
                    double amount = getSum(item.getSign(), "date='" + item.getDate() + "'");
                    item.setAmount(amount);
                    listSimple.set(i, item);
                    sum(item.getSign(), amount);
                }
            }
        }
    }

    /**
     * The spinners are null-checked. The two image buttons must already be bound by onCreateView.
     */
    private void setEnableControls(boolean state) {
        // Enable view controls and buttons
        if (spinnerType != null)
            spinnerType.setEnabled(state);
        if (spinnerPeriod != null)
            spinnerPeriod.setEnabled(state);
        if (spinnerLeft != null)
            spinnerLeft.setEnabled(state);
        if (spinnerRight != null)
            spinnerRight.setEnabled(state);
        buttonExport.setEnabled(state);
        buttonGraph.setEnabled(state);
    }

    /**
     * Monthly totals for the chosen year. The graph title includes that year.
     */
    private void setMonthlyReport() {
        sheetName = context.getString(R.string.report_title_monthly);
        titleGraph = sheetName + " - " + year;
        // Set list of expenses on a year
        if (type == DOUBLE_REPORT)
            setMonthlyReportDouble();
        else
            setMonthlyReportSimple();
    }

    /**
     * One row per month returned by getMonths for the year. Each row is labelled with the month
     * name and dated with the padded month number, so the sort in addBannerReportDouble puts '09'
     * before '10'. Months with no income and no expense are removed by the backward loop before
     * the banners are added.
     */
    private void setMonthlyReportDouble() {
        cursor = getCursor("AND year='" + year + "'", "month, sign");
        ArrayList<Integer> months = database.getMonths(year);
        for (int i = 0; i < months.size(); i++) {
            int monthNumber = months.get(i);
            String nameMonth = getMonthName(monthNumber);

            double income = getSum("+", "year='" + year + "' AND month='" + monthNumber + "'");
            double expense = getSum("-", "year='" + year + "' AND month='" + monthNumber + "'");

            listDouble.add(new ModelReportDouble(nameMonth, nameMonth, functions.doubleDigit(monthNumber), income, expense));
            sum("+", income);
            sum("-", expense);
        }
        for (int i = listDouble.size(); i > 0; i--) {
            ModelReportDouble model = listDouble.get(i - 1);
            if (model.getIncome() == 0.00 && model.getExpense() == 0.00) {
                listDouble.remove(i - 1);
            }
        }
        addBannerReportDouble();
    }

    /**
     * Same as setMonthlyReportDouble, but sums only the selected sign. Months with a zero amount
     * are dropped.
     */
    private void setMonthlyReportSimple() {
        String sign = getSign();
        cursor = getCursor("AND year='" + year + "' AND sign='" + sign + "'", "month");
        ArrayList<Integer> months = database.getMonths(year);
        for (int i = 0; i < months.size(); i++) {
            int monthNumber = months.get(i);
            String nameMonth = getMonthName(monthNumber);
            double amount = getSum(sign, "year='" + year + "' AND month='" + monthNumber + "'");
            listSimple.add(new ModelReportSimple(nameMonth, nameMonth, functions.doubleDigit(monthNumber), sign, amount));
            sum(sign, amount);
        }
        for (int i = listSimple.size(); i > 0; i--) {
            ModelReportSimple model = listSimple.get(i - 1);
            if (model.getAmount() == 0.00) {
                listSimple.remove(i - 1);
            }
        }
        addBannerReportSimple();
    }

    /**
     * Lists each movement of dateReport on its own, not as a total. The label is the category, and
     * each row keeps its detail, its account and the account's currency code. No totals are summed
     * here; updateViews calls updateBalance for this period. Rows go into listSimple whatever the
     * type.
     */
    private void setReportByDay() {

        sheetName = context.getString(R.string.report_title_per_day);
        titleGraph = sheetName + " - " + functions.getDateToDisplay(dateReport);

        // The three types differ only in the sign filter added to the day's criteria.
        switch (type) {
            case DOUBLE_REPORT:
                cursor = getCursor("AND date='" + dateReport + "'", "date_idx");
                break;
            case INCOME_SIMPLE:
                cursor = getCursor("AND date='" + dateReport + "' AND sign='+'", "date_idx");
                break;
            case EXPENSE_SIMPLE:
                cursor = getCursor("AND date='" + dateReport + "' AND sign='-'", "date_idx");
                break;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    double amount = getAmount();
                    String concept = getString("category");
                    String sign = getString("sign");
                    String detail = getString("detail");
                    String account = getString("account");
                    String isoCode = database.getISOCodeFromAccount(account);
                    Log.i(TAG, concept + ", " + amount + " " + sign);
                    listSimple.add(new ModelReportSimple(concept, "", dateReport, sign, amount, detail, account, isoCode));
                    setAdReportList(dateReport);
                } while (cursor.moveToNext());
            }
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Turns the two dates into date_idx bounds, from 00:00:00 on the first day to 23:59:59 on the
     * last, so BETWEEN includes the movements of both end days. It then reuses the daily builders
     * to give one row per date in the range.
     */
    private void setReportByPeriod() {

        String dateIdx1 = functions.getDateIdx(datePeriod1, "00:00:00");
        String dateIdx2 = functions.getDateIdx(datePeriod2, "23:59:59");

        sheetName = context.getString(R.string.report_title_by_period);
        titleGraph = sheetName + " - " + functions.getDateToDisplay(datePeriod1) + " " + context.getString(R.string.to) + " " + functions.getDateToDisplay(datePeriod2);

        switch (type) {
            case DOUBLE_REPORT:
                cursor = getCursor("AND date_idx BETWEEN '" + dateIdx1 + "' AND '" + dateIdx2 + "'", "date_idx");
                setDailyReportDouble();
                break;
            case INCOME_SIMPLE:
                cursor = getCursor("AND date_idx BETWEEN '" + dateIdx1 + "' AND '" + dateIdx2 + "' AND sign='+'", "date_idx");
                setDailyReportSimple();
                break;
            case EXPENSE_SIMPLE:
                cursor = getCursor("AND date_idx BETWEEN '" + dateIdx1 + "' AND '" + dateIdx2 + "' AND sign='-'", "date_idx");
                setDailyReportSimple();
                break;
        }
    }

    /**
     * Cuts the label to getMaxLength characters and appends '...'. With a maximum of 20, a
     * 25-character name shows its first 20 characters plus '...'. Because the test is >=, a name
     * of exactly 20 characters also gets '...'.
     */
    private void setTextSelectedAccount(String value) {
        if (value.length() >= functions.getMaxLength()) {
            value = value.substring(0, functions.getMaxLength()) + "...";
            textSelectedAccount.setText(value);
        } else {
            textSelectedAccount.setText(value);
        }
    }

    /**
     * Weekly totals for the chosen year.
     */
    private void setWeeklyReport() {
        sheetName = context.getString(R.string.report_title_weekly);
        titleGraph = sheetName + " - " + year;
        // Create the weekly report
        if (type == DOUBLE_REPORT)
            setWeeklyReportDouble();
        else
            setWeeklyReportSimple();
    }

    /**
     * Walks the distinct week and date pairs of the year. The first date seen in a week adds that
     * week's row, indexed by the week's period text from getWeekPeriod and holding the income and
     * expense sums for the week number. The padded week number is the row date and also keys the
     * banner. No sort follows, so the rows keep the cursor's date order.
     */
    private void setWeeklyReportDouble() {
        int week;
        String date, defaultDate;
        cursor = getCursorDistinct("AND year='" + year + "'");
        if (cursor.moveToFirst()) {
            do {
                week = getInteger("week");
                defaultDate = getString("date");
                date = functions.getWeekPeriod(defaultDate);

                if (searchDouble(date) == NOT_FOUND) {
                    String paddedWeek = functions.doubleDigit(week);
                    double income = getSum("+", "week='" + week + "' AND year='" + year + "'");
                    double expense = getSum("-", "week='" + week + "' AND year='" + year + "'");
                    listDouble.add(new ModelReportDouble(date, String.valueOf(week), paddedWeek, income, expense));

                    sum("+", income);
                    sum("-", expense);
                    setAdReportList(paddedWeek);
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Uses the ordinary cursor filtered by sign, so it visits every movement. searchSimple keeps
     * one row per week period, with the sum taken for that week and sign.
     */
    private void setWeeklyReportSimple() {
        int week;
        String date, defaultDate, sign;
        cursor = getCursor("AND year='" + year + "' AND sign='" + getSign() + "'", "date_idx");
        if (cursor.moveToFirst()) {
            do {

                week = getInteger("week");
                defaultDate = getString("date");
                date = functions.getWeekPeriod(defaultDate);

                if (searchSimple(date) == NOT_FOUND) {
                    String paddedWeek = functions.doubleDigit(week);
                    sign = getString("sign");
                    double amount = getSum(sign, "week='" + week + "' AND year='" + year + "'");
                    listSimple.add(new ModelReportSimple(date, String.valueOf(week), paddedWeek, sign, amount));

                    sum(sign, amount);
                    setAdReportList(paddedWeek);
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * item chooses which date the picked day replaces. REPORT_BY_DAY sets dateReport and rebuilds
     * at once. REPORT_BY_PERIOD sets the range start and REPORT_DAILY the range end; both wait for
     * the OK button of the period dialog. The calendar opens on the date it would replace. An
     * empty result changes nothing.
     */
    private void showDialogCalendar(TextView spinner, int item) {

        String date = dateReport;
        switch (item) {
            case REPORT_BY_PERIOD:
                date = datePeriod1;
                break;
            case REPORT_DAILY:
                date = datePeriod2;
                break;
        }

        DialogCalendar newCalendar = DialogCalendar.newInstance(context, date, selectedDate -> {
            if (!selectedDate.isEmpty()) {
                spinner.setText(functions.getDateToDisplay(selectedDate));
                switch (item) {
                    case REPORT_BY_DAY:
                        dateReport = selectedDate;
                        updateOnBackground();
                        break;
                    case REPORT_BY_PERIOD:
                        datePeriod1 = selectedDate;
                        break;
                    case REPORT_DAILY:
                        datePeriod2 = selectedDate;
                        break;
                }
            }
        });
        newCalendar.show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * For any period except by day, opens the movements behind a tapped row. Its criteria come
     * from the row: the date itself for daily and by-period rows, and the week number from the
     * label for weekly rows. Fortnight and month rows use their unpadded number with the chosen
     * year. Annual rows use the year. The header total is income minus expense for double rows and
     * the row amount for simple rows.
     */
    private void showDialogDetail(int position) {
        if (period != REPORT_BY_DAY) {

            String date = "", concept = "", signFilter = "";
            double amount = 0;

            if (type == DOUBLE_REPORT) {
                // Income - Expense - Balance
                ModelReportDouble item = listDouble.get(position);
                date = item.getDate();
                concept = item.getLabel();
                amount = item.getIncome() - item.getExpense();
            } else {
                // Income or Expense
                ModelReportSimple item = listSimple.get(position);
                date = item.getDate();
                concept = item.getLabel();
                amount = item.getAmount();
                // Simple rows restrict the listing to their own sign.
                signFilter = "AND sign='" + item.getSign() + "'";
            }
            String criteria = "";
            switch (period) {
                case REPORT_BY_PERIOD:
                case REPORT_DAILY:
                    criteria = "date='" + date + "'";
                    break;
                case REPORT_WEEKLY:
                    // Weekly rows keep the plain week number in their label, for example '7',
                    // which matches the week column.
                    criteria = "week='" + concept + "' AND year='" + year + "'";
                    break;
                case REPORT_BIWEEKLY:
                    criteria = "fortnight='" + date + "' AND year='" + year + "'";
                    break;
                case REPORT_MONTHLY:
                    criteria = "month='" + date + "' AND year='" + year + "'";
                    break;
                case REPORT_ANNUALLY:
                    criteria = "year='" + date + "'";
                    break;
            }

            // Reset for each dialog. Tapping a movement sets it, so that dismissing the dialog
            // rebuilds the report.
            isEdited = false;
            // Show dialog with details
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
            final ListView listDetail = customDialog.setListViewDialog(R.id.listDetail, 5);
            final TextView textTotal = customDialog.setTotalText(R.id.textTotal);
            final Button buttonExportFile = customDialog.setButtonDialog(R.id.buttonExport);
            final Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

            textTotal.setText(currency.format(amount));

            final TextView textCurrencyUsed = customDialog.setTextDialog(R.id.textCurrencyUsed);

            if (currency.isCurrencyHidden()) {
                String text = context.getString(R.string.currency_used) + " " + currency.getIsoCode();
                textCurrencyUsed.setText(text);
                textCurrencyUsed.setVisibility(View.VISIBLE);
            } else {
                textCurrencyUsed.setVisibility(View.GONE);
            }

            preferences.edit().putString("sum_where", criteria).apply();
            // Get table movements including transfers
            final Cursor cursor = getCursor("AND " + criteria + " " + signFilter, "date_idx, sign");
            final AdapterList adapterList = new AdapterList(context, cursor, database, functions, currency, TEXT_SMALL, true);
            listDetail.setAdapter(adapterList);
            // MenuRecords receives the adapter and the total text of this dialog, so it can act on
            // the tapped movement.
            listDetail.setOnItemClickListener((parent, viewClicked, position1, id) -> {
                isEdited = true;
                MenuRecords menu = new MenuRecords(context, adapterList);
                menu.setValues(id, "*");
                menu.setTotal(textTotal);
                menu.show(viewClicked);
            });

            // With no movements, the export button is hidden.
            if (cursor.getCount() == 0) {
                buttonExportFile.setVisibility(View.INVISIBLE);
            }

            buttonExportFile.setOnClickListener(view -> {
                // Export file
                FileShare fileShare = new FileShare(context);
                fileShare.setFileExcelFromMovementList(cursor);
            });

            buttonClose.setOnClickListener(view -> dialog.dismiss());

            dialog.setOnDismissListener(dialogInterface -> {

                // Close dialog
                if (isEdited) {
                    updateOnBackground();
                }
                // This cursor belongs to the dialog and is closed here, when it is dismissed by
                // Close, back or a tap outside. The Export button reads it while it is open.
                cursor.close();
            });
        }

    }

    /**
     * Positions are 0-based and months are 1-based: tapping the third entry sets month 3 and its
     * name. Any pick rebuilds the report.
     */
    private void showDialogMonths(TextView spinnerMonths) {
        // Show months list
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        List<String> array = functions.getListFromResource(R.array.months);
        // Create the list, and assign the selection
        ListView listView = functions.createListToChoose(dialog, spinnerMonths.getText().toString(), array);

        listView.setOnItemClickListener((arg0, arg1, position, arg3) -> {
            month = position + 1;
            nameMonth = array.get(position);
            spinnerMonths.setText(nameMonth);
            // Close dialog
            dialog.dismiss();
            updateOnBackground();

        });

    }

    /**
     * The current period's name marks the selection. The tapped position becomes the new period
     * code, so the order of R.array.reports_02 must stay aligned with the REPORT_* constants.
     */
    private void showDialogPeriods() {
        // Show periods list
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        // Create the list, and assign the selection
        ListView listView = functions.createListToChoose(dialog, listPeriods.get(period), listPeriods);

        listView.setOnItemClickListener((arg0, arg1, position, arg3) -> {
            spinnerPeriod.setText(listPeriods.get(position));
            period = position;

            // Close dialog
            dialog.dismiss();
            updateOnBackground();
        });
    }

    /**
     * Each date spinner opens the calendar for one end of the range, and datePeriod1 or
     * datePeriod2 is written as soon as a day is picked. OK rebuilds the report with the range.
     * Cancel closes the dialog without a rebuild.
     */
    private void showDialogSelectPeriod() {
        // Show dialog to select two dates
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_period, true);

        TextView textActualPeriod = customDialog.setTextDialog(R.id.text1);
        TextView textPeriod = customDialog.setTextDialog(R.id.text2);
        TextView spinnerPeriod1 = customDialog.setSpinnerDialog(R.id.textDate1);
        TextView spinnerPeriod2 = customDialog.setSpinnerDialog(R.id.textDate2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        spinnerPeriod1.setText(functions.getDateToDisplay(datePeriod1));
        spinnerPeriod2.setText(functions.getDateToDisplay(datePeriod2));

        spinnerPeriod1.setOnClickListener(view -> {
            showDialogCalendar(spinnerPeriod1, REPORT_BY_PERIOD);
        });
        spinnerPeriod2.setOnClickListener(view -> {
            showDialogCalendar(spinnerPeriod2, REPORT_DAILY);
        });
        buttonOk.setOnClickListener(view -> {
            updateOnBackground();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

    /**
     * The tapped position becomes type, so the order of R.array.reports_01 must match
     * DOUBLE_REPORT, INCOME_SIMPLE and EXPENSE_SIMPLE.
     */
    private void showDialogTypes() {
        // Show dialog to select Income or Expense

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        // Create the list, and assign the selection
        ListView listView = functions.createListToChoose(dialog, listTypes.get(type), listTypes);

        listView.setOnItemClickListener((arg0, arg1, position, arg3) -> {
            spinnerType.setText(listTypes.get(position));
            type = position;

            // Close dialog
            dialog.dismiss();
            updateOnBackground();
        });
    }

    /**
     * Years are listed newest first. The picked text is parsed into year, and the report is
     * rebuilt.
     */
    private void showDialogYears(TextView spinnerYears) {
        // Show years list
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // Create the list, and assign the selection
        List<String> years = database.getYears("DESC");

        ListView listView = functions.createListToChoose(dialog, spinnerYears.getText().toString(), years);

        listView.setOnItemClickListener((arg0, arg1, position, arg3) -> {
            String selectedYear = years.get(position);
            spinnerYears.setText(selectedYear);
            year = functions.strToInt(selectedYear);
            // Close dialog
            dialog.dismiss();
            updateOnBackground();
        });
    }

    /**
     * The last two entries of the list are special choices. With five entries, position 4 selects
     * all accounts, position 3 opens the multiple selection dialog, and positions 0 to 2 each
     * select one account.
     */
    private void showPopupAccounts(View view) {
        final List<ModelAccounts> list = functions.getListRowAccounts(database);
        PopupWindow popupWindow = customDialog.buildPopupWindow(view);
        ListView listView = new ListView(context);

        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, functions.isTablet(), list);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // Select account
            popupWindow.dismiss();
            if (position == list.size() - 1) {
                // All accounts
                saveAccountSelection(SELECTION_ALL_ACCOUNTS);
                database.selectAllAccounts();
                setAccount("");
            } else if (position == list.size() - 2) {
                saveAccountSelection(SELECTION_MULTIPLE);
                // The report is rebuilt only when that dialog's OK succeeds.
                dialogMultiSelection();
            } else {
                saveAccountSelection(SELECTION_ONE_ACCOUNT);
                String account = list.get(position).getAccount();
                setAccount(account);
            }
        });
        customDialog.displayPopup(popupWindow, view, listView);
    }

    /**
     * Swings the empty-state layout for one second. It also runs when that layout is tapped.
     */
    private void startAnimation() {
        YoYo.with(Techniques.Swing)
                .duration(1000)
                .playOn(linearLayoutEmpty);

    }

    /**
     * Any sign other than '+' counts as an expense.
     */
    private void sum(String sign, double amount) {
        if (sign.equals("+"))
            totalIncome += amount;
        else
            totalExpense += amount;
    }

    /**
     * Only the by-day report uses this, because setReportByDay adds no totals. It runs on the main
     * thread from updateViews. With several or all accounts chosen, an amount in another currency
     * is multiplied by its account's rate: 10.00 at a rate of 0.5 adds 5.00. Amounts in the app
     * currency, and every amount when one account is chosen, are added unchanged. Banner rows are
     * skipped.
     */
    private void updateBalance() {
        // Update total balance, including all accounts
        for (int i = 0; i < listSimple.size(); i++) {
            ModelReportSimple model = listSimple.get(i);
            if (!model.isAd()) {
                String sign = model.getSign();
                String account = model.getAccount();
                double amount = model.getAmount();
                if (accountSelection != SELECTION_ONE_ACCOUNT) {
                    // Multiple selection or all accounts
                    double rate = database.getRateFromAccount(account);
                    if (!appIsoCode.equals(model.getIsoCode())) {
                        // Different currency
                        if (sign.equals("+")) {
                            totalIncome += amount * rate;
                        } else {
                            totalExpense += amount * rate;
                        }
                    } else {
                        // Same currency
                        sum(sign, amount);
                    }
                } else {
                    // One account
                    sum(sign, amount);
                }
            }
        }
    }

    /**
     * Hides the progress layout. With rows, it shows the list, the buttons and the three totals;
     * income 120 and expense 45 show a balance of 75. It shows the currency note when the currency
     * is hidden. With no rows, it shows and animates the empty layout.
     */
    private void updateControls(boolean isEmpty) {
        layoutProgress.setVisibility(View.GONE);
        if (!isEmpty) {
            buttonGraph.setVisibility(View.VISIBLE);
            buttonExport.setVisibility(View.VISIBLE);
            listReport.setVisibility(View.VISIBLE);
            textIncome.setVisibility(View.VISIBLE);
            textExpense.setVisibility(View.VISIBLE);
            textBalance.setVisibility(View.VISIBLE);
            linearLayoutEmpty.setVisibility(View.GONE);
            textIncome.setText(currency.format(totalIncome));
            textExpense.setText(currency.format(totalExpense));
            textBalance.setText(currency.format(totalIncome - totalExpense));
            if (currency.isCurrencyHidden()) {
                String text = context.getString(R.string.currency_used) + " " + currency.getIsoCode();
                textCurrencyUsed.setText(text);
                textCurrencyUsed.setVisibility(View.VISIBLE);
            } else {
                textCurrencyUsed.setVisibility(View.GONE);
            }
        } else {
            buttonGraph.setVisibility(View.INVISIBLE);
            buttonExport.setVisibility(View.INVISIBLE);
            linearLayoutEmpty.setVisibility(View.VISIBLE);
            listReport.setVisibility(View.GONE);
            textIncome.setVisibility(View.INVISIBLE);
            textExpense.setVisibility(View.INVISIBLE);
            textBalance.setVisibility(View.INVISIBLE);
            textCurrencyUsed.setVisibility(View.GONE);
            startAnimation();
        }
    }

    /**
     * Binds the rows, then copies each non-banner row into the chart lists and into the CSV and
     * export lists. The row number given to both export lists is the row's position in listDouble
     * plus one. Runs on the main thread after the build.
     */
    private void updateListReportDouble() {
        AdapterReportsDouble adapter = new AdapterReportsDouble(context, currency, listDouble);
        listReport.setAdapter(adapter);

        if (!listDouble.isEmpty()) {
            for (int i = 0; i < listDouble.size(); i++) {
                ModelReportDouble item = listDouble.get(i);
                if (!item.isAd()) {
                    listLabels.add(item.getLabel());
                    listIncomes.add(item.getIncome());
                    listExpenses.add(item.getExpense());
                    listCSV.add(convertToArray(String.valueOf(i + 1), item.getTitle(), currency.format(item.getIncome()), currency.format(item.getExpense()), ""));
                    ModelExport model = new ModelExport(i + 1, item.getTitle(), item.getIncome(), item.getExpense(), "");
                    listExport.add(model);
                }
            }
            updateControls(false);
        } else {
            updateControls(true);
        }

    }

    private void updateListReportSimple() {

        // Movements of the by-day report are aligned to the start, and the totals of the other
        // reports to the end.
        final int gravity = period == REPORT_BY_DAY ? Gravity.START : Gravity.END;

        AdapterReportsSimple adapter = new AdapterReportsSimple(context, currency, listSimple, gravity);
        listReport.setAdapter(adapter);

        if (!listSimple.isEmpty()) {
            for (int i = 0; i < listSimple.size(); i++) {
                ModelReportSimple item = listSimple.get(i);
                if (!item.isAd()) {
                    double income;
                    double expense;
                    // For the export lists, a '+' row's amount goes in the income column and any
                    // other row's amount in the expense column. The other column gets 0.00.
                    if (item.getSign().equals("+")) {
                        income = item.getAmount();
                        expense = 0.00;
                    } else {
                        income = 0.00;
                        expense = item.getAmount();
                    }
                    listLabels.add(item.getLabel());
                    listIncomes.add(item.getAmount());
                    listExpenses.add(item.getAmount());
                    listCSV.add(convertToArray(String.valueOf(i + 1), item.getConcept(), currency.format(income), currency.format(expense), item.getDetail()));
                    ModelExport model = new ModelExport(i + 1, item.getConcept(), income, expense, item.getDetail());
                    listExport.add(model);
                }
            }
            updateControls(false);
        } else {
            updateControls(true);
        }
    }

    /**
     * Sets nameMonth only for a month in 1..12. Any other value leaves nameMonth unchanged.
     */
    private void updateNameMonth() {
        List<String> array = functions.getListFromResource(R.array.months);
        try {
            int m = month - 1;
            if (m >= 0 && m <= 11)
                nameMonth = array.get(m);
        } catch (NumberFormatException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: " + e.getMessage());
            // Fall back to the first month
            nameMonth = array.get(0);
            month = 1;
        }
    }

    /**
     * Runs on the main thread for the latest request only. The by-day report totals its movements
     * in updateBalance before listing them and never offers the graph. Other periods list double
     * or simple rows by type.
     */
    private void updateViews() {

        setEnableControls(true);

        if (period == REPORT_BY_DAY) {
            updateBalance();
            updateListReportSimple();
            buttonGraph.setVisibility(View.INVISIBLE);
        } else {
            if (type == DOUBLE_REPORT)
                updateListReportDouble();
            else
                updateListReportSimple();
        }
    }

    /**
     * The host context is kept and cast to Activity, so the fragment must be hosted by an
     * Activity. The cast result is used for the graph screen's transition.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (Activity) context;
    }

    /**
     * Creates the helpers and restores the saved choices with defaults: double report, monthly
     * period, today's date and its month and year. It then binds and themes the views, wires the
     * listeners, requests an interstitial and starts the first build.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reports_by_date, container, false);

        currency = new Currency(context);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        purchaseManager = new PurchaseManager(context);
        Theme theme = new Theme(context, view);
        preferences = functions.getSharedPreferences();
        // Defaults to a single account, so updateBalance does no rate conversion until another
        // mode is saved.
        accountSelection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        appIsoCode = database.getISOCode();
        // Initialize AdMob
        BannerManager bannerManager = new BannerManager(context);
        // Three banners are created for setAdReportList to rotate through, which is why numberAd
        // never goes past 2.
        listAds.add(bannerManager.getItemBanner());
        listAds.add(bannerManager.getItemBanner());
        listAds.add(bannerManager.getItemBanner());

        // Initialize
        type = preferences.getInt("report_date_type", DOUBLE_REPORT);
        period = preferences.getInt("report_date_period", REPORT_MONTHLY);
        dateReport = preferences.getString("report_date_date", functions.getDate());
        // The month and year defaults derive from dateReport, which may itself be the saved day.
        month = preferences.getInt("report_date_month_number", functions.getMonthInteger(dateReport));
        year = preferences.getInt("report_date_year_number", functions.getYearInteger(dateReport));
        datePeriod1 = preferences.getString("report_date_period_1", functions.getDate());
        datePeriod2 = preferences.getString("report_date_period_2", functions.getDate());

        // Update name of month based on the month selected
        updateNameMonth();
        // Create the list of report types
        listTypes = functions.getListFromResource(R.array.reports_01);
        // Create the list of periods to select
        listPeriods = functions.getListFromResource(R.array.reports_02);

        // Button to show popup with list of actual accounts
        ActivityMain.actionButtonAccount.setOnClickListener(view1 -> showPopupAccounts(ActivityMain.toolbar));

        // Get controls
        textSelectedAccount = theme.setTextView(R.id.textSelectedAccount);
        setTextSelectedAccount(functions.getSelectedAccounts(database));

        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        linearLayoutEmpty = view.findViewById(R.id.layoutEmpty);
        theme.setImageView(R.id.imageSadFace);
        theme.setTextView(R.id.textMessage);
        layoutProgress = view.findViewById(R.id.layoutProgress);
        theme.setTextView(R.id.textProgress);
        spinnerType = theme.setSpinner(R.id.spinnerType);
        spinnerPeriod = theme.setSpinner(R.id.spinnerPeriod);
        spinnerLeft = theme.setSpinner(R.id.spinnerLeft);
        spinnerRight = theme.setSpinner(R.id.spinnerRight);
        listReport = theme.setListView(R.id.listReports, 5);
        textIncome = theme.setTotalText(R.id.textIncome);
        textExpense = theme.setTotalText(R.id.textExpense);
        textBalance = theme.setTotalText(R.id.textBalance);
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);
        buttonGraph = theme.setImageButton(R.id.buttonGraph);
        buttonExport = theme.setImageButton(R.id.buttonExport);

        // Set default value to controls
        spinnerType.setText(listTypes.get(type));
        // The saved codes index the name lists directly, so they must lie within the bounds of
        // those arrays.
        spinnerPeriod.setText(listPeriods.get(period));

        // Events
        linearLayoutEmpty.setOnClickListener(view1 -> startAnimation());

        // The tapped position indexes listDouble or listSimple in showDialogDetail.
        listReport.setOnItemClickListener((arg0, arg1, position, arg3) -> showDialogDetail(position));

        spinnerType.setOnClickListener(view12 -> showDialogTypes());

        spinnerPeriod.setOnClickListener(view13 -> showDialogPeriods());

        // The graph screen gets its title and report kind through preferences, written before it
        // starts.
        buttonGraph.setOnClickListener(view14 -> {
            // Show graph
            preferences.edit().putString("report_title_graph", titleGraph).apply();
            preferences.edit().putString("report_type_graph", "reports_by_date").apply();

            Intent intent = new Intent(context, ActivityGraph.class);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        });

        // Exports the sheet built by the last updateListReport* call.
        buttonExport.setOnClickListener(view15 -> {
            // Export reports to file
            FileShare fileShare = new FileShare(context);
            fileShare.setFileExcelFromReportByDate(sheetName, period, listCSV, listExport);
        });
        // Initialize Interstitial ad
        interstitialManager = new InterstitialManager(context);
        interstitialManager.requestNewInterstitial(R.string.id_interstitial_reports_by_date);
        // Update Labels and Buttons
        updateOnBackground();
        return view;
    }

    /**
     * The field cursor is closed at destruction if a build left it assigned.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cursor last assigned by a report builder is closed here, if createReport has not
        // closed it already. Detail-dialog cursors are closed when their dialog is dismissed.
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * A new SetAnalytics is created on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Register we are in "Reports by date" - Google Analytics
        new SetAnalytics(context);
    }

    /**
     * prepareViews runs on the calling (main) thread: it shows the progress layout and disables
     * the controls. The lists are cleared and the report is built on a new single-thread
     * executor, shut down once the build is queued, and view updates are posted back to the main
     * looper.
     */
    public void updateOnBackground() {
        prepareViews();
        // Each call takes a new number. Example: calls 1, 2 and 3 arrive in quick succession while
        // call 1 is building. Calls 2 and 3 wait for the lock. Call 2 finds requests is 3 and
        // skips. Call 3 builds, and only its post updates the views.
        int request = ++requests;
        // Each call gets a new executor, so builds can be queued on separate threads. The lock
        // inside keeps them running one at a time.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Builds run one at a time, and only for the newest request: an older one that a
            // newer request has overtaken skips the build and updateViews.
            synchronized (this) {
                if (request == requests) {
                    clearVariables();
                    createReport();
                }
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() ->
            {
                // The interstitial call is posted for every request, stale ones included. Only the
                // view update depends on the two checks.
                interstitialManager.showInterstitial();
                if (isFragmentSafe() && request == requests) {
                    updateViews();
                }
            });
        });
        // shutdown lets the queued task finish, and the thread ends after it.
        executor.shutdown();
    }

    /**
     * Packs one export row in the column order number, concept, income, expense, detail.
     */
    private String[] convertToArray(String title, String concept, String income, String expense, String detail) {
        // Convert to array to export to CSV string
        String[] filas = new String[5];
        filas[0] = title;
        filas[1] = concept;
        filas[2] = income;
        filas[3] = expense;
        filas[4] = detail;
        return filas;
    }
}

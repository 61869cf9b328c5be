/*
 * Builds a screen that totals income or expense movements per category, for a chosen day, date
 * range, week, fortnight, month or year, across the accounts selected in the database. Each
 * selector dialog updates the period fields and calls updateOnBackground. That method shows a
 * progress state, runs createReport on a worker thread, then refreshes the list and total on the
 * main thread. createReport filters movements with SQL fragments, merges rows by category and
 * sorts them by amount. Report settings are saved by saveChanges after each build and read back in
 * onCreateView, so the last report reopens; graph and export first copy the grouped rows through
 * updateListToExport.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityGraph;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.adapters.AdapterReportsByCategory;
import mic.app.gastosdiarios.ads.InterstitialManager;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileShare;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.models.ModelReportCategory;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.MenuRecords;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Fragment whose report state lives in instance fields shared by the selector dialogs, the worker
 * build and the view refresh, so a change to one period field is picked up by the next
 * updateOnBackground call.
 */
public class FragmentReportByCategory extends Fragment {

    private static final String TAG = "REPORT_BY_CATEGORY";
    /**
     * Static, so every instance shares them and other classes can read them through the public
     * getters without holding this fragment; only updateListToExport fills them, in sorted report
     * order.
     */
    private static final List<String> listCategories = new ArrayList<>();
    private static final List<String> listLabels = new ArrayList<>();
    private static final List<Double> listAmounts = new ArrayList<>();
    /**
     * One entry per category for the current report; createReport clears and rebuilds it, and both
     * the list adapter and the category tap handler index into it by position.
     */
    private final List<ModelReportCategory> listModelReportCategory = new ArrayList<>();
    /**
     * Parallel export rows: listCSV holds display strings (position, title, formatted amount)
     * while listExport keeps the raw amount; both are rebuilt together in updateListToExport.
     */
    private final List<String[]> listCSV = new ArrayList<>();
    private final List<ModelExport> listExport = new ArrayList<>();

    /**
     * Stored in accountSelection and the "account_selection" preference; only
     * SELECTION_ONE_ACCOUNT changes behavior here, by turning off currency conversion in
     * getAmountExChange.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;
    /**
     * These values are used as positions in listPeriods (showDialogPeriods sets period =
     * position), so their order must match the resource array.
     */
    private static final int REPORT_BY_DAY = 0;
    private static final int REPORT_BY_PERIOD = 1;
    private static final int REPORT_BY_WEEK = 2;
    private static final int REPORT_BY_BIWEEK = 3;
    private static final int REPORT_BY_MONTH = 4;
    private static final int REPORT_BY_YEAR = 5;
    /**
     * Equals the index of "expense" in listTypes (income 0, expense 1). getSign maps type 0 to
     * "+" and any other value to "-".
     */
    private static final int REPORT_BY_EXPENSE = 1;
    /**
     * Set when a row in the detail dialog is tapped, so dismissing that dialog triggers a full
     * rebuild.
     */
    private boolean isEdited;
    /**
     * Only the yearly report reads it in createReport, where it swaps the single-year filter for
     * one covering every year.
     */
    private boolean isAllYears;
    /**
     * Incremented on the main thread for each updateOnBackground call; volatile so the worker
     * thread and the posted refresh compare their captured id against the newest value.
     */
    private volatile int requests = 0;
    /**
     * Week, fortnight and month are 1-based, because the dialogs store position + 1; period
     * indexes listPeriods and type indexes listTypes.
     */
    private int accountSelection;
    private int year;
    private int month;
    private int week;
    private int biweek;
    private int period;
    private int type;
    /**
     * Sum of the converted amounts of every row in the current report; reset at the start of
     * createReport and shown by updateViews.
     */
    private double totalAmount = 0;
    /**
     * Used as the sheet name on export and as the first part of titleGraph.
     */
    private String sheetName;
    private String titleGraph;
    private String appIsoCode;
    private String nameMonth;
    private String dateReport;
    private String datePeriod1;
    private String datePeriod2;
    /**
     * Filters built by createReport: whereCursor carries the account clause, the period clause and
     * the sign, while whereSum carries only the period clause; showDialogDetail adds a category
     * clause to both.
     */
    private String whereCursor;
    private String whereSum;
    /**
     * Report cursor opened and closed inside createReport; onDestroy also closes it if it is set.
     */
    private Cursor cursor;
    private Context context;
    private Activity activity;
    private Currency currency;
    private Database database;
    private Functions functions;
    private CustomDialog customDialog;
    private SharedPreferences preferences;
    private InterstitialManager interstitialManager;
    private List<String> listTypes = new ArrayList<>();
    private List<String> listPeriods = new ArrayList<>();
    private LinearLayout layoutEmpty;
    private LinearLayout layoutProgress;
    private TextView textTotal;
    private TextView textCurrencyUsed;
    private TextView textSelectedAccount;
    private TextView spinnerType;
    private TextView spinnerPeriod;
    private TextView spinnerLeft;
    private TextView spinnerRight;
    private ImageButton buttonGraph;
    private ImageButton buttonExport;
    private ListView listReport;

    /**
     * Android recreates fragments through a public no-argument constructor, so all setup happens
     * in onAttach and onCreateView.
     */
    public FragmentReportByCategory() {
    }

    /**
     * Runs on the worker thread started by updateOnBackground; it rebuilds whereCursor, whereSum,
     * sheetName and titleGraph for the current period, then refills listModelReportCategory and
     * totalAmount from the matching movements.
     */
    private void createReport() {
        String dateIdx1;
        String dateIdx2;
        String sign = getSign();
        // The account filter comes first, and every period case appends its own clause with a
        // leading AND.
        whereCursor = database.getSqlAccounts() + " ";

        // For example, a monthly expense report for month 3 appends AND month='3' AND
        // year='<year>' AND sign='-', while whereSum gets only the month and year part.
        switch (period) {
            case REPORT_BY_DAY:
                sheetName = context.getString(R.string.report_title_per_day);
                titleGraph = sheetName + " - " + functions.getDateToDisplay(dateReport);
                whereCursor += "AND date='" + dateReport + "' AND sign='" + sign + "'";
                whereSum = "date='" + dateReport + "'";
                break;

            case REPORT_BY_PERIOD:
                sheetName = context.getString(R.string.report_title_by_period);
                titleGraph = sheetName + " - " + functions.getDateToDisplay(datePeriod1) + " " +
                        context.getString(R.string.to) + " " + functions.getDateToDisplay(datePeriod2);
                // The start date is paired with 00:00:00 and the end date with 23:59:59, so the
                // inclusive BETWEEN covers the whole of both end days.
                dateIdx1 = functions.getDateIdx(datePeriod1, "00:00:00");
                dateIdx2 = functions.getDateIdx(datePeriod2, "23:59:59");
                whereCursor += "AND date_idx BETWEEN '" + dateIdx1 + "' AND '" + dateIdx2 + "' " +
                        "AND sign='" + sign + "'";

                whereSum = "date_idx BETWEEN '" + dateIdx1 + "' AND '" + dateIdx2 + "'";
                break;

            case REPORT_BY_WEEK:
                sheetName = context.getString(R.string.report_title_weekly);
                titleGraph = sheetName + " - " + functions.getWeekPeriod(week, year) + " " + year;
                whereCursor += "AND week='" + week + "' AND year='" + year + "' " +
                        "AND sign='" + sign + "'";

                whereSum = "week='" + week + "' AND year='" + year + "'";
                break;

            case REPORT_BY_BIWEEK:
                sheetName = context.getString(R.string.report_title_biweekly);
                titleGraph = sheetName + " - " + getBiweek(biweek) + " " + year;
                whereCursor += "AND fortnight='" + biweek + "' AND year='" + year + "' " +
                        "AND sign='" + sign + "'";

                whereSum = "fortnight='" + biweek + "' AND year='" + year + "'";
                break;

            case REPORT_BY_MONTH:
                sheetName = context.getString(R.string.report_title_monthly);
                titleGraph = sheetName + " - " + nameMonth + " " + year;
                whereCursor += "AND month='" + month + "' AND year='" + year + "' AND sign='" + sign + "'";

                whereSum = "month='" + month + "' AND year='" + year + "'";
                break;

            case REPORT_BY_YEAR:
                sheetName = context.getString(R.string.report_title_yearly);

                // With all years chosen, year<>'*' replaces the year equality, so any row whose
                // year is not the literal '*' matches.
                if (isAllYears) {
                    whereCursor += "AND year<>'*' AND sign='" + sign + "'";
                    whereSum = "year<>'*'";
                    titleGraph = sheetName + " - " + context.getString(R.string.year_all);
                } else {
                    whereCursor += "AND year='" + year + "' AND sign='" + sign + "'";
                    whereSum = "year='" + year + "'";
                    titleGraph = sheetName + " - " + year;
                }
                break;
        }

        // The list and total are fields reused between builds, so they must be reset before the
        // new rows are merged in.
        listModelReportCategory.clear();
        totalAmount = 0;

        // getCursor also appends the transfer clause and writes the current filters to
        // preferences.
        cursor = getCursor(whereCursor, "");

        // The header sum is taken over whereSum with the sign passed separately, and each new
        // category model stores it; it never enters totalAmount.
        double amountHeaderSum = getSum(whereSum, sign);

        // Each row's amount is converted to the app currency when needed, then merged into its
        // category entry.
        if (cursor.moveToFirst()) {
            do {
                boolean isTransfer = isTransfer();
                String account = getString("account");
                double amount = getAmountExChange(account);
                String category = getString("category");

                updateList(category, sign, account, amount, amountHeaderSum, isTransfer);
            }
            while (cursor.moveToNext());
        }

        // sortList gives each entry its "category (count)" title and orders entries by amount,
        // largest first.
        sortList();

        cursor.close();

        // Saving after every build lets onCreateView restore the same report next time.
        saveChanges();
    }

    /**
     * Every tap toggles the account in the database at once, so the database selection, not the
     * dialog, is what the report reads. The dialog cannot be cancelled and only closes through OK
     * once at least one account is selected.
     */
    private void dialogMultiSelection() {
        List<ModelAccounts> listRowAccounts = database.getListRowAccounts(false, false);

        Dialog dialog = customDialog.buildList(R.layout.dialog_list_accounts);
        ListView listView = customDialog.setListViewDialog(R.id.listView);

        AdapterAccountsSelection adapter = new AdapterAccountsSelection(
                context, functions.isTablet(), listRowAccounts);

        dialog.setCancelable(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, row) -> {
            ModelAccounts rowAccounts = listRowAccounts.get(position);
            String account = rowAccounts.getAccount();

            if (rowAccounts.isSelected()) {
                database.unSelectAccount(account);
                rowAccounts.setSelected(false);
            } else {
                database.selectAccount(account);
                rowAccounts.setSelected(true);
            }

            // Same object as before; writing it back keeps the adapter's list in step before the
            // redraw.
            listRowAccounts.set(position, rowAccounts);
            adapter.notifyDataSetChanged();
        });

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

        buttonOk.setOnClickListener (v -> {
            List<String> listAccounts = database.getListSelectedAccounts();

            if (listAccounts.isEmpty()) {
                customDialog.createDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
            } else {
                // A single selected account switches to one-account mode, which keeps amounts
                // unconverted; otherwise the mode set by the popup stays.
                if (listAccounts.size() == 1) {
                    saveAccountSelection(SELECTION_ONE_ACCOUNT);
                }

                // An empty name keeps the database selection as it is and only refreshes the label
                // and the report.
                setAccount("");
                dialog.dismiss();
            }
        });
    }

    private double getAmount() {
        return database.getDouble(cursor, "amount");
    }

    /**
     * Amounts stay in the account's own currency when one account is selected or when that account
     * already uses the app currency. Otherwise they are multiplied by the account's rate; for
     * example 50 at a rate of 20 gives 1000.
     */
    private double getAmountExChange(String account) {
        String isoCode = database.getISOCodeFromAccount(account);
        double amount = getAmount();

        if (accountSelection == SELECTION_ONE_ACCOUNT || appIsoCode.equals(isoCode)) {
            return amount;
        } else {
            double exchange = database.getRateFromAccount(account);
            return amount * exchange;
        }
    }

    /**
     * biweek is 1-based while the list is 0-based, so it is decremented first; fortnight 3 returns
     * entry 2. Index 0 and any value past the list's end both fall back to the first entry.
     */
    private String getBiweek(int biweek) {
        List<String> listBiWeeks = functions.getBiweekList(year);
        biweek--;

        if (biweek > 0 && biweek < listBiWeeks.size()) {
            return listBiWeeks.get(biweek);
        }

        return listBiWeeks.get(0);
    }

    /**
     * Each call stores whereSum, the where clause and the order in preferences, including calls
     * from the detail dialog, so the stored values always describe the most recent query.
     */
    private Cursor getCursor(String where, String order) {
        String sqlTransfer = functions.getSqlTransfer("transfers_reports_by_category");

        preferences.edit().putString("sum_where", whereSum).apply();
        preferences.edit().putString("cursor_where", where).apply();
        preferences.edit().putString("cursor_order", order).apply();

        return database.getCursorWhere("table_movements", "*", where + " " + sqlTransfer, order);
    }

    /**
     * Return the live static lists rather than copies; their contents are those written by the
     * last updateListToExport call.
     */
    public static List<Double> getListAmounts() {
        return listAmounts;
    }

    public static List<String> getListCategories() {
        return listCategories;
    }

    public static List<String> getListLabels() {
        return listLabels;
    }

    /**
     * Type 0 (income) maps to "+", and every other type maps to "-"; the result is used both in
     * the SQL filter and in each category model.
     */
    private String getSign() {
        if (type == 0) {
            return "+";
        } else {
            return "-";
        }
    }

    private String getString(String columnName) {
        return database.getString(cursor, columnName);
    }

    /**
     * Uses the same transfer clause as getCursor, so the header sum and the listed rows share one
     * filter; the class name and label are passed to the database along with the query.
     */
    private double getSum(String where, String sign) {
        String sqlTransfer = functions.getSqlTransfer("transfers_reports_by_category");

        return database.getSumMultiCurrency(sign, where + " " + sqlTransfer,
                this.getClass().getSimpleName() + " (935)");
    }

    /**
     * The refresh is posted from a worker thread and may run after the fragment has been removed
     * or its view destroyed; all five checks must pass before views are touched.
     */
    private boolean isFragmentSafe() {
        return !isRemoving()
                && getActivity() != null
                && !isDetached()
                && isAdded()
                && getView() != null;
    }

    private boolean isTransfer() {
        return database.getBoolean(cursor, "transfer");
    }

    /**
     * Linear scan with exact, case-sensitive equality; returns -1 when absent. Called once per
     * row, so a build costs rows times categories comparisons.
     */
    private static int search(String category, List<ModelReportCategory> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCategory().equals(category)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Runs on the main thread before each build; it hides the results, shows progress, and sets
     * each selector's visibility, text and click handler for the current period.
     */
    private void prepareViews() {
        listReport.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
        buttonGraph.setVisibility(View.INVISIBLE);
        buttonExport.setVisibility(View.INVISIBLE);

        textTotal.setText(currency.format(0.0));

        if ((type != 5 && isAllYears)) {
            year = functions.getYearInteger(functions.getDate());
        }

        switch (period) {
            case REPORT_BY_DAY:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(functions.getDateToDisplay(dateReport));
                // Choice 0 edits dateReport, and that calendar refreshes the report as soon as a
                // date is picked.
                spinnerRight.setOnClickListener(v -> showDialogCalendar(spinnerRight, 0));

                break;

            case REPORT_BY_PERIOD:
                String text = functions.getDateToDisplay(datePeriod1) + " " +
                        context.getString(R.string.to) + " " +
                        functions.getDateToDisplay(datePeriod2);

                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(text);
                // The range is edited in its own dialog, which refreshes only when OK is pressed.
                spinnerRight.setOnClickListener(v -> showDialogSelectPeriod());

                break;

            case REPORT_BY_WEEK:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(functions.getWeekPeriod(week, year));
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(v -> showDialogWeeks(spinnerLeft));
                spinnerRight.setOnClickListener(v -> showDialogYears(spinnerRight, false));

                break;

            case REPORT_BY_BIWEEK:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(getBiweek(biweek));
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(v -> showDialogBiweeks(spinnerLeft));
                spinnerRight.setOnClickListener(v -> showDialogYears(spinnerRight, false));

                break;

            case REPORT_BY_MONTH:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);

                spinnerLeft.setText(nameMonth);
                spinnerRight.setText(String.valueOf(year));

                spinnerLeft.setOnClickListener(v -> showDialogMonths(spinnerLeft));
                spinnerRight.setOnClickListener(v -> showDialogYears(spinnerRight, false));
                break;

            case REPORT_BY_YEAR:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(isAllYears ? context.getString(R.string.all) : String.valueOf(year));
                // Only the yearly report passes true, which adds the "all" entry to the year list.
                spinnerRight.setOnClickListener(v -> showDialogYears(spinnerRight, true));

                break;
        }

        // Selectors and the graph and export buttons stay disabled until updateViews re-enables
        // them after the build.
        setEnableControls(false);
    }

    /**
     * Keeps the field and the preference in step, so onCreateView restores the same mode.
     */
    private void saveAccountSelection(int selection) {
        accountSelection = selection;
        preferences.edit().putInt("account_selection", selection).apply();
    }

    /**
     * All report settings go through one editor and a single apply.
     */
    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("report_category_type", type);
        editor.putInt("report_category_period", period);
        editor.putString("report_category_date", dateReport);
        editor.putInt("report_category_week_number", week);
        editor.putInt("report_category_biweek_number", biweek);
        editor.putString("report_category_month_name", nameMonth);
        editor.putInt("report_category_month_number", month);
        editor.putInt("report_category_year_number", year);
        editor.putString("report_category_period_1", datePeriod1);
        editor.putString("report_category_period_2", datePeriod2);
        editor.putBoolean("report_category_all_years", isAllYears);

        editor.apply();
    }

    /**
     * A non-empty name replaces the database selection with just that account and creates a new
     * Currency; either way the account label is redrawn and the report rebuilt.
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
     * The four selectors are null-checked before use; the graph and export buttons are not.
     */
    private void setEnableControls(boolean isEnable) {
        if (spinnerType != null) {
            spinnerType.setEnabled(isEnable);
        }

        if (spinnerPeriod != null) {
            spinnerPeriod.setEnabled(isEnable);
        }

        if (spinnerLeft != null) {
            spinnerLeft.setEnabled(isEnable);
        }

        if (spinnerRight != null) {
            spinnerRight.setEnabled(isEnable);
        }

        buttonExport.setEnabled(isEnable);
        buttonGraph.setEnabled(isEnable);
    }

    /**
     * Names at or over the limit are cut to it and given "..."; with a limit of 20, a 25-character
     * list shows its first 20 characters followed by "...".
     */
    private void setTextSelectedAccount(String accounts) {
        if (accounts.length() >= functions.getMaxLength()) {
            accounts = accounts.substring(0, functions.getMaxLength()) + "...";

            textSelectedAccount.setText(accounts);
        } else {
            textSelectedAccount.setText(accounts);
        }
    }

    /**
     * The list is built for the current year, and the tapped position is stored 1-based as the
     * fortnight number.
     */
    private void showDialogBiweeks(final TextView spinner) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> listBiweeks = functions.getBiweekList(year);

        functions.createListToChoose(dialog, spinner.getText().toString(), listBiweeks)
                .setOnItemClickListener((parent, view, position, id) -> {
                    biweek = position + 1;

                    spinner.setText(listBiweeks.get(position));

                    updateOnBackground();
                    dialog.dismiss();
                });
    }

    /**
     * Choice 1 and 2 edit the two ends of the date range and only update the field, leaving the
     * rebuild to the range dialog's OK; choice 0, and any other value, edits the single report
     * date and rebuilds at once. An empty result is ignored.
     */
    private void showDialogCalendar(final TextView spinner, int choice) {
        String date;

        switch (choice) {
            case 1:
                date = datePeriod1;

                break;

            case 2:
                date = datePeriod2;
                break;

            case 0:
            default:
                date = dateReport;
                break;
        }

        DialogCalendar.newInstance(context, date, selectedDate -> {
            if (!selectedDate.isEmpty()) {
                spinner.setText(functions.getDateToDisplay(selectedDate));

                switch (choice) {
                    case 1:
                        datePeriod1 = selectedDate;
                        break;

                    case 2:
                        datePeriod2 = selectedDate;
                        break;

                    case 0:
                        dateReport = selectedDate;

                        updateOnBackground();
                        break;
                }
            }
        }).show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * The detail cursor belongs to this dialog. It is used by the list and by export, and is
     * closed when the dialog is dismissed, by Close, back or a tap outside. An edit made from the
     * list triggers a full refresh on dismiss.
     */
    private void showDialogDetail(String category, double total) {
        // Reset per dialog, so only edits made in this dialog cause a rebuild on dismiss.
        isEdited = false;

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView listView = customDialog.setListViewDialog(R.id.listDetail, 5);
        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        Button buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        textTotal.setText(currency.format(total));

        TextView textCurrencyUsed = customDialog.setTextDialog(R.id.textCurrencyUsed);

        if (currency.isCurrencyHidden()) {
            String text1 = context.getString(R.string.currency_used) + " " + currency.getIsoCode();

            textCurrencyUsed.setText(text1);
            textCurrencyUsed.setVisibility(View.VISIBLE);
        } else {
            textCurrencyUsed.setVisibility(View.GONE);
        }

        // Quotes in the category name are doubled so the SQL literal stays intact
        String escapedCategory = category.replace("'", "''");
        // The category clause is added to whereSum only while getCursor saves it, and the report's
        // own filter is restored afterwards.
        String reportSum = whereSum;
        whereSum += " AND category='" + escapedCategory + "'";
        String where = whereCursor + " AND category='" + escapedCategory + "'";

        // Rows are ordered by date_idx; this call also stores the category-filtered strings in
        // preferences.
        final Cursor cursor = getCursor(where, "date_idx");
        whereSum = reportSum;
        final AdapterList adapter = new AdapterList(context, cursor, database, functions,
                currency, 0, true);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Any row tap sets the flag, so the report rebuilds on dismiss even when the record
            // menu changes nothing.
            isEdited = true;

            MenuRecords menuRecords = new MenuRecords(context, adapter);

            menuRecords.setValues(id, "*");
            menuRecords.setTotal(textTotal);
            menuRecords.show(view);
        });

        // With no matching rows the export button is hidden, so an empty sheet is never produced.
        if (cursor.getCount() == 0) {
            buttonExport.setVisibility(View.INVISIBLE);
        }

        buttonExport.setOnClickListener(v -> {
            FileShare fileShare = new FileShare(context);

            // Export reads the same cursor the list shows; it stays open until the dismiss
            // listener closes it.
            fileShare.setFileExcelFromMovementList(cursor);
        });

        buttonClose.setOnClickListener(v -> dialog.dismiss());

        dialog.setOnDismissListener(d -> {
            if (isEdited) {
                updateOnBackground();
            }

            cursor.close();
        });
    }

    /**
     * The month number is stored 1-based with its name, so both the SQL clause and the title use
     * the same choice.
     */
    private void showDialogMonths(final TextView spinner) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> listMonths = functions.getListFromResource(R.array.months);

        functions.createListToChoose(dialog, spinner.getText().toString(), listMonths)
                .setOnItemClickListener((parent, view, position, id) -> {
                    month = position + 1;
                    nameMonth = listMonths.get(position);

                    spinner.setText(listMonths.get(position));

                    updateOnBackground();
                    dialog.dismiss();
                });
    }

    /**
     * listPeriods.get(period) marks the current choice, so period must be a valid index into the
     * resource list; the new position becomes period before the rebuild.
     */
    private void showDialogPeriods() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        functions.createListToChoose(dialog, listPeriods.get(period), listPeriods)
                .setOnItemClickListener((parent, view, position, id) -> {
                    spinnerPeriod.setText(listPeriods.get(position));

                    period = position;

                    dialog.dismiss();

                    updateOnBackground();
                });
    }

    /**
     * The two calendars write datePeriod1 and datePeriod2 directly, so dates picked before Cancel
     * stay in those fields; only OK triggers the rebuild.
     */
    private void showDialogSelectPeriod() {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_period, true);

        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);

        final TextView spinnerPeriod1 = customDialog.setSpinnerDialog(R.id.textDate1);
        final TextView spinnerPeriod2 = customDialog.setSpinnerDialog(R.id.textDate2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        spinnerPeriod1.setText(functions.getDateToDisplay(datePeriod1));
        spinnerPeriod2.setText(functions.getDateToDisplay(datePeriod2));

        spinnerPeriod1.setOnClickListener(v -> showDialogCalendar(spinnerPeriod1, 1));
        spinnerPeriod2.setOnClickListener(v -> showDialogCalendar(spinnerPeriod2, 2));

        buttonOk.setOnClickListener(v -> {
            updateOnBackground();
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * The tapped position becomes type, which getSign maps to "+" for 0 and "-" otherwise.
     */
    private void showDialogTypes() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        functions.createListToChoose(dialog, listTypes.get(type), listTypes)
                .setOnItemClickListener((parent, view, position, id) -> {
                    spinnerType.setText(listTypes.get(position));

                    type = position;

                    dialog.dismiss();

                    updateOnBackground();
                });
    }

    /**
     * The week list depends on the current year; the tapped position is stored 1-based as the week
     * number.
     */
    private void showDialogWeeks(final TextView spinner) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> listWeeks = functions.getWeekList(year);

        functions.createListToChoose(dialog, spinner.getText().toString(), listWeeks)
                .setOnItemClickListener((parent, view, position, id) -> {
                    week = position + 1;

                    spinner.setText(listWeeks.get(position));

                    updateOnBackground();
                    dialog.dismiss();
                });
    }

    /**
     * Years come from the database in descending order. "All" is recognized by comparing the text
     * with the resource string; choosing it leaves year unchanged and sets isAllYears.
     */
    private void showDialogYears(final TextView spinner, final boolean addAll) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> listYears = database.getYears("DESC");

        if (addAll) {
            listYears.add(context.getString(R.string.all));
        }

        functions.createListToChoose(dialog, spinner.getText().toString(), listYears)
                .setOnItemClickListener((parent, view, position, id) -> {
                    String selectedYear = listYears.get(position);

                    spinner.setText(selectedYear);

                    isAllYears = selectedYear.equals(context.getString(R.string.all));

                    if (!isAllYears) {
                        year = functions.strToInt(selectedYear);
                    }

                    updateOnBackground();
                    dialog.dismiss();
                });
    }

    /**
     * The popup list ends with two special rows: the last selects all accounts and the one before
     * it opens the multi-selection dialog; every earlier row picks a single account.
     */
    private void showPopupAccounts(View anchorView) {
        List<ModelAccounts> listRowAccounts = functions.getListRowAccounts(database);

        final PopupWindow popupWindow = customDialog.buildPopupWindow(anchorView);
        ListView listView = new ListView(context);
        AdapterAccountsSelection arrayAdapterAccounts = new AdapterAccountsSelection(
                context, functions.isTablet(), listRowAccounts);

        listView.setAdapter(arrayAdapterAccounts);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            popupWindow.dismiss();

            // Relies on the last two rows of the list being those entries; any earlier position is
            // an account row.
            if (position == listRowAccounts.size() - 1) {
                saveAccountSelection(SELECTION_ALL_ACCOUNTS);

                database.selectAllAccounts();

                setAccount("");
            } else if (position == listRowAccounts.size() - 2) {
                saveAccountSelection(SELECTION_MULTIPLE);

                dialogMultiSelection();
            } else {
                saveAccountSelection(SELECTION_ONE_ACCOUNT);
                setAccount(listRowAccounts.get(position).getAccount());
            }
        });

        customDialog.displayPopup(popupWindow, anchorView, listView);
    }

    /**
     * Titles take the form "category (count)", for example "Food (4)" for four rows. The sort is
     * descending by amount, and Collections.sort is stable, so equal amounts keep their first-seen
     * order.
     */
    private void sortList() {
        if (!listModelReportCategory.isEmpty()) {
            for (int i = 0; i < listModelReportCategory.size(); i++) {
                ModelReportCategory modelReportCategory = listModelReportCategory.get(i);

                modelReportCategory.setTitle(modelReportCategory.getCategory()
                        + " (" + modelReportCategory.getCounter() + ")");
            }
        }

        Collections.sort(listModelReportCategory, (c1, c2) -> Double.compare(c2.getAmount(), c1.getAmount()));
    }

    /**
     * Plays a one-second rubber-band effect on the empty-state layout; it runs when a build comes
     * back empty and on each tap of that layout.
     */
    private void startAnimation() {
        YoYo.with(Techniques.RubberBand)
                .duration(1000)
                .playOn(layoutEmpty);
    }

    /**
     * Every row adds to totalAmount. The first row of a category creates its entry with a count of
     * 1, and later rows add their amount and raise the count. For example Food 10 and then Food 5
     * give one entry of 15 with a count of 2. The account and transfer flag are kept from the
     * first row only.
     */
    private void updateList(String newCategory, String sign, String account,
                            double amount, double amountHeaderSum, boolean isTransfer) {

        totalAmount = totalAmount + amount;

        int index = search(newCategory, listModelReportCategory);

        if (index == -1) {
            listModelReportCategory.add(new ModelReportCategory(
                    newCategory, sign, account, amount, amountHeaderSum, 1, isTransfer));
        } else {
            ModelReportCategory modelReportCategory = listModelReportCategory.get(index);

            int count = modelReportCategory.getCounter();
            double total = modelReportCategory.getAmount();

            count++;
            total += amount;

            modelReportCategory.setAmount(total);
            modelReportCategory.setCounter(count);

            listModelReportCategory.set(index, modelReportCategory);
        }
    }

    /**
     * All five lists are cleared and refilled in the sorted order of listModelReportCategory, so
     * graph and export match the screen; row numbers start at 1.
     */
    private void updateListToExport() {
        listCategories.clear();
        listLabels.clear();
        listAmounts.clear();
        listExport.clear();
        listCSV.clear();

        for (int i = 0; i < listModelReportCategory.size(); i++) {
            ModelReportCategory model = listModelReportCategory.get(i);
            listCategories.add(model.getCategory());
            listLabels.add(currency.format(model.getAmount()));
            listAmounts.add(model.getAmount());

            listExport.add(new ModelExport(
                    (i + 1),
                    model.getCategory() + " (" + model.getCounter() + ")",
                    model.getAmount()));

            listCSV.add(convertToArray(
                    String.valueOf(i + 1),
                    model.getCategory() + " (" + model.getCounter() + ")",
                    currency.format(model.getAmount())));
        }
    }

    /**
     * Month 1 to 12 maps to index 0 to 11 of the month names; any other value leaves nameMonth as
     * it was.
     */
    private void updateNameMonth() {
        List<String> listMonths = functions.getListFromResource(R.array.months);

        try {
            int index = month - 1;

            if (index >= 0 && index <= 11) {
                nameMonth = listMonths.get(index);
            }
        } catch (NumberFormatException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.i(TAG, "Error: " + e.getMessage());

            nameMonth = listMonths.get(0);
            month = 1;
        }
    }

    /**
     * Runs on the main thread after a build. It re-enables controls, shows either the results or
     * the empty state, and always sets a new adapter over the rebuilt list.
     */
    private void updateViews() {
        setEnableControls(true);
        layoutProgress.setVisibility(View.GONE);

        if (!listModelReportCategory.isEmpty()) {
            buttonGraph.setVisibility(View.VISIBLE);
            buttonExport.setVisibility(View.VISIBLE);
            listReport.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);
            textTotal.setVisibility(View.VISIBLE);
            textTotal.setText(currency.format(totalAmount));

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
            layoutEmpty.setVisibility(View.VISIBLE);
            listReport.setVisibility(View.GONE);
            textTotal.setVisibility(View.INVISIBLE);
            textCurrencyUsed.setVisibility(View.GONE);

            startAnimation();
        }

        AdapterReportsByCategory adapter = new AdapterReportsByCategory(
                context, database, currency, functions.isTablet(), listModelReportCategory);

        listReport.setAdapter(adapter);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
        // The host context is cast to Activity, which the graph button needs for its transition.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reports_by_category, container, false);

        // Helpers are created before any preference or database read, because everything below
        // uses them.
        currency = new Currency(context);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);

        Theme theme = new Theme(context, rootView);

        preferences = functions.getSharedPreferences();
        // Read here. saveAccountSelection later writes both this field and the preference.
        accountSelection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        appIsoCode = database.getISOCode();
        // Defaults to a monthly expense report built from today's date; the week, fortnight, month
        // and year defaults are derived from the stored or current report date.
        type = preferences.getInt("report_category_type", REPORT_BY_EXPENSE);
        period = preferences.getInt("report_category_period", REPORT_BY_MONTH);

        dateReport = preferences.getString("report_category_date", functions.getDate());
        month = preferences.getInt("report_category_month_number", functions.getMonthInteger(dateReport));
        week = preferences.getInt("report_category_week_number", functions.getWeekInteger(dateReport));
        biweek = preferences.getInt("report_category_biweek_number", functions.getBiweekInteger(dateReport));
        year = preferences.getInt("report_category_year_number", functions.getYearInteger(dateReport));
        datePeriod1 = preferences.getString("report_category_period_1", functions.getDate());
        datePeriod2 = preferences.getString("report_category_period_2", functions.getDate());
        isAllYears = preferences.getBoolean("report_category_all_years", false);

        // Derives nameMonth from the month number just read.
        updateNameMonth();

        // Income is index 0 and expense index 1, the order getSign and REPORT_BY_EXPENSE expect.
        listTypes = new ArrayList<>(Arrays.asList(new String[] {
                context.getString(R.string.income), context.getString(R.string.expense) }));
        listPeriods = functions.getListFromResource(R.array.reports_03);

        // Installs the shared account button's handler on the host activity, anchoring the popup
        // to its toolbar.
        ActivityMain.actionButtonAccount.setOnClickListener(v -> showPopupAccounts(ActivityMain.toolbar));
        textSelectedAccount = theme.setTextView(R.id.textSelectedAccount);

        setTextSelectedAccount(functions.getSelectedAccounts(database));

        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);

        layoutEmpty = rootView.findViewById(R.id.layoutEmpty);

        theme.setImageView(R.id.imageSadFace);
        theme.setTextView(R.id.textMessage);

        layoutProgress = rootView.findViewById(R.id.layoutProgress);

        theme.setTextView(R.id.textProgress);

        spinnerType = theme.setSpinner(R.id.spinnerType);
        spinnerPeriod = theme.setSpinner(R.id.spinnerPeriod);
        spinnerLeft = theme.setSpinner(R.id.spinnerLeft);
        spinnerRight = theme.setSpinner(R.id.spinnerRight);

        listReport = theme.setListView(R.id.listReports, 5);
        textTotal = theme.setTotalText(R.id.textBalance);
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);
        buttonGraph = theme.setImageButton(R.id.buttonGraph);
        buttonExport = theme.setImageButton(R.id.buttonExport);

        spinnerType.setText(listTypes.get(type));
        spinnerPeriod.setText(listPeriods.get(period));

        buttonGraph.setVisibility(View.INVISIBLE);
        buttonExport.setVisibility(View.INVISIBLE);

        textTotal.setText("");

        layoutEmpty.setOnClickListener(v -> startAnimation());

        // The tapped position indexes the sorted list, which is the same list the adapter shows.
        listReport.setOnItemClickListener((parent, view, position, id) -> {
            ModelReportCategory itemValue = listModelReportCategory.get(position);
            String category = itemValue.getCategory();
            double amount = itemValue.getAmount();

            showDialogDetail(category, amount);
        });

        spinnerType.setOnClickListener(v -> showDialogTypes());
        spinnerPeriod.setOnClickListener(v -> showDialogPeriods());
        // The static lists are filled before the graph activity starts, and its title and type are
        // passed through preferences.
        buttonGraph.setOnClickListener(v -> {
            updateListToExport();

            preferences.edit().putString("report_title_graph", titleGraph).apply();
            preferences.edit().putString("report_type_graph", "reports_by_category").apply();

            startActivity(new Intent(context, ActivityGraph.class));
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        });

        // Export rebuilds the lists first so the sheet matches the report currently shown.
        buttonExport.setOnClickListener(v -> {
            updateListToExport();

            FileShare fileShare = new FileShare(context);

            fileShare.setFileExcelFromReportByCategory(sheetName, listCSV, listExport);
        });

        // The ad is requested once here and shown after each build in updateOnBackground.
        interstitialManager = new InterstitialManager(context);
        interstitialManager.requestNewInterstitial(R.string.id_interstitial_reports_by_category);

        // The first build runs as soon as the views are set up.
        updateOnBackground();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the report cursor if it is set.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new analytics object is created each time the screen resumes.
        new SetAnalytics(context);
    }

    /**
     * Runs on the main thread: prepareViews first shows the progress state, then the report is
     * built on a worker thread and the views are refreshed back on the main looper. Each call
     * creates its own single-thread executor, shut down once the build is queued.
     */
    public void updateOnBackground() {
        prepareViews();

        // The id is taken on the main thread before the task is queued, so any later call makes
        // this request stale.
        int request = ++requests;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // Builds run one at a time, and only for the newest request: an older one that a
            // newer request has overtaken skips createReport and the view refresh.
            synchronized (this) {
                if (request == requests) {
                    createReport();
                }
            }
            // The post always runs, so the interstitial is shown even for a stale request; only
            // the newest request refreshes the views.
            handler.post(() -> {
                interstitialManager.showInterstitial();

                if (isFragmentSafe() && request == requests) {
                    updateViews();
                }
            });
        });
        // shutdown still lets the queued build finish; it only stops this executor from taking new
        // tasks.
        executor.shutdown();
    }

    /**
     * Builds one CSV row in the order row number, title, formatted amount.
     */
    private String[] convertToArray(String value1, String value2, String value3) {
        return new String[] {value1, value2, value3};
    }

}

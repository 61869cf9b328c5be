/*
 * Shows a month-by-month list of spending budgets, each tied to an account, a category and a
 * period, with a running total against the summed budget limits. On every resume, month change or
 * budget change, updateOnBackground recomputes each budget's spent amount on a worker thread and
 * posts the list and totals back to the main thread. The spent amount comes from movements with
 * sign "-" in the selected month and year, converted by account rate. Add, edit, delete and detail
 * actions go through dialogs, and all except detail require a license. Edit, delete and detail act
 * on the row picked in the list menu.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterBudgets;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileShare;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.MenuRecords;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentBudgets extends Fragment {

    private static final String TAG = "FRAGMENT_BUDGETS";

    // Budget for days, weeks, biweeks, months and year
    private static final int BUDGET_BY_DAY            = 0;
    private static final int BUDGET_BY_WEEK           = 1;
    private static final int BUDGET_BY_BIWEEK         = 2;
    private static final int BUDGET_BY_MONTH          = 3;
    private static final int BUDGET_BY_YEAR           = 4;
    /**
     * Text size mode passed to AdapterList in the detail dialog.
     */
    private static final int TEXT_SMALL               = 0;
    /**
     * Positions in the row action menu; the details entry is appended after the shared action
     * entries.
     */
    private static final int BUDGET_EDIT              = 0;
    private static final int BUDGET_DELETE            = 1;
    private static final int BUDGET_DETAILS           = 2;
    /**
     * Direction arguments for go().
     */
    private static final int BUDGET_GO_LEFT           = 0;
    private static final int BUDGET_GO_RIGHT          = 1;
    /**
     * Duration, in milliseconds, of the shake played on the category row when no category was
     * chosen.
     */
    private static final int SHAKE_ANIMATION_DELAY    = 1500;

    private Context context;
    /**
     * Cursor over all budgets ordered by category, shared by the list adapter and the edit and
     * detail dialogs. showMenuActions moves it to the tapped row before a dialog reads it.
     */
    private Cursor cursor;
    private AdapterBudgets adapter;
    private Database database;
    private CustomDialog customDialog;
    private Functions functions;
    private SharedPreferences preferences;
    private Currency currency;
    private EditText editBudget;
    private ImageView imageAccount;
    private ImageView imageCategory;
    private LinearLayout layoutProgress;
    private RelativeLayout layoutCategory;
    private ListView listBudgets;
    private ProgressBar progressBudget;
    private TextView textBudget;
    private TextView textTotal;
    private TextView textMonth;
    private TextView spinnerPeriod;
    private TextView spinnerAccount;
    private TextView spinnerCategory;
    private Theme theme;
    private PurchaseManager purchaseManager;
    /**
     * Set when a movement is opened from the detail dialog, so that dismissing it triggers a
     * refresh.
     */
    private boolean isEdited;
    /**
     * _id of the budget being edited or deleted, or 0 for a new one.
     */
    private int pointer;
    /**
     * Month (1 to 12) and year being viewed, restored from and saved to shared preferences.
     */
    private int year;
    private int month;
    /**
     * Period code of the budget in the edit dialog, used as an index into listPeriods.
     */
    private int period;
    /**
     * Sums over all budgets of spent amount and limit, filled by readDatabase and shown by
     * updateTotal.
     */
    private double totalAmount;
    private double totalBudget;
    /**
     * Account preselected in the edit dialog; also the account whose categories are offered.
     */
    private String accountBudget;
    private String nameMonth;
    /**
     * Period names shown in the edit dialog, indexed by period code.
     */
    private List<String> listPeriods;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for creating helpers and reading resources in onCreateView and later callbacks.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_budgets, container, false);
        currency = new Currency(context);
        database = new Database(context);
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
        purchaseManager = new PurchaseManager(context);
        preferences = functions.getSharedPreferences();
        accountBudget = database.getFirstSelectedAccount();
        // The viewed month and year fall back to the current date when nothing was saved yet.
        month = preferences.getInt("budget_number_month", functions.getMonthInteger(functions.getDate()));
        year = preferences.getInt("budget_number_year", functions.getYearInteger(functions.getDate()));
        theme = new Theme(context, view);
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        layoutProgress = view.findViewById(R.id.layoutProgress);
        theme.setTextView(R.id.textProgress);
        ImageButton buttonLeft = theme.setImageButtonCell(R.id.buttonLeft);
        ImageButton buttonRight = theme.setImageButtonCell(R.id.buttonRight);
        // textMonth must be assigned before updateNameMonth, which writes into it.
        textMonth = theme.setCellSunday(R.id.textMonth);
        updateNameMonth();
        // Runs before the budgets cursor is opened so the list shows stored periods that are
        // already shifted.
        updatePeriods();
        listPeriods = functions.getListFromResource(R.array.reports_03);
        // The second resource entry is dropped, so the remaining names line up with the period
        // codes in the budgets table.
        listPeriods.remove(1);
        cursor = getBudgetsCursor();
        adapter = new AdapterBudgets(
                context,
                cursor,
                database,
                functions
        );
        listBudgets = theme.setListView(R.id.listBudgets, 5);
        listBudgets.setAdapter(adapter);
        // The floating add button belongs to the activity and is shared, so this screen installs
        // its own listener each time its view is created.
        ActivityMain.actionButtonAdd.setOnClickListener(v -> {
            if (purchaseManager.isLicensed()) {
                showDialogEdit(true);
            } else {
                customDialog.showDialogLicenseRequired();
            }
        });
        listBudgets.setOnItemClickListener((parent, v, position, id) -> {
            if (purchaseManager.isLicensed()) {
                showMenuActions(v, position, id);
            } else {
                customDialog.showDialogLicenseRequired();
            }
        });
        // Stepping the month also refreshes the totals and persists the new month.
        buttonLeft.setOnClickListener(v -> go(BUDGET_GO_LEFT));
        buttonRight.setOnClickListener(v -> go(BUDGET_GO_RIGHT));
        textMonth.setOnClickListener(v -> showDialogMonths());
        theme.setTextView(R.id.text01);
        theme.setTextView(R.id.text02);
        textTotal = theme.setTextView(R.id.textTotal);
        textBudget = theme.setTextView(R.id.textBudget);
        progressBudget = view.findViewById(R.id.progressBudget);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list cursor is closed here because the fragment owns it for its whole life.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
        // Totals are recomputed on every resume, so changes made on other screens show up here.
        updateOnBackground();
    }

    /**
     * Budgets are listed ordered by category, while readDatabase walks them by _id.
     */
    private Cursor getBudgetsCursor() {
        return database.getCursorOrder("table_budgets","*","category");
    }

    private volatile int requests = 0; // Number of the newest refresh request

    public void updateOnBackground() {
        // Totals are cleared and shown as zero right away, so stale figures are not visible while
        // the worker thread reads.
        totalAmount = 0;
        totalBudget = 0;
        updateTotal();
        listBudgets.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
        // Each call takes a new request number; all callers run on the main thread, so the
        // increment does not race.
        int request = ++requests;
        // A new single-thread executor is created on each call and shut down once its read is
        // queued. The read runs off the main thread, and view updates are posted back to the main
        // looper.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            // Reads run one at a time, and only for the newest request: an older one that a newer
            // request has overtaken skips its read and its view refresh.
            synchronized (this) {
                if (request == requests) {
                    totalAmount = 0;
                    totalBudget = 0;
                    readDatabase();
                }
            }
            // The post happens even when the read was skipped, but the check below lets only the
            // newest request touch the views, and only while they still exist.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isFragmentSafe() && request == requests) {
                    listBudgets.setVisibility(View.VISIBLE);
                    layoutProgress.setVisibility(View.GONE);
                    updateAdapter();
                    updateTotal();
                }
            });
        });
        // shutdown lets the queued task finish and then ends the thread, so each call leaves no
        // idle executor behind.
        executorService.shutdown();
    }

    /**
     * Runs on the worker thread under the fragment's monitor. For each budget, it sums matching
     * expenses with getSum, stores that sum on the row through setTotalSpent, and adds the sum and
     * the limit to the running totals. An empty table leaves both totals at zero.
     */
    private void readDatabase() {
        Cursor cur = database.getCursorOrder("table_budgets","*","_id");
        if (cur.moveToFirst()) {
            do {
                int _id = database.getInteger(cur,"_id");
                String account = database.getString(cur,"account");
                String category = database.getString(cur,"category");
                int period = database.getInteger(cur,"period");
                double budget = database.getDouble(cur,"budget");
                // getWhere also updates the where and order preferences on each call, so after the
                // loop they hold the last budget's filter.
                double total = getSum(account,category,period);
                Log.i(TAG, "account: "+account+
                        ", category: "+category+
                        ", period: "+period+
                        ", total: "+total);
                database.setTotalSpent(_id,total);
                totalAmount += total;
                totalBudget += budget;
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * One-time migration, guarded by a "budget_reduce_period" row in the preferences table. Every
     * budget with a period code of 1 or more is rewritten with the code lowered by one; for
     * example, 3 becomes 2. Code 0 is left as it is. The marker row is written afterwards even
     * when there are no budgets, so later launches skip the migration.
     */
    private void updatePeriods() {
        String sql = "SELECT * FROM table_preferences WHERE key = 'budget_reduce_period'";
        if (!database.getCursor(sql).moveToFirst()) {
            Cursor cur = database.getCursorOrder("table_budgets","*","_id");
            if (cur.moveToFirst()) {
                do {
                    int _id = database.getInteger(cur,"_id");
                    String account = database.getString(cur,"account");
                    String category = database.getString(cur,"category");
                    int period = database.getInteger(cur,"period");
                    double total = database.getDouble(cur,"amount");
                    double budget = database.getDouble(cur,"budget");
                    if (period >= BUDGET_BY_WEEK) {
                        database.writeBudget(_id,account,category,period-1,total,budget,"","",true);
                    }
                } while (cur.moveToNext());
            }
            database.writePreference(0,"budget_reduce_period","true");
        }
    }

    /**
     * Reopens the ordered budgets cursor so the list shows the spent amounts that readDatabase
     * just wrote.
     */
    private void updateAdapter() {
        cursor = getBudgetsCursor();
        adapter.changeCursor(cursor);
    }

    /**
     * Budgets track expenses only, so the sign is "-".
     */
    private double getSum(String account, String category, int period) {
        return getSumMultiCurrency("-", getWhere(account, category, period));
    }

    /**
     * Sums movements one account at a time and adds up the results. An account's sum is multiplied
     * by its rate only when its ISO code is not empty, differs from the default code, and its rate
     * is positive. For example, 200 at rate 0.5 adds 100, and at rate 0 it adds 200. An empty
     * where filters by account alone. With no accounts the result is 0.
     */
    public double getSumMultiCurrency(String sign, String where) {
        String isoCodeDefault = database.getISOCode();
        Cursor cur = database.getCursorOrder("table_accounts","*","account");
        double total = 0.00;
        if (cur.moveToFirst()) {
            do {
                String account = database.getString(cur,"account");
                String isoCode = database.getString(cur,"iso_code");
                double rate = database.getDouble(cur,"rate");
                double sum = 0.00;
                if (where.isEmpty()) {
                    // Single quotes in account names are doubled so they stay inside the SQL
                    // string literal.
                    sum = database.getSum(sign,"account ='" + account.replace("'", "''") + "'");
                } else {
                    // If where already limits to a single account, every other account's query has
                    // conflicting conditions and adds nothing.
                    sum = database.getSum(sign,"account ='" + account.replace("'", "''") + "' AND " + where);
                }
                if (!isoCodeDefault.equals(isoCode) && !isoCode.isEmpty() && rate > 0.0) {
                    sum *= rate;
                }
                total += sum;
            } while (cur.moveToNext());
        }
        cur.close();
        return total;
    }

    /**
     * Builds the SQL filter for one budget in the viewed month and year. A date string is made
     * from today's day of month plus the viewed month and year, and it picks the day, week or
     * fortnight for the period. Month and year periods use the viewed values directly. "All"
     * accounts or categories add no clause.
     */
    private String getWhere(String account, String category, int period) {
        String where = "";
        int date_day_month = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Only the day of month comes from the clock; month and year are the ones being viewed, so
        // stepping months moves day, week and fortnight budgets along with them.
        String date = functions.doubleDigit(date_day_month) + "/" + functions.doubleDigit(month) + "/" + year;
        switch (period) {
            case BUDGET_BY_DAY:
                where = "date='" + date + "'";
                break;
            case BUDGET_BY_WEEK:
                int week = functions.getWeekInteger(date);
                where = "year='" + year + "' AND week='" + week + "'";
                break;
            case BUDGET_BY_BIWEEK:
                int fortnight = functions.getBiweekInteger(date);
                where = "year='" + year + "' AND fortnight='" + fortnight + "'";
                break;
            case BUDGET_BY_MONTH:
                where = "year='" + year + "' AND month='" + month + "'";
                break;
            case BUDGET_BY_YEAR:
                where = "year='" + year + "'";
                break;
        }
        // Account and category filters are added only when the budget does not use the "all"
        // entry.
        if (!account.equals(context.getString(R.string.account_all))) {
            where += " AND account='" + account.replace("'", "''") + "'";
        }
        if (!category.equals(context.getString(R.string.category_all))) {
            where += " AND category='" + category.replace("'", "''") + "'";
        }
        where += " " + functions.getSqlTransfer("transfers_budgets");
        // The filter and order are also stored in shared preferences under these keys on every
        // call.
        preferences.edit().putString("sum_where", where).apply();
        preferences.edit().putString("cursor_where", where).apply();
        preferences.edit().putString("cursor_order", "date_idx").apply();
        Log.i(TAG, "where: "+where);
        return where;
    }

    /**
     * Persists the viewed month, year and name; onCreateView reads back only month and year.
     */
    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("budget_number_month", month);
        editor.putInt("budget_number_year", year);
        editor.putString("budget_name_month", nameMonth);
        editor.apply();
    }

    private void showMenuActions(View view, int row, long id) {

        // The list item id is taken as the budget _id for later edit and delete calls.
        pointer = (int) id;

        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);
        List<ModelImageText> list = functions.getListActions(false);
        list.add(new ModelImageText(R.drawable.option_details, R.string.budget_detail));

        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), list,true));
        // row is the tapped list position and view is the tapped list item, captured for use after
        // the menu choice.
        listView.setOnItemClickListener((parent, v, position, itemID) -> {
            // The edit and detail dialogs read the budget from the shared cursor, so it is moved to
            // the tapped row first.
            cursor.moveToPosition(row);
            switch (position) {
                case BUDGET_EDIT:
                    showDialogEdit(false);
                    break;
                case BUDGET_DELETE:
                    showDialogDelete(view);
                    break;
                case BUDGET_DETAILS:
                    showDialogDetail();
                    break;
            }
            dialog.dismiss();
        });
        // The popup is placed relative to the tapped list row.
        customDialog.setPositionChange(dialog, view);
    }

    private void showDialogDetail() {

        // Cleared for each new detail dialog, so only edits made inside it lead to a refresh.
        isEdited = false;

        Currency currency = new Currency(context);

        // The header shows the total stored on the budget row, read from the shared cursor before
        // it is shadowed below.
        double total = database.getDouble(cursor,"amount");
        String account = database.getString(cursor,"account");
        String category = database.getString(cursor,"category");
        int period = database.getInteger(cursor,"period");
        // Same filter as the budget's sum, limited to expense movements so the list matches the
        // summed amount.
        String where = getWhere(account,category,period) + " AND sign='-'";
        // From here on, "cursor" is the local movements cursor. The export and dismiss handlers use
        // it, and it is closed when the dialog is dismissed, by the close button, back or a tap
        // outside.
        Cursor cursor = database.getCursorWhere("table_movements","*",where,"date_idx");

        // Show dialog
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView listDetail = customDialog.setListViewDialog(R.id.listDetail, 5);
        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        textTotal.setText(currency.format(total));
        Button buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        TextView textCurrencyUsed = customDialog.setTextDialog(R.id.textCurrencyUsed);
        if (currency.isCurrencyHidden()) {
            textCurrencyUsed.setText(context.getString(R.string.currency_used)+" "+currency.getIsoCode());
            textCurrencyUsed.setVisibility(View.VISIBLE);
        } else {
            textCurrencyUsed.setVisibility(View.GONE);
        }
        AdapterList adapterList = new AdapterList(context, cursor, database,
                functions, currency, TEXT_SMALL,true);
        listDetail.setAdapter(adapterList);
        listDetail.setOnItemClickListener((parent, v, position, id) -> {
            isEdited = true;
            // Changes made from the record menu update the dialog total, and the screen is
            // refreshed once the dialog closes.
            MenuRecords menu = new MenuRecords(context, adapterList);
            menu.setValues(id, "-");
            menu.setTotal(textTotal);
            menu.show(v);
        });
        buttonExport.setOnClickListener(v -> new FileShare(context).setFileExcelFromMovementList(cursor));
        buttonClose.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(d -> {
            cursor.close();
            if (isEdited) {
                updateOnBackground();
            }
        });
        // An empty match still opens the dialog, adds an attention message and disables export.
        if (cursor.getCount() == 0) {
            customDialog.createDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
            buttonExport.setEnabled(false);
        }
    }

    /**
     * Picking an account resets the category choice, because categories are offered per account.
     */
    private void showDialogAccounts() {
        if (purchaseManager.isLicensed()) {
            String selected_account = spinnerAccount.getText().toString();
            List<ModelAccounts> list = database.getListRowAccounts(selected_account);
            String account_all = context.getString(R.string.account_all);
            boolean selectedAll = selected_account.equals(account_all);
            // The "all accounts" entry is appended last and shown as selected when it is the
            // current text.
            list.add(new ModelAccounts(account_all, R.drawable.acc_cards, selectedAll));
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            listView.setAdapter(new AdapterAccountsSelection(
                    context, functions.isTablet(), list));
            listView.setOnItemClickListener((parent, v, position, id) -> {
                ModelAccounts model = list.get(position);
                accountBudget = model.getAccount();
                spinnerAccount.setText(accountBudget);
                imageAccount.setImageResource(model.getResource());
                spinnerCategory.setText(R.string.spinner_category);
                imageCategory.setImageResource(R.drawable.cat_symbol_10);
                dialog.dismiss();
            });
        } else {
            customDialog.showDialogLicenseRequired();
        }
    }

    private void showDialogCategories() {
        String selected_category = spinnerCategory.getText().toString();
        // Expense categories of the chosen account, with the current text marked as selected; an
        // "all categories" entry is appended last.
        List <ModelCategories> list = database.getListRowCategories(selected_category,"-",accountBudget,false);
        boolean selectedAll = selected_category.equals(context.getString(R.string.category_all)) ||
                selected_category.equals(context.getString(R.string.category_all));
        list.add(new ModelCategories(context.getString(R.string.category_all),
                "-", accountBudget, R.drawable.cat_all,selectedAll));
        if (!list.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            listView.setAdapter(new AdapterCategoriesSelection(
                    context, functions.isTablet(), list));
            listView.setOnItemClickListener((parent, v, position, id) -> {
                ModelCategories model = list.get(position);
                spinnerCategory.setText(model.getCategory());
                imageCategory.setImageResource(model.getResource());
                dialog.dismiss();
            });
        } else {
            customDialog.showDialogCreateCategories(accountBudget);
        }
    }

    /**
     * The current period's name is preselected, and the tapped position becomes the new period
     * code.
     */
    private void showDialogPeriods() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = functions.createListToChoose(dialog,listPeriods.get(period),listPeriods);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            period = position;
            spinnerPeriod.setText(listPeriods.get(position));
            dialog.dismiss();
        });
    }

    /**
     * Moves the viewed month one step with a year carry. Going left from month 1 gives month 12 of
     * the previous year, and going right from 12 gives month 1 of the next year. Each step updates
     * the label, starts a refresh and saves the month and year.
     */
    private void go(int position) {

        // Back
        if (position == BUDGET_GO_LEFT) {
            if (this.month > 1) {
                this.month--;
            } else {
                this.month = 12;
                year--;
            }
            updateNameMonth();
            updateOnBackground();
            saveChanges();
        }

        // Forward
        if (position == BUDGET_GO_RIGHT) {
            if (this.month < 12) {
                this.month++;
            } else {
                this.month = 1;
                year++;
            }
            updateNameMonth();
            updateOnBackground();
            saveChanges();
        }

    }

    /**
     * Asks for confirmation before deleting the budget whose id is in pointer; view is the list
     * row that gets animated.
     */
    private void showDialogDelete(View view) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textBody.setText(R.string.message_question_01);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);
        buttonOk.setOnClickListener(v -> delete(view, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * The row is deleted at once, and the list refresh is delayed by the animation time so the
     * removal animation plays on the old row first.
     */
    private void delete(View view, Dialog dialog) {
        database.delete("table_budgets","_id='"+ pointer +"'");
        functions.toast(R.string.message_toast_02);
        dialog.dismiss();
        view.startAnimation(AnimationUtils.loadAnimation(context,R.anim.delete));
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::updateOnBackground,functions.getAnimationDelay());
    }

    /**
     * Opens one dialog for both adding and editing. The dialog views are stored in fields so that
     * the account, category and period pickers and saveBudget can read and change them. A new
     * budget starts with pointer 0, the month period and no category. Editing reads account,
     * category, period and limit from the shared cursor row chosen in showMenuActions.
     */
    private void showDialogEdit(boolean isNew) {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_budget, true);
        TextView title = customDialog.setTitleDialog(R.id.titleDialog);
        imageAccount = dialog.findViewById(R.id.imageAccount);
        imageCategory = dialog.findViewById(R.id.imageCategory);
        editBudget = customDialog.setEditDialog(R.id.editAmount);
        spinnerAccount = customDialog.setSpinnerDialog(R.id.spinnerAccount);
        spinnerCategory = customDialog.setSpinnerDialog(R.id.spinnerCategory);
        spinnerPeriod = customDialog.setSpinnerDialog(R.id.spinnerPeriod);
        layoutCategory = dialog.findViewById(R.id.layoutCategory);

        // Hide layout date
        LinearLayout layoutDate = dialog.findViewById(R.id.layoutDate);
        layoutDate.setVisibility(View.GONE);

        // Dialog buttons
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Watcher
        editBudget.addTextChangedListener(functions.getWatcher(editBudget, buttonSave));

        if (isNew) {
            // NEW BUDGET
            // Initialize
            pointer = 0;
            period = BUDGET_BY_MONTH;
            // Title and default values
            title.setText(R.string.budget_new);
            editBudget.setText("");
            spinnerAccount.setText(accountBudget);
            spinnerCategory.setText(R.string.spinner_category);
            spinnerPeriod.setText(listPeriods.get(period));
            imageAccount.setImageResource(database.getAccountIcon(accountBudget));
            imageCategory.setImageResource(R.drawable.cat_symbol_10);
            buttonSave.setEnabled(false);
        } else {
            // EDIT BUDGET
            // Get variables
            accountBudget = database.getString(cursor,"account");
            String category = database.getString(cursor,"category");
            period = database.getInteger(cursor,"period");
            String amount = database.getString(cursor, "budget");
            int resId = database.getCategoryIcon(category, "-", accountBudget, false);
            int resIdAccount = database.getAccountIcon(accountBudget);
            // "All" entries have no stored icon, so fixed icons are used for them.
            resId = category.equals(context.getString(R.string.category_all)) ? R.drawable.cat_all : resId;
            resIdAccount = accountBudget.equals(context.getString(R.string.account_all)) ? R.drawable.acc_cards : resIdAccount;
            // Title and default values
            title.setText(R.string.budget_edit);
            editBudget.setText(amount);
            spinnerAccount.setText(accountBudget);
            spinnerCategory.setText(category);
            spinnerPeriod.setText(listPeriods.get(period));
            imageAccount.setImageResource(resIdAccount);
            imageCategory.setImageResource(resId);
        }

        // Listeners
        spinnerAccount.setOnClickListener(v -> showDialogAccounts());
        spinnerCategory.setOnClickListener(v -> showDialogCategories());
        spinnerPeriod.setOnClickListener(v -> showDialogPeriods());
        buttonSave.setOnClickListener(v -> saveBudget(dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());

    }

    /**
     * Both checks always run, so an empty or zero amount and a missing category are reported
     * together. On success the budget is written with pointer as its id, a spent amount of 0 and
     * the chosen period. updateOnBackground then recomputes the spent amount.
     */
    private void saveBudget(Dialog dialog) {
        String budgetText = editBudget.getText().toString();
        String account = spinnerAccount.getText().toString();
        String category = spinnerCategory.getText().toString();
        double budget = functions.strToDouble(budgetText);
        boolean validate = true;
        // Validate budget amount
        if (budgetText.equals("") || functions.strToDouble(budgetText) == 0.00) {
            validate = false;
            customDialog.createDialog(R.string.message_attention_01,"",R.layout.dialog_attention);
        }
        // Validate select category
        if (category.equals(context.getString(R.string.spinner_category))) {
            validate = false;
            startAnimationCategory();
        }
        // All fields OK, write in database
        if (validate) {
            database.writeBudget(pointer,account,category,period,0,budget,"","",false);
            functions.toast(R.string.message_toast_01);
            updateOnBackground();
            dialog.dismiss();
        }
    }

    private void startAnimationCategory() {
        // Draws attention to the category row and explains why saving did not happen.
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutCategory);
        functions.toast(R.string.message_attention_33);
    }

    /**
     * Picking a month by position sets month to position + 1 and keeps the viewed year. The label
     * is rebuilt as "name, year", then the screen refreshes and the choice is saved.
     */
    private void showDialogMonths() {
        String current = textMonth.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> months = getMonths();
        ListView listView = functions.createListToChoose(dialog, current, months);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            month = position + 1;
            nameMonth = months.get(position);
            String date = nameMonth + ", " +year;
            textMonth.setText(date);
            updateOnBackground();
            saveChanges();
            dialog.dismiss();
        });
    }

    /**
     * The month names come from the resource array in order, so index 0 is month 1.
     */
    private List<String> getMonths() {
        String[] monthsArray = getResources().getStringArray(R.array.months);
        List<String> months = new ArrayList<>();
        Collections.addAll(months, monthsArray);
        return months;
    }

    /**
     * Shows "month name, year" for the viewed month; outside 1 to 12 the previous nameMonth is
     * shown unchanged.
     */
    private void updateNameMonth() {
        if (month >= 1 && month <= 12) {
            nameMonth = functions.getElementFromResource(month - 1, R.array.months) + ", " + year;
        }
        textMonth.setText(nameMonth);
    }

    /**
     * Shows both totals and passes them to the theme for the progress bar.
     */
    private void updateTotal() {
        textTotal.setText(currency.format(totalAmount));
        textBudget.setText(currency.format(totalBudget));
        theme.setProgressBudget(textTotal, progressBudget, totalAmount, totalBudget);
    }

    /**
     * True only while the fragment is attached, added, not being removed and still has its view,
     * so posted work does not touch views that are gone.
     */
    private boolean isFragmentSafe() {
        return !isRemoving() && getActivity() != null &&
                !isDetached() && isAdded() && getView() != null;
    }

}

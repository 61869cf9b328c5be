/*
 * Shows the list of stored money movements for the chosen month, year, accounts and category, and
 * the running total for what is shown. The filters live in fields and are kept in
 * SharedPreferences. Each change (menu choice, dialog pick, search keystroke, account switch) ends
 * in updateAdapter. updateAdapter builds a WHERE clause in getCursor, swaps the list cursor, then
 * queues the total on a single background thread. That thread reads the sum clause getCursor just
 * stored and posts the formatted result back to the main thread. The host activity must implement
 * OnUpdateToolbarListener, and its static toolbar widgets must exist before onCreateView runs.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.ads.InterstitialManager;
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
import mic.app.gastosdiarios.utils.Theme;

/**
 * Fragment that wires the main activity's static toolbar buttons, search field and floating
 * buttons to this list, so only one instance should hold them at a time.
 */
public class FragmentMovementList extends Fragment {

    /**
     * Log tag used when the month index cannot be resolved.
     */
    private static final String TAG = "MOVEMENT_LIST";
    /**
     * Year value meaning no year filter; the year spinner shows the "all" label when year equals
     * this, and the year clauses are then dropped.
     */
    private static final int ALL_YEARS = 0;
    /**
     * Page indexes stored as "pager_index" before ActivityAddRecords is opened; LAST_FRAGMENT is
     * used by the single floating button.
     */
    private static final int FRAGMENT_ADD_INCOME = 0;
    private static final int FRAGMENT_ADD_EXPENSE = 1;
    private static final int FRAGMENT_TRANSFER = 2;
    private static final int LAST_FRAGMENT = 3;
    /**
     * Text size mode passed to AdapterList for its rows.
     */
    private static final int TEXT_MEDIUM = 1;
    /**
     * Positions in the popup menu; they must match the insertion order in getListMenu, since the
     * click handler switches on the raw position.
     */
    private static final int ACTION_SHARE = 0;
    private static final int ACTION_ORDER_ASC = 1;
    private static final int ACTION_ORDER_DES = 2;
    private static final int ACTION_FILTER_INCOME = 3;
    private static final int ACTION_FILTER_EXPENSE = 4;
    private static final int ACTION_FILTER_TRANSFER = 5;
    /**
     * Values stored under "account_selection" to record how accounts were chosen: one, several, or
     * all.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    /**
     * Static, so the flags outlive this instance and other classes can read them through the
     * accessors below.
     */
    private static boolean search_mode, filter_mode;
    private Functions functions;
    private CustomDialog customDialog;
    private Currency currency;
    private SharedPreferences preferences;
    private AdapterList adapter;
    private TextView spinnerYear, spinnerMonth, textTotal, textCurrencyUsed, textSelectedAccount;
    /**
     * The host activity, cast on attach; it toggles toolbar parts for the "filter" and "search"
     * tags.
     */
    private OnUpdateToolbarListener commander;
    private Context context;
    private Activity activity;
    private Database database;
    /**
     * Current list cursor; replaced on each updateAdapter and closed in onDestroy.
     */
    private Cursor cursor;
    private InterstitialManager interstitialManager;
    private int year, month;
    /**
     * signFilter is "*" (everything), "+", "-" or "transfers"; order is "ASC" or "DESC" and is
     * appended to date_idx in the ORDER BY.
     */
    private String signFilter, nameMonth, order, category;
    /**
     * Written by the background sum task and read inside the main-thread callback that task posts.
     */
    private double total;
    /**
     * When false and search is off, getCursor leaves both WHERE clauses empty.
     */
    private boolean filtersEnabled = true;
    /**
     * Text from the search field; single quotes are doubled before it goes into a LIKE pattern.
     */
    private String searchText = "";
    private TextWatcher searchWatcher;
    // One thread runs the sums in call order, so the last update's total is shown last.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Read by getCursor to choose the search branch over the filter branches.
     */
    public static boolean isFilterModeEnable() {
        return filter_mode;
    }

    public static boolean isSearchModeEnable() {
        return search_mode;
    }

    public static void setFilterModeEnable(boolean modeEnable) {
        filter_mode = modeEnable;
    }

    public static void setSearchModeEnable(boolean modeEnable) {
        search_mode = modeEnable;
    }

    /**
     * Callback the host activity provides so this fragment can enable or disable toolbar parts by
     * tag.
     */
    public interface OnUpdateToolbarListener {
        void setToolbarEnabled(boolean enabled, String tag);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The casts throw ClassCastException if the host is not an Activity implementing
        // OnUpdateToolbarListener.
        activity = (Activity) context;
        this.context = context;
        commander = (OnUpdateToolbarListener) activity;
    }

    /**
     * Builds the helpers, restores month, year, order and the filters flag from preferences, then
     * binds every toolbar, spinner and list listener; the list is filled properly only once
     * onResume calls updateAdapter.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movement_list, container, false);

        // Classes
        currency = new Currency(context);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        preferences = functions.getSharedPreferences();

        // Theme layout
        Theme theme = new Theme(context, view);

        // Each view starts with no sign filter and all categories; these two are not restored from
        // preferences.
        signFilter = "*";
        category = context.getString(R.string.all);

        // Obtenemos la fecha actual
        month = preferences.getInt("list_month_number", functions.getMonthInteger(functions.getDate()));
        year = preferences.getInt("list_year_number", functions.getYearInteger(functions.getDate()));
        order = preferences.getString("list_order", "ASC");
        filtersEnabled = preferences.getBoolean("filters_enabled", true);

        // Numero - mes a nombre - mes
        updateNameMonth();

        // The toolbar popups anchor on ActivityMain.toolbar, not on the button that was tapped.
        ActivityMain.actionButtonAccount.setOnClickListener(v -> showPopupAccounts(ActivityMain.toolbar));

        ActivityMain.actionButtonSearch.setOnClickListener(v -> searchModeEnable(true));

        ActivityMain.actionButtonMenu.setOnClickListener(v -> showPopupMenu(ActivityMain.toolbar));

        ActivityMain.actionButtonShare.setOnClickListener(v -> dialogShare());

        ActivityMain.spinnerCategories.setText(category);

        // Layout
        theme.setLayoutMain(R.id.layoutMain);

        // Accounts
        textSelectedAccount = theme.setTextView(R.id.textSelectedAccount);
        // Label text comes from the database's current account selection and is trimmed by
        // setTextSelectedAccount.
        setTextSelectedAccount(functions.getSelectedAccounts(database));

        // Month
        spinnerMonth = theme.setSpinner(R.id.spinnerMonth);

        // Year
        spinnerYear = theme.setSpinner(R.id.spinnerYear);

        spinnerMonth.setText(nameMonth);
        // Example: year 2024 shows "2024"; year 0 shows the localized "all" string.
        spinnerYear.setText(year == ALL_YEARS ? context.getString(R.string.all) : String.valueOf(year));

        // The first cursor covers every row of TABLE_MOVEMENTS; onResume's updateAdapter replaces
        // it with the filtered query.
        cursor = database.getCursor("SELECT * FROM TABLE_MOVEMENTS");
        adapter = new AdapterList(context, cursor, database, functions, currency, TEXT_MEDIUM, true);

        ListView listView = theme.setListView(R.id.listMovements, 5);
        listView.setAdapter(adapter);

        // View total
        textTotal = theme.setTotalText(R.id.textBalance);
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);

        // With filters off, the user is told once per view creation.
        if (!filtersEnabled) {
            customDialog.createDialog(R.string.text_empty, "The filters are disabled", R.layout.dialog_information);
        }

        // Tapping a row opens the record menu with the row id and current sign; the menu also
        // receives textTotal so it can update the shown total.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            MenuRecords menuRecords = new MenuRecords(context, adapter);
            menuRecords.setValues(id, signFilter);
            menuRecords.setTotal(textTotal);
            menuRecords.show(view1);
        });

        spinnerMonth.setOnClickListener(view14 -> showDialogMonths());

        spinnerYear.setOnClickListener(view13 -> showDialogYears());

        // Clearing the filter resets sign and category, shows an ad and saves the state through
        // setSignFilter.
        ActivityMain.imageCancelFilter.setOnClickListener(view12 -> {
            setSignFilter("*");
        });

        ActivityMain.spinnerCategories.setOnClickListener(view1 -> showDialogCategories());

        // Buscador
        ActivityMain.imageCancelSearch.setOnClickListener(view1 -> searchModeEnable(false));

        // The watcher is kept in a field so onDestroyView can remove it from the shared search
        // field.
        ActivityMain.editSearch.addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores the text first so afterTextChanged queries with the new value.
                searchText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Requeries on every edit and shows no ad.
                updateAdapter(false);
            }
        });

        // The interstitial is loaded here and shown later by updateAdapter(true).
        interstitialManager = new InterstitialManager(context);
        interstitialManager.requestNewInterstitial(R.string.id_interstitial_movement_list);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The search field is static and outlives this view, so its watcher is removed here.
        ActivityMain.editSearch.removeTextChangedListener(searchWatcher);
    }

    /**
     * Shutdown lets already queued sums finish; their posted callbacks check isFragmentSafe before
     * touching views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Refreshes the list and total each time the fragment comes back, then rebinds the add
     * buttons, because they are shared activity widgets.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Actualizo la lista
        updateAdapter(false);

        new SetAnalytics(context);

        // Abrir pagina para añadir registros
        int floatingButton = preferences.getInt("floating_button", 1);

        // "floating_button" 1 means one button opening the last used page; 2 binds three buttons
        // to income, expense and transfer; any other value binds nothing here.
        if (floatingButton == 1) {
            ActivityMain.floatingActionButton.setOnClickListener(view -> {
                ActivityMain.actionMenu.close(true);
                startActivityAddRecords(LAST_FRAGMENT);
            });
        }

        if (floatingButton == 2) {
            ActivityMain.buttonAddIncome.setOnClickListener(view -> {
                ActivityMain.actionMenu.close(true);
                startActivityAddRecords(FRAGMENT_ADD_INCOME);
            });

            ActivityMain.buttonAddExpense.setOnClickListener(view -> {
                ActivityMain.actionMenu.close(true);
                startActivityAddRecords(FRAGMENT_ADD_EXPENSE);
            });

            ActivityMain.buttonTransfer.setOnClickListener(view -> {
                ActivityMain.actionMenu.close(true);
                startActivityAddRecords(FRAGMENT_TRANSFER);
            });
        }

        boolean dropboxContinue = preferences.getBoolean("dropbox_continue", false);

        // The flag is cleared before the export so it runs once per request; the export uses the
        // cursor updateAdapter set just above.
        if (dropboxContinue) {
            preferences.edit().putBoolean("dropbox_continue", false).apply();
            new FileShare(context).setFileExcelFromMovementList(cursor);
        }
    }

    /**
     * Guards the posted total update, which can arrive after the view or activity is gone.
     */
    private boolean isFragmentSafe() {
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

    /**
     * Clears the total at once, then computes it off the main thread and posts the formatted value
     * back.
     */
    @SuppressLint("SetTextI18n")
    public void updateBalanceOnBackground() {
        textTotal.setText("");

        // Queued tasks run one after another in call order, so the last update's total is the one
        // left on screen.
        executor.execute(() -> {
            // Every call runs its own query; a second call waits for the running sum.
            // Reads the clause getCursor just saved, so getCursor must run before this method.
            String sqlWhere = preferences.getString("sum_where", "");

            // Cargo el total desde la consulta
            if (signFilter.equals("*")) {
                // With no sign filter the total is income minus expenses, e.g. 500 + and 200 −
                // gives 300.
                total = getSum(sqlWhere, "+") - getSum(sqlWhere, "-");
            } else {
                total = getSum(sqlWhere, signFilter);
            }
            // Views may only be changed on the main thread, hence the post to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Verificar si el Fragment aún está asociado a una Activity
                if (isFragmentSafe()) {
                    // Formats with the Currency built in onCreateView or rebuilt in setAccount.
                    textTotal.setText(currency.format(total));

                    // When the currency symbol is hidden, its ISO code is shown under the total
                    // instead.
                    if (currency.isCurrencyHidden()) {
                        String currency_text = context.getString(R.string.currency_used) + " " + currency.getIsoCode();
                        textCurrencyUsed.setText(currency_text);
                        textCurrencyUsed.setVisibility(View.VISIBLE);
                    } else {
                        textCurrencyUsed.setVisibility(View.GONE);
                    }
                }
            });
        });
    }

    /**
     * Any sign change resets the category to "all", since categories depend on income or expense.
     */
    private void setSignFilter(String sign) {
        // Signo del filtro
        signFilter = sign;
        category = context.getString(R.string.all);
        ActivityMain.spinnerCategories.setText(category);

        // "*" leaves filter mode and re-enables the toolbar; "+", "-" and "transfers" enter filter
        // mode and disable it.
        if (sign.equals("*")) {
            setFilterModeEnable(false);
            commander.setToolbarEnabled(true, "filter");
        } else {
            setFilterModeEnable(true);
            commander.setToolbarEnabled(false, "filter");
        }
        updateAdapter(true);
        saveChanges();
    }

    /**
     * Stores the list state in one apply; onCreateView reads back month, year and order.
     */
    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("list_name_month", nameMonth);
        editor.putInt("list_month_number", month);
        editor.putInt("list_year_number", year);
        editor.putString("list_sign", signFilter);
        editor.putString("list_order", order);
        editor.putString("list_category", category);
        editor.apply();
    }

    /**
     * Entering or leaving search clears the text; entering also drops the sign filter so results
     * are not limited by sign.
     */
    private void searchModeEnable(boolean isEnabled) {
        setSearchModeEnable(isEnabled);
        searchText = "";
        // Setting the text fires the search watcher, which also calls updateAdapter.
        ActivityMain.editSearch.setText(searchText);

        if (isEnabled) {
            signFilter = "*";
            commander.setToolbarEnabled(false, "search");
        } else {
            commander.setToolbarEnabled(true, "search");
        }
        updateAdapter(false);
    }

    /**
     * Exports the rows of the current cursor, or warns when the list is empty.
     */
    private void dialogShare() {
        if (cursor.getCount() > 0) {
            new FileShare(context).setFileExcelFromMovementList(cursor);
        } else {
            customDialog.createDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }
    }

    /**
     * Builds the list WHERE clause and the sum WHERE clause from the current filters, stores both
     * plus the order in preferences, and returns the new cursor.
     */
    private Cursor getCursor() {
        // Base de datos
        String table = "table_movements";
        String sqlWhereFilter = "";
        String sqlWhereSum = "";
        // Comillas simples escapadas para los literales SQL
        String safeCategory = category.replace("'", "''");
        // Doubling single quotes keeps names like O'Brien valid inside the quoted SQL literals.
        String safeSearch = searchText.replace("'", "''");
        // Year and month are compared as quoted strings; month is written as a number, e.g.
        // month='3'.
        String sqlYear = "year='" + year + "'";
        String sqlMonth = " AND month='" + month + "'";
        String sqlCategory = " AND category='" + safeCategory + "'";
        String all = context.getString(R.string.all);
        // Joins the account clause to the year clause; when the year is dropped, sqlMonth already
        // starts with " AND ", so nothing is lost.
        String sqlAnd = "";

        // Muestro las categorías para ingresos o gastos siempre y cuando no esté seleccionado el filtro total.-
        if (category.equals(all)) sqlCategory = "";
        // nameMonth is compared with the "all" label, not month, so both must be kept in step.
        if (nameMonth.equals(all)) sqlMonth = "";
        // Example with accounts A, year 2024, month 3: A AND year='2024' AND month='3'; with all
        // years: A AND month='3'.
        if (year == ALL_YEARS) {
            sqlYear = "";
        } else {
            sqlAnd = " AND ";
        }

        // Search takes priority over the sign filter and over filtersEnabled.
        if (isSearchModeEnable()) {
            // With empty search text both clauses use the same fixed detail condition.
            if (searchText.isEmpty()) {
                sqlWhereFilter = "detail='&%$#'";
                sqlWhereSum = "detail='&%$#'";
            } else {
                // The pattern %text% matches the text anywhere in detail.
                sqlWhereFilter = database.getSqlAccounts() + sqlAnd + sqlYear + sqlMonth + " AND detail LIKE '%" + safeSearch + "%'";
                sqlWhereSum = getWhereSum("detail LIKE '%" + safeSearch + "%'");
            }
        } else if (filtersEnabled) {
            // When filters are off and search is off, neither branch runs and both clauses stay
            // empty strings.
            if (signFilter.equals("*")) {
                // Muestro debito y credito sin acumular
                sqlWhereFilter = database.getSqlAccounts() + sqlAnd + sqlYear + sqlMonth;
                // The sum clause is built by getWhereSum and covers only year, month and the extra
                // condition given.
                sqlWhereSum = getWhereSum("");
            } else {
                if (signFilter.equals("+")) {
                    sqlWhereFilter = database.getSqlAccounts() + sqlAnd + sqlYear + sqlMonth + sqlCategory + " AND sign='+'";
                    // The category is added to the sum only when a specific category is chosen;
                    // "all" sums the whole period.
                    sqlWhereSum = category.equals(all) ? getWhereSum("") : getWhereSum("category='" + safeCategory + "'");
                }

                if (signFilter.equals("-")) {
                    sqlWhereFilter = database.getSqlAccounts() + sqlAnd + sqlYear + sqlMonth + sqlCategory + " AND sign='-'";
                    sqlWhereSum = category.equals(all) ? getWhereSum("") : getWhereSum("category='" + safeCategory + "'");
                }

                // Transfers are rows with transfer='1'; their list ignores the category.
                if (signFilter.equals("transfers")) {
                    sqlWhereFilter = database.getSqlAccounts() + sqlAnd + sqlYear + sqlMonth + " AND transfer='1'";
                    sqlWhereSum = getWhereSum("transfer='1'");
                }
            }
        }
        Log.i("LISTA_MOVIMIENTOS", "*******************************************************************************************");
        Log.i("LISTA_MOVIMIENTOS", "sum: " + sqlWhereSum);
        // apply updates the in-memory preferences at once, so the background sum reads this clause
        // right after.
        preferences.edit().putString("sum_where", sqlWhereSum).apply();
        preferences.edit().putString("cursor_where", sqlWhereFilter).apply();
        preferences.edit().putString("cursor_order", "date_idx " + order).apply();
        // Order is by date_idx, ascending or descending from the order field.
        return database.getCursorWhere(table, "*", sqlWhereFilter, "date_idx " + order);
    }

    /**
     * Single refresh path: optional ad, sign icon, new cursor, then the total; the cursor must be
     * built first because it stores the sum clause.
     */
    private void updateAdapter(boolean isShowingAd) {
        // Actualizo la lista
        if (isShowingAd) interstitialManager.showInterstitial();

        // "transfers" and "*" both fall to the default result icon.
        switch (signFilter) {
            case "+":
                updateDrawable(R.drawable.sign_small_income);
                break;
            case "-":
                updateDrawable(R.drawable.sign_small_expense);
                break;
            default:
                updateDrawable(R.drawable.sign_small_result);
                break;
        }

        // changeCursor gives the adapter the new rows; the field keeps the same cursor for sharing
        // and for closing.
        cursor = getCursor();
        adapter.changeCursor(cursor);
        updateBalanceOnBackground();
    }

    // Menú desplegable en la parte superior
    private void showPopupMenu(View anchorView) {
        // Builds the action menu in a popup; the click position selects the action.
        List<ModelImageText> listMenu = getListMenu();
        PopupWindow popupWindow = customDialog.buildPopupWindow(anchorView);
        ListView listView = new ListView(context);
        AdapterImageText adapterMenu = new AdapterImageText(
                context, functions.isTablet(), listMenu, true);
        listView.setAdapter(adapterMenu);
        // Each click closes the popup after its action, including share.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case ACTION_SHARE:
                    dialogShare();
                    break;
                case ACTION_ORDER_ASC:
                    setOrder("ASC");
                    break;
                case ACTION_ORDER_DES:
                    setOrder("DESC");
                    break;
                case ACTION_FILTER_INCOME:
                    setSignFilter("+");
                    break;
                case ACTION_FILTER_EXPENSE:
                    setSignFilter("-");
                    break;
                case ACTION_FILTER_TRANSFER:
                    setSignFilter("transfers");
                    break;
            }
            popupWindow.dismiss();
        });
        popupWindow.setContentView(listView);
        View contentView = popupWindow.getContentView();
        // Shifts the popup so its right edge lines up with the anchor's right edge.
        int offsetX = anchorView.getWidth() - contentView.getMeasuredWidth();
        popupWindow.showAsDropDown(anchorView, offsetX, 0);
    }

    // Selección de cuentas
    private void showPopupAccounts(View anchorView) {
        // The list ends with two extra entries: the second to last opens multiple selection and
        // the last selects all accounts.
        List<ModelAccounts> listAccounts = functions.getListRowAccounts(database);
        PopupWindow popupWindow = customDialog.buildPopupWindow(anchorView);
        ListView listView = new ListView(context);
        AdapterAccountsSelection adapterAccounts = new AdapterAccountsSelection(
                context, functions.isTablet(), listAccounts);
        listView.setAdapter(adapterAccounts);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            popupWindow.dismiss();
            // All accounts: every account is selected in the database, and the empty name makes
            // setAccount only refresh.
            if (position == listAccounts.size() - 1) {
                saveAccountSelection(SELECTION_ALL_ACCOUNTS);
                database.selectAllAccounts();
                setAccount("");
            } else if (position == listAccounts.size() - 2) {
                // Multiple selection is recorded first; the dialog may change it to one account if
                // only one is left selected.
                saveAccountSelection(SELECTION_MULTIPLE);
                dialogMultiSelection();
            } else {
                // Any other row selects just that account by name.
                saveAccountSelection(SELECTION_ONE_ACCOUNT);
                setAccount(listAccounts.get(position).getAccount());
            }
        });
        customDialog.displayPopup(popupWindow, anchorView, listView);
    }

    private void dialogMultiSelection() {
        // Shows every account with its selected state; each tap writes to the database at once.
        List<ModelAccounts> listAccounts = database.getListRowAccounts(false, false);
        Dialog dialog = customDialog.buildList(R.layout.dialog_list_accounts);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapterAccounts = new AdapterAccountsSelection(context, functions.isTablet(), listAccounts);
        // The dialog cannot be dismissed by back or outside taps, so OK is its only exit and it
        // checks that something is selected.
        dialog.setCancelable(false);
        listView.setAdapter(adapterAccounts);
        // Toggles the tapped account both in the database and in the model so the checkmarks
        // redraw.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelAccounts listAccountsModel = listAccounts.get(position);
            String account = listAccountsModel.getAccount();
            if (!listAccountsModel.isSelected()) {
                database.selectAccount(account);
                listAccountsModel.setSelected(true);
            } else {
                database.unSelectAccount(account);
                listAccountsModel.setSelected(false);
            }
            listAccounts.set(position, listAccountsModel);
            adapterAccounts.notifyDataSetChanged();
        });
        Button btnOk = customDialog.setButtonDialog(R.id.buttonOk);
        // OK with no account selected shows a warning and keeps the dialog open.
        btnOk.setOnClickListener(v -> {
            List<String> selectedAccounts = database.getListSelectedAccounts();
            if (selectedAccounts.isEmpty()) {
                customDialog.createDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
            } else {
                // Exactly one account chosen is stored as the one-account mode.
                if (selectedAccounts.size() == 1) {
                    saveAccountSelection(SELECTION_ONE_ACCOUNT);
                }
                setAccount("");
                dialog.dismiss();
            }
        });
    }

    /**
     * Lists categories for the current sign and selected accounts; picking one reloads the list
     * with that category.
     */
    private void showDialogCategories() {
        // Cargo la lista de categorías si es que ésta existe
        String account = functions.getSelectedAccounts(database);
        // The current category and sign are passed so the list matches the active filter.
        List<ModelCategories> listCategories = database.getListRowCategories(category, signFilter, account, true);
        // An empty list opens the prompt to create a category for the selected accounts.
        if (!listCategories.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            AdapterCategoriesSelection adapterCategories = new AdapterCategoriesSelection(context, functions.isTablet(), listCategories);
            listView.setAdapter(adapterCategories);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                String selectedCategory = listCategories.get(position).getCategory();
                category = selectedCategory;
                ActivityMain.spinnerCategories.setText(selectedCategory);
                updateAdapter(true);
                dialog.dismiss();
            });
        } else {
            // Mensaje para crear una categoría
            customDialog.showDialogCreateCategories(account);
        }
    }

    /**
     * Offers the years present in the data, newest first, with "all" appended at the end.
     */
    private void showDialogYears() {
        String yearSelected = spinnerYear.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> listYears = database.getYears("DESC");
        listYears.add(context.getString(R.string.all));
        // The current spinner text is passed so the list can mark the current choice.
        functions.createListToChoose(dialog, yearSelected, listYears)
                .setOnItemClickListener((parent, view, position, id) -> {
                    String selectedYear = listYears.get(position);
                    spinnerYear.setText(selectedYear);
                    // The year spinner text and the year field are set from the same picked
                    // string.
                    year = functions.strToInt(selectedYear);
                    saveChanges();
                    updateAdapter(true);
                    dialog.dismiss();
                });
    }

    /**
     * Offers the month names with "all" appended; the picked position becomes the month number.
     */
    private void showDialogMonths() {
        String monthSelected = spinnerMonth.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // getMonths returns a new ArrayList so the "all" entry can be appended.
        List<String> listMonths = getMonths();
        listMonths.add(context.getString(R.string.all));
        functions.createListToChoose(dialog, monthSelected, listMonths)
                .setOnItemClickListener((parent, view, position, id) -> {
                    // Position 0 gives month 1; with twelve names the appended "all" is position
                    // 12, giving month 13, which updateNameMonth maps back to "all".
                    month = position + 1;
                    String selectedMonth = listMonths.get(position);
                    nameMonth = selectedMonth;
                    spinnerMonth.setText(selectedMonth);
                    saveChanges();
                    updateAdapter(true);
                    dialog.dismiss();
                });
    }

    /**
     * Menu rows in the order of the ACTION_ constants: share, ascending, descending, income,
     * expense, transfers.
     */
    private List<ModelImageText> getListMenu() {
        List<ModelImageText> listImages = new ArrayList<>();
        listImages.add(new ModelImageText(R.drawable.action_share, R.string.popup_menu_03));
        listImages.add(new ModelImageText(R.drawable.action_order_asc, R.string.popup_menu_04));
        listImages.add(new ModelImageText(R.drawable.action_order_des, R.string.popup_menu_05));
        listImages.add(new ModelImageText(R.drawable.simple_income_enabled, R.string.popup_menu_06));
        listImages.add(new ModelImageText(R.drawable.simple_expense_enabled, R.string.popup_menu_07));
        listImages.add(new ModelImageText(R.drawable.action_transfer, R.string.popup_menu_08));
        return listImages;
    }

    /**
     * A non-empty name makes that account the only selected one; an empty name keeps the database
     * selection as is.
     */
    private void setAccount(String account) {
        if (!account.isEmpty()) {
            database.unSelectAllAccounts();
            database.selectAccount(account);
            // Currency is rebuilt after the selection changes so later totals use the new state.
            currency = new Currency(context);
        }
        // Label and list are refreshed in both cases, and an ad may show.
        setTextSelectedAccount(functions.getSelectedAccounts(database));
        updateAdapter(true);
    }

    /**
     * Only records the selection mode; the database selection is changed by the callers.
     */
    private void saveAccountSelection(int selection) {
        preferences.edit().putInt("account_selection", selection).apply();
    }

    /**
     * Saves after the reload so the stored order matches the list on screen.
     */
    private void setOrder(String order) {
        this.order = order;
        updateAdapter(true);
        saveChanges();
    }

    /**
     * Names at or over the limit are cut to it and get "...": with a limit of 20, a 25-character
     * name shows its first 20 plus "...", and so does a name of exactly 20.
     */
    private void setTextSelectedAccount(String accounts) {
        if (accounts.length() >= functions.getMaxLength()) {
            accounts = accounts.substring(0, functions.getMaxLength());
            accounts = accounts + "...";
            textSelectedAccount.setText(accounts);
        } else {
            textSelectedAccount.setText(accounts);
        }
    }

    /**
     * Stores the page index the add screen should open on, then starts it with a slide-in from the
     * bottom.
     */
    private void startActivityAddRecords(int page) {
        // Verificar que el fragmento está en el contexto de `Activity`
        if (activity != null && isAdded()) {
            preferences.edit().putInt("pager_index", page).apply();
            Intent intent = new Intent(activity, ActivityAddRecords.class);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        }
    }

    /**
     * Maps month 1–12 to the month name and 13 to "all"; any other value leaves nameMonth
     * unchanged.
     */
    @SuppressLint("SetTextI18n")
    private void updateNameMonth() {
        List<String> listMonths = functions.getListFromResource(R.array.months);

        try {
            // Example: month 3 gives index 2, the third name in R.array.months.
            int index = month - 1;

            // Verifica que el mes esté en el rango esperado
            if (index >= 0 && index <= 11) {
                nameMonth = listMonths.get(index);
            }

            // Índice 12: opción "todos"
            if (index == 12) {
                // Index 12 matches the position of the "all" entry that showDialogMonths appends.
                nameMonth = context.getString(R.string.all);
            }
        } catch (NumberFormatException e) {
            // Registra el error y establece valores predeterminados
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: " + e.getMessage());
            // Falls back to the first month and month 1 in the catch path.
            nameMonth = listMonths.get(0);
            month = 1;
        }
    }

    /**
     * Places the sign icon at the end of the total text.
     */
    private void updateDrawable(int drawableId) {
        textTotal.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
    }

    /**
     * Combines the year and month conditions with an extra one, dropping empty parts so no stray
     * AND appears.
     */
    private String getWhereSum(String where) {
        String sqlYear = "year='" + year + "'";
        String sqlMonth = "month='" + month + "'";
        String all = context.getString(R.string.all);

        if (year == ALL_YEARS) sqlYear = "";
        if (nameMonth.equals(all)) sqlMonth = "";

        // Verificar si ambos están vacíos
        if (sqlYear.isEmpty() && sqlMonth.isEmpty()) {
            // All years and all months: only the extra condition, possibly an empty string.
            return where;
        }

        // Si sqlYear está vacío, devolver solo sqlMonth
        if (sqlYear.isEmpty()) {
            // All years, month 3, extra transfer='1': month='3' AND transfer='1'.
            return where.isEmpty() ? sqlMonth : sqlMonth + " AND " + where;
        }

        // Si sqlMonth está vacío, devolver solo sqlYear
        if (sqlMonth.isEmpty()) {
            // Year 2024, all months, no extra: year='2024'.
            return where.isEmpty() ? sqlYear : sqlYear + " AND " + where;
        }

        // Si ambos tienen valores, combinarlos
        String sumWhere = sqlYear + " AND " + sqlMonth;
        return sumWhere + (where.isEmpty() ? "" : " AND " + where);
    }

    /**
     * Sums amounts across currencies for rows matching the clause and sign; the last argument is a
     * label naming this class and a call site.
     */
    private double getSum(String sqlWhere, String sign) {
        // Calculo los totales
        if (sign.isEmpty()) {
            return database.getSumMultiCurrency("", sqlWhere, this.getClass().getSimpleName() + " (553)");
        } else {
            return database.getSumMultiCurrency(sign, sqlWhere, this.getClass().getSimpleName() + " (555)");
        }
    }

    /**
     * Month names from R.array.months copied into a mutable list in resource order.
     */
    private ArrayList<String> getMonths() {
        // Lista de meses del año
        String[] months = getResources().getStringArray(R.array.months);
        ArrayList<String> listMonths = new ArrayList<>();
        Collections.addAll(listMonths, months);
        return listMonths;
    }
}

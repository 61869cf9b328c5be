/*
 * Lists the user's accounts with running totals per currency and handles every account action:
 * create, edit, delete, reset, change icon, period details, transfers between accounts and
 * exchange-rate refresh. The refresh goes through updateOnBackground. It runs readDatabase on a
 * worker thread, which recomputes each account's income, expense and balance from its movements,
 * writes them back and sums included accounts per ISO code. Back on the main thread it fills the
 * total labels and swaps the list cursor. The field pointer holds the _id of the tapped row, and
 * the row actions read it. The account* fields carry the edit form from showDialogEditAccount to
 * saveOnBackground.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccounts;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCurrencies;
import mic.app.gastosdiarios.adapters.AdapterGallerySectioned;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterSimpleText;
import mic.app.gastosdiarios.adapters.recyclerview.ItemClickSupport;
import mic.app.gastosdiarios.dialogs.DialogCalculator;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.dialogs.datetime.time.TimePickerDialog;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.models.ModelIcon;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.models.ModelSimpleText;
import mic.app.gastosdiarios.models.Section;
import mic.app.gastosdiarios.utils.AddNewCurrencies;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.NetworkState;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.RequestExchangeRate;
import mic.app.gastosdiarios.utils.Theme;

/**
 * The lint check for plain Switch widgets is silenced because the edit form keeps switchBalance
 * and switchTotal as android.widget.Switch.
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
public class FragmentAccounts extends Fragment {

    private static final String TAG = "ACCOUNT_TAG";

    /**
     * Row positions in the action list built by showListActions. Reset (3) and change icon (4) are
     * the two entries it appends after functions.getListActions(true), so those list entries and
     * these values must stay in the same order.
     */
    private static final int ACCOUNT_EDIT = 0;
    private static final int ACCOUNT_DELETE = 1;
    private static final int ACCOUNT_DETAILS = 2;
    private static final int ACCOUNT_RESET = 3;
    private static final int ACCOUNT_CHANGE_ICON = 4;

    /**
     * Row positions in the toolbar popup, matching the order in which getListMenu adds its two
     * entries.
     */
    private static final int ACTION_TRANSFER = 0;
    private static final int ACTION_UPDATE_RATE = 1;

    /**
     * NOT_ERROR is the messageError value that means validation passed. The two SELECTION values
     * are compared with the "account_selection" preference when a new account's selected flag is
     * chosen.
     */
    private static final int NOT_ERROR = 0;
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    /**
     * The _id of the account row last tapped in the list, set by showListActions. It is 0 while a
     * new account is being created. getRow, delete, reset, the details dialog, the icon change and
     * validations all read it.
     */
    private int pointer;

    private Activity activity;
    private Context context;
    private Theme theme;
    /**
     * The edit dialog is kept in a field so the main-thread callback posted by saveOnBackground
     * can dismiss it after a good save.
     */
    private Dialog dlgEdit;
    private ImageView imageAccount;
    private EditText editAccountName;
    private EditText editDetail;
    private TextView spinnerCurrency;
    private TextView spinnerType;
    private EditText editInitialBalance;
    private Switch switchBalance;
    private Switch switchTotal;
    private EditText editLimitNegative;
    private EditText editLimitPositive;
    private LinearLayout layoutNegative;
    private LinearLayout layoutPositive;

    // Values for transfer.
    private String currentDate;
    /**
     * Start at the current time when showDialogTransfer opens. showDialogTime replaces them, and
     * amPm is always derived from hour through functions.getAmPm.
     */
    private int hour;
    private int minute;
    private int amPm;
    private TextView textDate;
    private TextView textTime;
    private EditText editAmount;

    // Amounts per account.
    private double accountBalance;
    /**
     * Per-account results written by readDatabase on the worker thread for the account it is
     * processing. saveOnBackground passes whatever values they last held to writeAccount.
     */
    private double accountExpense;
    private double accountIncome;

    // Values for account.
    private int messageError;
    /**
     * "+" marks an income account and anything else an expense account. The sign decides which
     * limit row the form shows and whether readDatabase negates the initial balance.
     */
    private String accountSign;
    private String accountName;
    private String accountIcon;
    private String accountIsoCode;
    private String accountDescription;

    /**
     * New accounts start at 1. After a save in a currency other than appIsoCode, the rate column
     * is refreshed from RequestExchangeRate.
     */
    private double accountRate;
    private double accountInitialBalance;
    private double accountPositiveMax;
    private double accountNegativeMax;

    /**
     * Form state loaded from the row or from defaults, then overwritten from the switches in
     * saveOnBackground before the worker writes it.
     */
    private boolean accountIsIncludeForTotal;
    private boolean accountIsSelected;
    private boolean accountIsBalancePositive;
    /**
     * Chooses which existAccount overload validations calls.
     */
    private boolean isNewAccount;
    /**
     * The app's base currency, read once in onCreateView. Accounts in any other ISO code get
     * exchange rates against it.
     */
    private String  appIsoCode;
    /**
     * True while a background refresh runs. It is set and cleared only on the main thread, so
     * updateOnBackground can drop overlapping calls.
     */
    private boolean isUpdating = false;

    private IconFactory iconFactory;
    private SetAnalytics analytics;
    private Currency currency;
    private CustomDialog customDialog;
    private Functions functions;
    private Database database;
    private Cursor cursor;
    private AdapterAccounts adapter;
    private SharedPreferences preferences;

    /**
     * Rebuilt by readDatabase on the worker thread and read on the main thread after the post.
     * Entry 0 is always the app currency; other ISO codes follow in the order they first appear
     * among included accounts.
     */
    List<ModelAccounts> totalsPerCurrency = new ArrayList<>();

    /**
     * Views of the transfer dialog. They are kept in fields so resetSpinnersAccount,
     * showDialogAccounts and saveTransfer can read them outside showDialogTransfer.
     */
    private ImageView imageSource;
    private TextView spinnerSource;
    private ImageView imageTarget;
    private TextView spinnerTarget;
    /**
     * Created in showDialogDelete and read by delete(), so delete() depends on that dialog having
     * been built first.
     */
    private CheckBox checkDelete;

    private TextView textTotal1;
    private TextView textTotal2;
    private TextView textTotal3;
    private TextView textTotal4;
    private LinearLayout layoutLine1;
    private LinearLayout layoutLine2;
    /**
     * Shown in place of listAccounts while a refresh runs.
     */
    private LinearLayout layoutProgress;
    private ListView listAccounts;
    private Button buttonSave;

    @Override
    public void onAttach(@NonNull Context context) {
        // Stores the host as both Activity and Context. The cast throws ClassCastException if the
        // host context is not an Activity.
        super.onAttach(context);
        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the helpers, seeds accounts if the table is empty, binds the list, hooks the
        // shared toolbar buttons from ActivityMain and starts the first background refresh.
        final View view = inflater.inflate(R.layout.fragment_accounts, container, false);
        currency = new Currency(context);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        theme = new Theme(context, view);
        preferences = functions.getSharedPreferences();
        appIsoCode = database.getISOCode();
        // Taken from a static field of ActivityMain, which must already be set when this view is
        // created.
        iconFactory = ActivityMain.iconFactory;

        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        textTotal1 = theme.setTotalText(R.id.textTotal1);
        textTotal2 = theme.setTotalText(R.id.textTotal2);
        textTotal3 = theme.setTotalText(R.id.textTotal3);
        textTotal4 = theme.setTotalText(R.id.textTotal4);
        layoutLine1 = view.findViewById(R.id.layoutTotalLine1);
        layoutLine2 = view.findViewById(R.id.layoutTotalLine2);

        // Progress indicator.
        layoutProgress = view.findViewById(R.id.layoutProgress);
        theme.setTextView(R.id.textProgress);

        // Runs before the list cursor is opened, so the first query already sees any rows
        // createAccounts adds.
        if (database.isTableEmpty("table_accounts")) {
            database.createAccounts(false);
        }

        // This cursor field stays open while the fragment lives. updateAdapter replaces it, and
        // onDestroy closes the last one.
        cursor = getCursorAccount();
        adapter = new AdapterAccounts(context, cursor, database, currency, preferences, iconFactory);

        listAccounts = theme.setListView(R.id.listAccounts, 5);
        listAccounts.setAdapter(adapter);

        // Read once here and captured by the click lambdas below, so the license state holds until
        // the view is created again.
        boolean isLicensed = new PurchaseManager(context).isLicensed();

        // setOnClickListener replaces any listener already on this shared button, so this fragment
        // takes it over while its view exists.
        ActivityMain.actionButtonAdd.setOnClickListener(v -> {
            if (isLicensed) {
                showDialogEditAccount(true);
            } else {
                customDialog.showDialogLicenseRequired();
            }
        });

        ActivityMain.actionButtonMenu.setOnClickListener(v -> showPopupMenu(ActivityMain.toolbar));

        // The item id becomes pointer in showListActions, and the code treats it as the account's
        // _id.
        listAccounts.setOnItemClickListener((parent, view1, position, id) -> {
            if (isLicensed) {
                showListActions(view1, id);
            } else {
                customDialog.showDialogLicenseRequired();
            }
        });

        // Fills the totals and reloads the list off the main thread. The progress layout covers
        // the list until it finishes.
        updateOnBackground();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes whichever cursor updateAdapter last installed.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // save() uses analytics, so a transfer can only be written after onResume has run at least
        // once.
        analytics = new SetAnalytics(context);
    }

    /**
     * Entry order must match ACTION_TRANSFER (0) and ACTION_UPDATE_RATE (1).
     */
    private List<ModelImageText> getListMenu() {
        List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText(R.drawable.action_transfer, R.string.popup_menu_01));
        list.add(new ModelImageText(R.drawable.action_update, R.string.popup_menu_02));
        return list;
    }

    private boolean isOnline() {
        return new NetworkState(context).isOnline();
    }

    /**
     * Returns the name in the first row the query yields; the empty order string adds no sort. The
     * localized cash string is returned when the table has no rows. delete() uses it to choose the
     * account to select next.
     */
    private String getFirstAccount() {
        String account = context.getString(R.string.cash);
        Cursor cursor = database.getCursorOrder("table_accounts", "account", "");
        if (cursor.moveToFirst()) {
            account = cursor.getString(0);
        }
        cursor.close();
        return account;
    }

    /**
     * Looks up the account name for an _id, then counts the movements with that name. It returns 0
     * when the id matches no account or the account has no movements, because the count is only
     * read after moveToFirst succeeds.
     */
    private int getAccountCount(int id) {
        String account = "";
        int count = 0;

        Cursor cursor = database.getCursorWhere("table_accounts", "account", "_id='" + id + "'", "");
        if (cursor.moveToFirst()) {
            account = cursor.getString(0);
        }
        cursor.close();

        if (!account.isEmpty()) {
            cursor = database.getCursorWhere("table_movements", "*", "account='" + account  + "'", "");
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
        }
        cursor.close();

        return count;
    }

    /**
     * For income accounts ("+") it returns -1, which showDialogDetails takes as the cue to hide
     * the available-balance row. For expense accounts it returns balance plus negative_max; for
     * example, balance -200 with negative_max 1000 gives 800. It returns 0 when pointer matches no
     * row.
     */
    private double getAvailableBalance() {
        double balance = 0;

        Cursor cursor = database.getCursorWhere("table_accounts", "*", "_id='" + pointer + "'", "");
        if (cursor.moveToFirst()) {
            String type = database.getString(cursor, "sign");
            double amount = database.getDouble(cursor, "balance");
            if (type.equals("+")) {
                balance = -1;
            } else {
                double amountNegativeMax = database.getDouble(cursor, "negative_max");
                balance = amount + amountNegativeMax;
            }
        }
        cursor.close();

        return balance;
    }

    /**
     * Adds condition to the account filter, so condition must be empty or begin with a clause such
     * as "AND week='12'". The selection already ends with a space. The class name and a fixed
     * label go to database.getSum as its third argument.
     */
    private double getSum(String account, String type, String condition) {
        String selection = "account='" + account + "' " + condition;
        return database.getSum(type, selection, this.getClass().getSimpleName() + " (1065)");
    }

    /**
     * Accounts included in the total come first, then the rest, each group sorted by name. The
     * list and readDatabase both use this order, so totals are added up in list order.
     */
    private Cursor getCursorAccount() {
        return database.getCursorOrder("table_accounts", "*", "include_total DESC, account");
    }

    // The list cursor at the tapped row (pointer); drawing the list moves it.
    private Cursor getRow() {
        // Starting before the first row makes each lookup scan the whole cursor. pointer must be
        // an _id in the current cursor; if none matches, the loop stops past the last row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext() && database.getInteger(cursor, "_id") != pointer) ;
        return cursor;
    }

    /**
     * Column reads of the pointer row. Each call rescans the cursor through getRow, so reads stay
     * correct after the list has moved it.
     */
    private String getString(String column) {
        return database.getString(getRow(), column);
    }

    private double getDouble(String column) {
        return database.getDouble(getRow(), column);
    }

    private boolean getBoolean(String column) {
        return database.getBoolean(getRow(), column);
    }

    /**
     * Formats one currency total with its own ISO code and symbol, so totals in different
     * currencies are never mixed in one string.
     */
    private String getTotalFrom(int position, List<ModelAccounts> totalsPerCurrency) {
        ModelAccounts item = totalsPerCurrency.get(position);
        String isoCode = item.getIsoCode();
        String symbol = item.getSymbol();
        return currency.format(item.getTotal(), isoCode, symbol);
    }

    /**
     * After a 200 ms delay on the main looper, walks the fragment's account cursor and
     * smooth-scrolls the given list to the position of each row whose "selected" column is true.
     * When several rows match, the last one wins.
     */
    private void scrollListCurrencies(ListView listCategories) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (cursor.moveToFirst()) {
                do {
                    boolean check = database.getBoolean(cursor, "selected");
                    if (check) {
                        listCategories.smoothScrollToPosition(cursor.getPosition());
                    }
                } while (cursor.moveToNext());
            }
        }, 200);
    }

    /**
     * Runs on the worker thread inside saveOnBackground. Rules are checked in order: empty name, a
     * single quote, then a duplicate name. The first rule that fails sets messageError to its
     * string resource and returns false. Account names are placed between single quotes in the
     * selection strings throughout the class, which is why a quote is rejected.
     */
    private boolean validations(String newAccount) {

        if (newAccount.isEmpty()) {
            messageError = R.string.message_attention_31;
            return false;
        }

        if (newAccount.contains("'")) {
            messageError = R.string.message_attention_27;
            return false;
        }

        // A new name is checked against all accounts. An edit also passes pointer, so the check
        // knows which row is being edited.
        if (isNewAccount) {
            if (database.existAccount(newAccount)) {
                messageError = R.string.message_exist_account;
                return false;
            }
        } else {
            if (database.existAccount(newAccount, pointer)) {
                messageError = R.string.message_exist_account;
                return false;
            }
        }

        return true;
    }

    private void showListActions(@NonNull final View target, final long id) {
        // Set first because every action chosen below reads the account through pointer.
        pointer = (int) id;

        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);

        List<ModelImageText> list = functions.getListActions(true);
        // These two entries become positions 3 and 4, matching ACCOUNT_RESET and
        // ACCOUNT_CHANGE_ICON.
        list.add(new ModelImageText(R.drawable.option_reset_account, R.string.account_reset));
        list.add(new ModelImageText(R.drawable.option_change_icon, R.string.change_icon));

        ListView listActions = customDialog.setListViewDialog(R.id.listView);
        listActions.setAdapter(new AdapterImageText(context, functions.isTablet(), list, true));

        listActions.setOnItemClickListener((parent, view, position, id1) -> {
            switch (position) {
                case ACCOUNT_EDIT:
                    showDialogEditAccount(false);
                    break;

                case ACCOUNT_DELETE:
                    showDialogDelete(target);
                    break;

                case ACCOUNT_DETAILS:
                    showDialogDetails();
                    break;

                case ACCOUNT_RESET:
                    showDialogReset();
                    break;

                case ACCOUNT_CHANGE_ICON:
                    showGalleryIcons(false);
                    break;

            }
            // Runs after the chosen action has built its own dialog, so only the action list
            // closes.
            dialog.dismiss();
        });

        customDialog.setPositionChange(dialog, target);
    }

    /**
     * Builds the account form for a new account (isNew) or for the pointer row. The views go into
     * fields because saveOnBackground reads them later, after the user taps save.
     */
    private void showDialogEditAccount(boolean isNew) {

        dlgEdit = customDialog.buildDialog(R.layout.dialog_edit_account, true);

        // Title dialog.
        TextView dialogTitle = customDialog.setTitleDialog(R.id.titleDialog);
        TextView textType = customDialog.setTextDialog(R.id.textType);
        customDialog.setTextDialog(R.id.textCurrency);
        customDialog.setTextDialog(R.id.textInitialBalance);
        customDialog.setTextDialog(R.id.textLimitNegative);
        customDialog.setTextDialog(R.id.textLimitPositive);

        imageAccount = dlgEdit.findViewById(R.id.imageAccount);
        editAccountName = customDialog.setEditDialog(R.id.editAccountName);
        editDetail = customDialog.setEditDialog(R.id.editDescription);
        spinnerType = customDialog.setSpinnerDialog(R.id.spinnerType);
        spinnerCurrency = customDialog.setSpinnerDialog(R.id.spinnerCurrency);
        editInitialBalance = customDialog.setEditDialog(R.id.editInitialBalance);
        editLimitNegative = customDialog.setEditDialog(R.id.editLimitNegative);
        editLimitPositive = customDialog.setEditDialog(R.id.editLimitPositive);
        layoutNegative = dlgEdit.findViewById(R.id.layoutNegative);
        layoutPositive = dlgEdit.findViewById(R.id.layoutPositive);
        switchBalance = customDialog.setSwitchDialog(R.id.switchInitialBalance);
        switchTotal = customDialog.setSwitchDialog(R.id.switchIncludeTotal);

        buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Set default values for new account.
        isNewAccount = isNew;
        if (isNew) {
            dialogTitle.setText(R.string.account_text_01);
            // For a new account, save stays disabled until the watcher attached to the name field
            // enables it.
            buttonSave.setEnabled(false);
            layoutNegative.setVisibility(View.GONE);

            // pointer 0 marks a new account for writeAccount. Defaults are the cash icon, the
            // income sign, the app currency, rate 1 and both limits at 1000.
            pointer = 0;
            accountIcon = "cash";
            accountName = "";
            accountDescription = "";
            accountSign = "+";
            accountInitialBalance = 0;
            accountIsoCode = appIsoCode;
            accountRate = 1;
            accountPositiveMax =  1000;
            accountNegativeMax = 1000;
            accountIsBalancePositive = true;
            accountIsIncludeForTotal = true;

            // A new account starts selected only when the preference equals SELECTION_ALL_ACCOUNTS
            // (3). A missing preference falls back to SELECTION_ONE_ACCOUNT (1), which gives
            // false.
            int selection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
            accountIsSelected = selection == SELECTION_ALL_ACCOUNTS;

        } else {
            dialogTitle.setText(R.string.account_text_02);
            // Each read rescans the list cursor to the pointer row. accountName keeps the old name
            // so saveOnBackground can tell whether a rename happened.
            accountIcon = getString("icon");
            accountName = getString("account");
            accountDescription = getString("detail");
            accountSign = getString("sign");
            accountIsoCode = getString("iso_code");
            accountRate = getDouble("rate");
            accountInitialBalance = getDouble("initial_balance");
            accountPositiveMax =  getDouble("positive_max");
            accountNegativeMax = getDouble("negative_max");
            accountIsSelected = getBoolean("selected");
            accountIsBalancePositive = getBoolean("value_type");
            accountIsIncludeForTotal = getBoolean("include_total");
        }
        // The form is filled from the account fields in both cases, so new and edited accounts
        // share this display code.
        imageAccount.setImageResource(iconFactory.getAccountResource(accountIcon));
        editAccountName.setText(accountName);
        editAccountName.addTextChangedListener(functions.getWatcher(editAccountName, buttonSave));
        editDetail.setText(accountDescription);
        spinnerCurrency.setText(accountIsoCode);
        editInitialBalance.setText(functions.roundDouble(accountInitialBalance));
        editLimitPositive.setText(functions.roundDouble(accountPositiveMax));
        editLimitNegative.setText(functions.roundDouble(accountNegativeMax));
        switchBalance.setChecked(accountIsBalancePositive);
        switchTotal.setChecked(accountIsIncludeForTotal);

        // Sets the type label and shows only the limit row that fits the current sign.
        updateAccount();

        // Events.
        textType.setOnClickListener(v -> showToast());

        // From the form, the gallery only updates the preview and accountIcon; the icon is written
        // when the form is saved.
        imageAccount.setOnClickListener(v -> showGalleryIcons(true));
        spinnerType.setOnClickListener(v -> showDialogTypes());
        spinnerCurrency.setOnClickListener(v -> showDialogCurrencies());

        // Saving runs validation and database writes on a worker thread.
        buttonSave.setOnClickListener(v -> saveOnBackground());

        buttonCancel.setOnClickListener(v -> dlgEdit.dismiss());
    }

    /**
     * Explains the current account type with a long toast, chosen by accountSign.
     */
    private void showToast() {
        if (accountSign.equals("+")) {
            Toast.makeText(context, R.string.account_for_income, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.account_for_expense, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Constructs AddNewCurrencies before the currency list is read and does not keep the object.
     * The current accountIsoCode is passed to getListRowCurrencies, and a tap copies the chosen
     * ISO code into accountIsoCode and the currency label.
     */
    private void showDialogCurrencies() {
        new AddNewCurrencies(context);
        List<ModelCurrency> listRowCurrencies = database.getListRowCurrencies(accountIsoCode);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        ListView listCurrencies = customDialog.setListViewDialog(R.id.listView);
        listCurrencies.setAdapter(new AdapterCurrencies(context, listRowCurrencies));

        listCurrencies.setOnItemClickListener((parent, view, position, id) -> {
            ModelCurrency item = listRowCurrencies.get(position);
            accountIsoCode = item.getIsoCode();
            spinnerCurrency.setText(accountIsoCode);
            dialog.dismiss();
        });

        scrollListCurrencies(listCurrencies);
    }

    /**
     * Always lists income first and expense second, marking the current type as checked. The tap
     * handler turns position 0 into "+" and position 1 into "-".
     */
    private void showDialogTypes() {
        List<ModelSimpleText> list = new ArrayList<>();
        if (accountSign.equals("+")) {
            list.add(new ModelSimpleText(context.getString(R.string.income), true));
            list.add(new ModelSimpleText(context.getString(R.string.expense), false));
        } else {
            list.add(new ModelSimpleText(context.getString(R.string.income), false));
            list.add(new ModelSimpleText(context.getString(R.string.expense), true));
        }

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        ListView listTypes = customDialog.setListViewDialog(R.id.listView);
        listTypes.setAdapter(new AdapterSimpleText(context, list));

        listTypes.setOnItemClickListener((parent, view, position, id) -> {
            ModelSimpleText item = list.get(position);
            spinnerType.setText(item.getText());
            // Depends on the income-then-expense order built above.
            accountSign = position == 0? "+" : "-";
            updateAccount();
            dialog.dismiss();
        });
    }

    /**
     * Keeps the type label and the visible limit row in step with accountSign. The form and the
     * type picker both call it.
     */
    private void updateAccount() {
        if (accountSign.equals("+")) {
            spinnerType.setText(R.string.income);
            layoutPositive.setVisibility(View.VISIBLE);
            layoutNegative.setVisibility(View.GONE);
        } else {
            spinnerType.setText(R.string.expense);
            layoutNegative.setVisibility(View.VISIBLE);
            layoutPositive.setVisibility(View.GONE);
        }
    }

    /**
     * changeIcon true comes from the edit form and only changes the preview and accountIcon. false
     * comes from the list action and writes the icon column of the pointer row at once, then
     * reloads the list. Sections from purchased packs come first and the free pack is appended
     * last, shown in a five-column grid.
     */
    private void showGalleryIcons(boolean changeIcon) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_gallery, true);

        List<Section> adapterSections = iconFactory.getSectionsFromPurchasedPacks();
        adapterSections.add(new Section(context.getString(R.string.pack_free), iconFactory.getListAccountModel()));

        RecyclerView listIcons = customDialog.setRecyclerViewDialog(R.id.recyclerView);
        listIcons.setLayoutManager(new GridLayoutManager(activity, 5));
        listIcons.setHasFixedSize(true);

        final AdapterGallerySectioned adapter = new AdapterGallerySectioned(activity, adapterSections, listIcons);
        listIcons.setAdapter(adapter);

        ItemClickSupport.addTo(listIcons).setOnItemClickListener((recyclerView, position, view) -> {
            ModelIcon item = adapter.getItem(position);
            accountIcon = item.getName();
            if (changeIcon) {
                imageAccount.setImageResource(item.getResource());
            } else {
                database.update("table_accounts", "icon", accountIcon, "_id='" + pointer + "'");
                updateAdapter();
            }
            dialog.dismiss();
        });
    }

    /**
     * Counts the account's movements first. With one or more, the dialog shows the count and the
     * checkbox that lets delete() also remove linked categories, movements and records. With none,
     * the second message and the checkbox are hidden.
     */
    private void showDialogDelete(@NonNull View target) {
        int count = getAccountCount(pointer);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_delete_account, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        TextView textMessage1 = customDialog.setTextDialog(R.id.textMessage1);
        TextView textMessage2 = customDialog.setTextDialog(R.id.textMessage2);

        checkDelete = customDialog.setCheckBoxDialog(R.id.checkDelete);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        if (count > 0) {
            String message2 = context.getString(R.string.database_table_1) + " " + count;
            textMessage1.setText(R.string.message_attention_25);
            textMessage2.setText(message2);
        } else {
            textMessage1.setText(R.string.message_attention_24);
            textMessage2.setVisibility(View.GONE);
            checkDelete.setVisibility(View.GONE);
        }

        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        // Deletes, then plays the delete animation on the tapped row. The refresh is posted after
        // functions.getAnimationDelay, so the list is rebuilt only once that delay has passed.
        buttonOk.setOnClickListener(v -> {
            delete(pointer);
            functions.toast(R.string.message_toast_02);
            dialog.dismiss();
            target.startAnimation(AnimationUtils.loadAnimation(context, R.anim.delete));
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::updateOnBackground, functions.getAnimationDelay());
        });

        buttonCancel.setOnClickListener(v -> dialog.dismiss());

    }

    /**
     * Reads the account name for the _id, then deletes the account row. When checkDelete is
     * checked, it also deletes categories, movements and records with that name. getFirstAccount
     * then picks the account passed to selectAccount. Nothing happens when the _id is not found.
     * checkDelete must have been created by showDialogDelete.
     */
    public void delete(int pointer) {
        String selection = "_id='" + pointer + "'";

        Cursor cursor = database.getCursorWhere("table_accounts", "*", selection, "account");
        if (cursor.moveToFirst()) {
            accountName = database.getString(cursor, "account");

            database.delete("table_accounts", selection);

            if (checkDelete.isChecked()) {
                selection = "account='" + accountName + "'";

                database.delete("table_categories", selection);
                database.delete("table_movements", selection);
                database.delete("table_records", selection);
            }

            String firstAccount = getFirstAccount();
            database.selectAccount(firstAccount);
        }
        cursor.close();
    }

    /**
     * Asks for confirmation; only the yes button calls reset.
     */
    private void showDialogReset() {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView dialogTitle = customDialog.setTitleDialog(R.id.titleDialog);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        dialogTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_attention);
        textBody.setText(R.string.account_reset_confirmation);

        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(v -> reset(dialog));

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Reads the account name while the list cursor still holds the pointer row, then deletes all
     * of that account's movements but keeps the account itself. The refresh then recomputes its
     * balance from the initial balance alone.
     */
    private void reset(Dialog dialog) {
        String account = getString("account");
        database.delete("table_movements", "account='" + account + "'");

        functions.toast(R.string.message_toast_02);
        updateOnBackground();
        dialog.dismiss();
    }

    /**
     * Shows the available and current balance, then income, expense and income minus expense for
     * today, this week, this month and this year. For example, income 500 and expense 120 for a
     * period show a balance of 380.
     */
    private void showDialogDetails() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_account_details, true);

        customDialog.setHeaderDialog(R.id.textHeader01);
        customDialog.setHeaderDialog(R.id.textHeader02);
        customDialog.setHeaderDialog(R.id.textHeader03);
        customDialog.setHeaderDialog(R.id.textHeader04);

        customDialog.setCellDialog(R.id.labelIncome01);
        customDialog.setCellDialog(R.id.labelIncome02);
        customDialog.setCellDialog(R.id.labelIncome03);
        customDialog.setCellDialog(R.id.labelIncome04);

        customDialog.setCellDialog(R.id.labelExpense01);
        customDialog.setCellDialog(R.id.labelExpense02);
        customDialog.setCellDialog(R.id.labelExpense03);
        customDialog.setCellDialog(R.id.labelExpense04);

        customDialog.setCellDialog(R.id.labelBalance01);
        customDialog.setCellDialog(R.id.labelBalance02);
        customDialog.setCellDialog(R.id.labelBalance03);
        customDialog.setCellDialog(R.id.labelBalance04);

        TextView textExpense1 = customDialog.setCellDialog(R.id.textExpense01);
        TextView textExpense2 = customDialog.setCellDialog(R.id.textExpense02);
        TextView textExpense3 = customDialog.setCellDialog(R.id.textExpense03);
        TextView textExpense4 = customDialog.setCellDialog(R.id.textExpense04);

        TextView textIncome1 = customDialog.setCellDialog(R.id.textIncome01);
        TextView textIncome2 = customDialog.setCellDialog(R.id.textIncome02);
        TextView textIncome3 = customDialog.setCellDialog(R.id.textIncome03);
        TextView textIncome4 = customDialog.setCellDialog(R.id.textIncome04);

        TextView textBalance1 = customDialog.setCellDialog(R.id.textBalance01);
        TextView textBalance2 = customDialog.setCellDialog(R.id.textBalance02);
        TextView textBalance3 = customDialog.setCellDialog(R.id.textBalance03);
        TextView textBalance4 = customDialog.setCellDialog(R.id.textBalance04);

        LinearLayout layoutAvailableBalance = dialog.findViewById(R.id.layoutAvailableBalance);

        // Formatted before the check, so the -1 marker for income accounts is set as text but its
        // row is hidden.
        double amount = getAvailableBalance();
        customDialog.setCellDialog(R.id.labelAvailableBalance);
        customDialog.setCellDialog(R.id.textAvailableBalance).setText(currency.format(amount));
        if (amount == -1) {
            layoutAvailableBalance.setVisibility(View.GONE);
        }

        // Current balance
        amount = getDouble("balance");
        // Shows the stored balance column that readDatabase last wrote, not a fresh sum.
        customDialog.setCellDialog(R.id.labelCurrentBalance);
        customDialog.setCellDialog(R.id.textCurrentBalance).setText(currency.format(amount));

        // Display information
        String date = functions.getDate();
        // Overwrites the shared accountName field with the pointer row's name.
        accountName = getString("account");

        final TextView dialogTitle = dialog.findViewById(R.id.titleDialog);
        dialogTitle.setText(accountName);

        // Today
        String selection1 = "AND date='" + date + "'";
        // Today's sums match the date column exactly against functions.getDate().
        double income = getSum(accountName, "+", selection1);
        double expense = getSum(accountName, "-", selection1);

        textIncome1.setText(currency.format(income));
        textExpense1.setText(currency.format(expense));
        textBalance1.setText(currency.format(income - expense));

        // Current week
        String selection2 = "AND week='" + functions.getWeekInteger(date) + "' AND year='" + functions.getYearInteger(date) + "'";
        // Week numbers repeat every year, so the week filter is paired with the year.
        income = getSum(accountName, "+", selection2);
        expense = getSum(accountName, "-", selection2);

        textIncome2.setText(currency.format(income));
        textExpense2.setText(currency.format(expense));
        textBalance2.setText(currency.format(income - expense));

        // Current month
        String selection3 = "AND month='" + functions.getMonthInteger(date) + "' AND year='" + functions.getYearInteger(date) + "'";
        // Month numbers repeat every year, so the month filter is paired with the year.
        income = getSum(accountName, "+", selection3);
        expense = getSum(accountName, "-", selection3);

        textIncome3.setText(currency.format(income));
        textExpense3.setText(currency.format(expense));
        textBalance3.setText(currency.format(income - expense));

        // Current year
        String selection4 = "AND year='" + functions.getYearInteger(date) + "'";
        // Year-to-date sums filter on the year column alone.
        income = getSum(accountName, "+", selection4);
        expense = getSum(accountName, "-", selection4);

        textIncome4.setText(currency.format(income));
        textExpense4.setText(currency.format(expense));
        textBalance4.setText(currency.format(income - expense));

        // Close
        customDialog.setButtonDialog(R.id.buttonClose).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Opens a fresh cursor and hands it to the adapter. The field is replaced too, so getRow and
     * scrollListCurrencies read the new data.
     */
    private void updateAdapter() {
        cursor = getCursorAccount();
        adapter.changeCursor(cursor);
    }

    /**
     * Right-aligns the popup under the anchor: xOffset is the anchor width minus the content's
     * measured width. For example, an anchor 1080 px wide and content 400 px wide give an offset
     * of 680.
     */
    private void showPopupMenu(View anchorView) {
        List<ModelImageText> list = getListMenu();
        PopupWindow popupWindow = customDialog.buildPopupWindow(anchorView);
        ListView listView = new ListView(context);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), list, true));

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The popup closes before the chosen dialog opens.
            popupWindow.dismiss();
            switch (position) {
                case ACTION_TRANSFER:
                    showDialogTransfer();
                    break;

                case ACTION_UPDATE_RATE:
                    showDialogUpdateRates();
                    break;

            }
        });

        popupWindow.setContentView(listView);
        View contentView = popupWindow.getContentView();
        int xOffset = anchorView.getWidth() - contentView.getMeasuredWidth();
        popupWindow.showAsDropDown(anchorView, xOffset, 0);
    }

    /**
     * Needs a network connection; offline, it shows an attention dialog instead. The progress
     * dialog cannot be cancelled, and when no account uses a foreign currency it is dismissed at
     * once.
     */
    private void showDialogUpdateRates() {
        if (isOnline()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_progress, false);
            customDialog.setTextDialog(R.id.textMessage).setText(R.string.message_progress_08);
            dialog.setCancelable(false);

            // Only accounts in a foreign currency need a rate. Each successful response stores its
            // rate by account name. The first response to arrive dismisses the progress dialog.
            String selection2 = "iso_code<>'" + appIsoCode + "'";
            // Selects accounts whose iso_code differs from appIsoCode. The loop below checks the
            // same condition again before each request.
            Cursor cursor2 = database.getCursorWhere("table_accounts", "*", selection2, "");
            if (cursor2.moveToFirst()) {
                do {
                    String account = database.getString(cursor2, "account");
                    String isoCode = database.getString(cursor2, "iso_code");
                    if (!isoCode.equals(appIsoCode)) {
                        // Each callback captures account and isoCode as local strings, so closing
                        // cursor2 right after the loop does not affect callbacks that arrive
                        // later.
                        new RequestExchangeRate(isoCode, appIsoCode, (success, rate) -> {
                            Log.i(TAG, "Updating rate from: " + account + " = " + rate);
                            if (success) {
                                database.update("table_accounts", "rate", rate, "account='" + account + "'");
                            }
                            dialog.dismiss();
                        });
                    }
                } while (cursor2.moveToNext());
            } else {
                dialog.dismiss();
            }
            cursor2.close();
        } else {
            customDialog.createDialog(R.string.message_attention_40, "", R.layout.dialog_attention);
        }
    }

    /**
     * Builds the transfer form with the current date and time. editDetail is re-pointed at this
     * dialog's detail field, so the same field name serves both dialogs. Confirming goes through
     * saveTransfer.
     */
    private void showDialogTransfer() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_transfer, true);

        ImageView imageCalculator = dialog.findViewById(R.id.imageCalculator);
        imageSource = dialog.findViewById(R.id.imageSource);
        imageTarget = dialog.findViewById(R.id.imageTarget);
        editAmount = customDialog.setEditDialog(R.id.editAmount);
        spinnerSource = customDialog.setSpinnerDialog(R.id.spinnerSource);
        spinnerTarget = customDialog.setSpinnerDialog(R.id.spinnerTarget);
        editDetail = customDialog.setEditDialog(R.id.editDetail);
        textDate = customDialog.setSpinnerDialog(R.id.textDate);
        textTime = customDialog.setSpinnerDialog(R.id.textTime);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Puts the placeholder texts back. saveTransfer compares the labels with those same
        // strings to see whether an account was picked.
        resetSpinnersAccount();

        currentDate = functions.getDate();
        hour = functions.getHour();
        minute = functions.getMinute();
        amPm = functions.getAmPm();
        textDate.setText(functions.getDateToDisplay(currentDate));
        textTime.setText(functions.getTimeToDisplay(functions.getTime()));

        // Listeners
        editAmount.addTextChangedListener(functions.getWatcher(editAmount, buttonOk));
        // The amount watcher enables OK once text is entered.
        buttonOk.setEnabled(false);

        imageCalculator.setOnClickListener(v -> showDialogCalculator());

        spinnerSource.setOnClickListener(v -> showDialogAccounts(spinnerSource, imageSource));

        spinnerTarget.setOnClickListener(v -> showDialogAccounts(spinnerTarget, imageTarget));

        textDate.setOnClickListener(v -> showDialogCalendar());

        textTime.setOnClickListener(v -> showDialogTime());

        buttonOk.setOnClickListener(v -> saveTransfer(dialog));

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * The placeholder strings set here must stay the same resources that saveTransfer compares
     * against. The image and text color also go back to the theme text color.
     */
    private void resetSpinnersAccount() {

        imageSource.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageSource, theme.getTextColor());
        spinnerSource.setText(R.string.spinner_source);
        spinnerSource.setTextColor(theme.getTextColor());

        imageTarget.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageTarget, theme.getTextColor());
        spinnerTarget.setText(R.string.spinner_target);
        spinnerTarget.setTextColor(theme.getTextColor());
    }

    /**
     * Opens the calculator with the current amount; an empty result leaves the field unchanged.
     */
    private void showDialogCalculator() {
        String amount = editAmount.getText().toString();
        DialogCalculator dialog = DialogCalculator.newInstance(context, amount, result -> {
            if (!result.isEmpty()) {
                editAmount.setText(result);
            }
        });
        dialog.show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
    }

    /**
     * Shared by the source and target pickers. The label's current text, which may be the
     * placeholder, is passed to getListRowAccounts. A pick sets the icon and name and switches the
     * text to the edit-text color, marking the label as filled.
     */
    private void showDialogAccounts(TextView spinner, ImageView image) {
        String account = spinner.getText().toString();

        List<ModelAccounts> listAccounts = database.getListRowAccounts(account);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterAccountsSelection(context, functions.isTablet(), listAccounts));

        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelAccounts item = listAccounts.get(position);
            image.setImageResource(item.getResource());
            spinner.setText(item.getAccount());
            spinner.setTextColor(theme.getEditTextColor());
            dialog.dismiss();
        });
    }

    private void showDialogCalendar() {
        // Starts from currentDate; an empty result keeps the previous date.
        DialogCalendar dialog = DialogCalendar.newInstance(context, currentDate, date -> {
            if (!date.isEmpty()) {
                currentDate = date;
                textDate.setText(functions.getDateToDisplay(currentDate));
            }
        });
        dialog.show(getParentFragmentManager(),"DIALOG_FRAGMENT_CALENDAR");
    }

    private void showDialogTime() {
        // The lambda parameter minute shadows the field, so the field is written through
        // FragmentAccounts.this. The picker is shown through the Activity's platform fragment
        // manager, not getParentFragmentManager.
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                (view, hourOfDay, minute, second) -> {
                    hour = hourOfDay;
                    FragmentAccounts.this.minute = minute;
                    amPm = functions.getAmPm(hour);
                    textTime.setText(functions.getTimeToDisplay(functions.getTime(hour, FragmentAccounts.this.minute, amPm)));
                },
                hour,
                minute,
                functions.is24HoursMode(),
                amPm);
        tpd.show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    /**
     * Checks run in order and only the first failure shows a dialog: amount "" or "0", no source,
     * no target, the same account on both sides, then an invalid number. If the two accounts use
     * different currencies, the converter dialog takes over saving. Otherwise the formatted amount
     * is written to both sides.
     */
    private void saveTransfer(Dialog dlg) {
        boolean isContinue = true;

        String accountSource = spinnerSource.getText().toString();
        String accountTarget = spinnerTarget.getText().toString();

        String isoCodeSource = database.getISOCodeFromAccount(accountSource);
        String isoCodeTarget = database.getISOCodeFromAccount(accountTarget);

        String amount = editAmount.getText().toString();
        String detail = editDetail.getText().toString();
        // User text is followed by a parenthesised transfer note naming both accounts. With empty
        // user text the note starts without a leading space; with text "rent" it becomes "rent ("
        // plus the note.
        detail = detail + (detail.isEmpty()? "" : " ") + "("
                + context.getString(R.string.transfer) + " "
                + context.getString(R.string.account_text_05) + " " + accountSource + " -> "
                + context.getString(R.string.account_text_06) + " " + accountTarget + ")";

        if (amount.equals("") || amount.equals("0")) {
            customDialog.createDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
            isContinue = false;
        } else if (accountSource.equals(context.getString(R.string.spinner_source))) {
            customDialog.createDialog(R.string.message_attention_16, "", R.layout.dialog_attention);
            isContinue = false;
        } else if (accountTarget.equals(context.getString(R.string.spinner_target))) {
            customDialog.createDialog(R.string.message_attention_17, "", R.layout.dialog_attention);
            isContinue = false;
        } else if (accountSource.equals(accountTarget)) {
            customDialog.createDialog(R.string.message_attention_18, "", R.layout.dialog_attention);
            isContinue = false;
        } else if (functions.isNotValidDouble(amount)) {
            String message = context.getString(R.string.message_attention_46);
            customDialog.createDialog(R.string.message_attention_01, message, R.layout.dialog_attention);
            isContinue = false;
        }

        // Runs only when every check above passed. The converter path handles saving by itself, so
        // isContinue is cleared to skip the direct save.
        if (isContinue && !isoCodeSource.equals(isoCodeTarget)) {
            showDialogConverter(accountSource, accountTarget, amount, detail, dlg);
            isContinue = false;
        }

        if (isContinue) {
            String strAmount = functions.getFormattedValue(amount);
            // One formatted string serves as both the source and the target amount, since no
            // conversion is needed.
            save(accountSource, accountTarget, strAmount, strAmount, detail, dlg);
        }
    }

    /**
     * Shows both ISO codes and the source amount, and fetches a rate at once through performClick
     * on the loading image. Tapping the image fetches again. OK stays disabled while the target
     * field is empty, and the user may type the target amount by hand. Offline, only a message is
     * shown and the request is still made.
     */
    private void showDialogConverter(String accountSource, String accountTarget, String amount, String detail, Dialog dlgTransfer) {
        String isoCodeSource = database.getISOCodeFromAccount(accountSource);
        String isoCodeTarget = database.getISOCodeFromAccount(accountTarget);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_currency_converter, true);

        TextView textInfo = customDialog.setTextDialog(R.id.textInfo);
        TextView textSourceIsoCode = dialog.findViewById(R.id.textSourceIsoCode);
        TextView textTargetIsoCode = dialog.findViewById(R.id.textTargetIsoCode);
        ImageView imageLoading = dialog.findViewById(R.id.imageLoading);

        EditText editSourceAmount = customDialog.setEditDialog(R.id.editSourceAmount);
        EditText editTargetAmount = customDialog.setEditDialog(R.id.editTargetAmount);

        if (!isOnline()) {
            textInfo.setText(R.string.message_attention_40);
        }

        // Initialize values for the converter dialog.
        textSourceIsoCode.setText(isoCodeSource);
        textTargetIsoCode.setText(isoCodeTarget);
        editSourceAmount.setText(amount);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        if (editTargetAmount.getText().toString().isEmpty()) {
            buttonOk.setEnabled(false);
        }

        editTargetAmount.addTextChangedListener(functions.getWatcher(editTargetAmount, buttonOk));

        imageLoading.setOnClickListener(v -> refreshConverterRate(imageLoading, isoCodeSource, isoCodeTarget, amount, editTargetAmount, v));

        buttonOk.setOnClickListener(v -> saveConverterTransfer(dialog, dlgTransfer, editTargetAmount, accountSource, accountTarget, amount, detail, v));

        buttonClose.setOnClickListener(v -> dialog.dismiss());

        // Fetching exchange rate.
        imageLoading.performClick();
    }

    /**
     * Spins the loading image until the rate callback arrives. On success the target field gets
     * amount times rate, rounded by roundDouble; for example, 100 at rate 0.92 gives 92. On
     * failure the field keeps its text.
     */
    public void refreshConverterRate(ImageView imageLoading, String isoCodeSource, String isoCodeTarget, String amount, EditText editTargetAmount, View v) {
        imageLoading.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));

        new RequestExchangeRate(isoCodeSource, isoCodeTarget, (success, rate) -> {
            imageLoading.clearAnimation();
            double doubleRate = functions.strToDouble(rate);
            double doubleAmount = functions.strToDouble(amount);
            double dblAmount = doubleAmount * doubleRate;
            String strAmount = functions.roundDouble(dblAmount);
            if (success) {
                editTargetAmount.setText(strAmount);
            }
        });
    }

    /**
     * Closes both dialogs before saving, so save gets a null dialog. The source amount is passed
     * as typed, while the same-currency path first formats it with getFormattedValue. The target
     * amount is whatever the field holds.
     */
    public void saveConverterTransfer(Dialog dlgConverter, Dialog dlgTransfer, EditText editTargetAmount, String accountSource, String accountTarget, String amount, String detail, View v) {
        dlgConverter.dismiss();
        dlgTransfer.dismiss();
        String strTargetAmount = editTargetAmount.getText().toString();
        save(accountSource, accountTarget, amount, strTargetAmount, detail, null);
    }

    /**
     * Writes a "-" movement on the source and a "+" movement on the target with the same date,
     * time and detail, under the transfer category string. The shown time text is turned back into
     * the stored form by getTimeApp. analytics must already exist from onResume.
     */
    private void save(String accountSource, String accountTarget, String strSourceAmount, String strTargetAmount, String detail, Dialog dialog) {
        analytics.setTracker("new_record", "transfer");

        String time = textTime.getText().toString();
        time = functions.getTimeApp(time);

        database.writeMovement(0, accountSource, context.getString(R.string.transfer), strSourceAmount, "-", detail, currentDate, time, "", "", true, true);
        database.writeMovement(0, accountTarget, context.getString(R.string.transfer), strTargetAmount, "+", detail, currentDate, time, "", "", true, true);

        functions.toast(R.string.message_toast_01);

        if (dialog != null) {
            dialog.dismiss();
        }

        updateOnBackground();
    }

    /**
     * Runs on the worker thread. It rebuilds totalsPerCurrency with the app currency as entry 0,
     * then for each account computes balance = signed initial balance + income − expense. For an
     * expense account with initial 200, income 50 and expense 30 that is −200 + 50 − 30 = −180; as
     * an income account it would be 220.
     */
    private void readDatabase() {
        totalsPerCurrency.clear();
        String symbol = database.getSymbolFromIsoCode(appIsoCode);
        totalsPerCurrency.add(new ModelAccounts(0, appIsoCode, symbol));

        Cursor cursor = getCursorAccount();
        if (cursor.moveToFirst()) {
            // The fragment-wide income and expense fields are reused per account in this loop.
            String account;
            do {
                account = database.getString(cursor, "account");
                String sign = database.getString(cursor, "sign");
                String isoCode = database.getString(cursor, "iso_code");
                double initialBalance = database.getDouble(cursor, "initial_balance");

                // The empty condition sums all of the account's movements, not one period.
                accountIncome = getSum(account, "+", "");
                accountExpense = getSum(account, "-", "");
                accountBalance = accountIncome - accountExpense;

                // An expense account's initial balance counts as a debt, so it enters the sum
                // negated.
                if (sign.equals("-")) {
                    initialBalance = initialBalance * -1;
                }
                accountBalance = initialBalance + accountIncome - accountExpense;

                // An empty ISO code is repaired in the table and treated as the app currency from
                // here on. A null value skips this branch.
                if (isoCode != null && isoCode.isEmpty()) {
                    database.update("table_accounts", "iso_code", appIsoCode, "account='" + account + "'");
                    Log.i(TAG, "Updating account with empty iso code: " + account);
                    isoCode = appIsoCode;
                }

                // Only included accounts add to the totals, but every account gets its computed
                // figures written below.
                boolean isIncludeForTotal = database.getBoolean(cursor, "include_total");
                if (isIncludeForTotal) {
                    // An ISO code not yet in the list adds a new entry, with the symbol looked up
                    // from this account. An existing entry has this balance added to its total in
                    // place.
                    int idx = search(isoCode, totalsPerCurrency);
                    if (idx == -1) {
                        symbol = database.getSymbolFromAccount(account);
                        totalsPerCurrency.add(new ModelAccounts(accountBalance, isoCode, symbol));
                    } else {
                        ModelAccounts item = totalsPerCurrency.get(idx);
                        item.setTotal(item.getTotal() + accountBalance);
                        totalsPerCurrency.set(idx, item);
                    }
                }
                // Stores income, expense and balance on the account row. The list and
                // showDialogDetails read these stored values.
                database.writeAccount(account, accountIncome, accountExpense, accountBalance);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Linear scan that returns the index of the first entry with a matching ISO code, or -1 when
     * none matches.
     */
    private int search(String key, List<ModelAccounts> list) {
        for(int i = 0; i < list.size(); i++ ) {
            ModelAccounts item = list.get(i);
            if(item.getIsoCode().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private void updateBalances(List<ModelAccounts> totalsPerCurrency) {
        int size = totalsPerCurrency.size();
        if (size == 0) {
            layoutLine1.setVisibility(View.INVISIBLE);
            layoutLine2.setVisibility(View.INVISIBLE);
            Log.i(TAG, "No currencies...");

        } else if (size == 1) {
            textTotal1.setText(getTotalFrom(0, totalsPerCurrency));
            layoutLine2.setVisibility(View.GONE);
            textTotal2.setVisibility(View.INVISIBLE);
            Log.i(TAG, "One currency...");

        } else if (size == 2) {
            textTotal1.setText(getTotalFrom(0, totalsPerCurrency));
            textTotal2.setText(getTotalFrom(1, totalsPerCurrency));
            layoutLine2.setVisibility(View.GONE);
            textTotal2.setVisibility(View.VISIBLE);
            Log.i(TAG, "Two currencies...");

        } else if (size == 3) {
            textTotal1.setText(getTotalFrom(0, totalsPerCurrency));
            textTotal2.setText(getTotalFrom(1, totalsPerCurrency));
            textTotal3.setText(getTotalFrom(2, totalsPerCurrency));
            layoutLine2.setVisibility(View.VISIBLE);
            textTotal1.setVisibility(View.VISIBLE);
            textTotal2.setVisibility(View.VISIBLE);
            textTotal3.setVisibility(View.VISIBLE);
            textTotal4.setVisibility(View.INVISIBLE);
            Log.i(TAG, "Three currencies...");

        } else {
            textTotal1.setText(getTotalFrom(0, totalsPerCurrency));
            textTotal2.setText(getTotalFrom(1, totalsPerCurrency));
            textTotal3.setText(getTotalFrom(2, totalsPerCurrency));
            textTotal4.setText(getTotalFrom(3, totalsPerCurrency));
            layoutLine2.setVisibility(View.VISIBLE);
            textTotal1.setVisibility(View.VISIBLE);
            textTotal2.setVisibility(View.VISIBLE);
            textTotal3.setVisibility(View.VISIBLE);
            textTotal4.setVisibility(View.VISIBLE);
            Log.i(TAG, "Four currencies or more...");
        }
    }

    /**
     * Reads every form value on the main thread before handing off, because views may only be read
     * there. Validation and writes run on a new single-thread executor, and the result is posted
     * back to the main looper.
     */
    public void saveOnBackground() {
        Log.i(TAG, "saveOnBackground()");

        // Show progress dialog.
        ProgressDialog progress = ProgressDialog.show(context, context.getString(R.string.dialog_progress), context.getString(R.string.message_progress_05));
        // The progress dialog cannot be cancelled, and save is disabled until the posted callback
        // turns it back on.
        progress.setCancelable(false);
        progress.show();
        buttonSave.setEnabled(false);

        // First i validate and then i save.
        messageError = NOT_ERROR;

        // The name is trimmed before validation and before it is written, so spaces at either end
        // are never stored.
        final String newAccount = editAccountName.getText().toString().trim();
        accountDescription = editDetail.getText().toString();
        accountInitialBalance = functions.strToDouble(editInitialBalance.getText().toString());
        accountNegativeMax = functions.strToDouble(editLimitNegative.getText().toString());
        accountPositiveMax = functions.strToDouble(editLimitPositive.getText().toString());
        accountIsBalancePositive = switchBalance.isChecked();
        accountIsIncludeForTotal = switchTotal.isChecked();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (validations(newAccount)) {
                // Writes the row; pointer is 0 for a new account, otherwise the edited _id.
                database.writeAccount(pointer, newAccount, accountDescription,
                        accountInitialBalance, accountSign, accountIsoCode, accountRate,
                        accountIcon, accountIncome, accountExpense, accountBalance,
                        accountNegativeMax, accountPositiveMax, accountIsBalancePositive,
                        accountIsIncludeForTotal, accountIsSelected
                );

                // When an existing account's name changed, the old name is replaced in categories,
                // movements, automatics, records and budgets. An exception here skips the
                // remaining renames in the block; it is logged and reported to Crashlytics, and
                // the save carries on.
                if (!isNewAccount) {
                    if (!accountName.equals(newAccount)) {
                        String oldAccount = accountName;
                        try {
                            database.update("table_categories", "account", newAccount, "account='" + oldAccount + "'");
                            database.update("table_movements", "account", newAccount, "account='" + oldAccount + "'");
                            database.update("table_automatics", "account", newAccount, "account='" + oldAccount + "'");
                            database.update("table_records", "account", newAccount, "account='" + oldAccount + "'");
                            database.update("table_budgets", "account", newAccount, "account='" + oldAccount + "'");
                        } catch (Exception error) {
                            FirebaseCrashlytics.getInstance().recordException(error);
                            Log.i(TAG, "Error: " + error.getMessage());
                        }
                    }
                }
                // Brings every movement of the account to its current ISO code, which also covers
                // a change of currency.
                database.update("table_movements", "iso_code", accountIsoCode, "account='" + newAccount + "'");
            }

            // Back to main thread to update UI.
            Handler handler = new Handler(Looper.getMainLooper());
            // The posted callback reads messageError set by the worker. On success the form
            // closes, and for a foreign currency the rate is fetched first. The toast and refresh
            // run in that callback whether or not the request succeeded.
            handler.post(() -> {
                progress.dismiss();
                buttonSave.setEnabled(true);
                if (messageError == NOT_ERROR) {
                    dlgEdit.dismiss();
                    if (!appIsoCode.equals(accountIsoCode)) {
                        new RequestExchangeRate(accountIsoCode, appIsoCode, (success, rate) -> {
                            Log.i(TAG, "Updating rate from: " + newAccount + " = " + rate);
                            if (success) {
                                database.update("table_accounts", "rate", rate, "account='" + newAccount + "'");
                            }
                            functions.toast(R.string.message_toast_01);
                            updateOnBackground();
                        });
                    } else {
                        functions.toast(R.string.message_toast_01);
                        updateOnBackground();
                    }
                } else {
                    // Shows the string resource of the first failed rule, and the form stays open
                    // for correction.
                    customDialog.createDialog(messageError, "", R.layout.dialog_attention);
                }
            });
        });
    }

    /**
     * Shows the progress layout on every call, even when a refresh is already running; the running
     * one hides it when it finishes. Calls made during a refresh are dropped, not queued.
     */
    public void updateOnBackground() {
        Log.i(TAG, "updateOnBackground()");

        // Show loading spinner.
        layoutProgress.setVisibility(View.VISIBLE);
        // The list is hidden while its cursor and totals are rebuilt.
        listAccounts.setVisibility(View.GONE);

        if (isUpdating) {
            // Prevents simultaneous launches.
            return;
        }
        isUpdating = true;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            readDatabase();

            // Back to main thread to update UI.
            Handler handler = new Handler(Looper.getMainLooper());
            // Views are touched only if the fragment still has them. isUpdating is cleared either
            // way, so a later call can start a new refresh.
            handler.post(() -> {
                if (isFragmentSafe()) {
                    // Hide loading spinner.
                    layoutProgress.setVisibility(View.GONE);
                    listAccounts.setVisibility(View.VISIBLE);
                    updateBalances(totalsPerCurrency);
                    updateAdapter();
                }
                isUpdating = false;
            });

        });
    }

    /**
     * True only while the fragment is added, not being removed or detached, and still has an
     * activity and a view.
     */
    private boolean isFragmentSafe() {
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

}

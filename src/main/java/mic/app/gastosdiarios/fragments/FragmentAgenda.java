/*
 * Lists the movements of the selected accounts for the current month, grouped under one header row
 * per day. `updateList` queries `table_movements` and flattens the result into `listRows`. A row
 * whose second element is null is a day header, and the adapter styles it differently from
 * movement rows. The account button of ActivityMain opens the shared account picker in
 * `showPopupAccounts`, which FragmentTrends also uses; once a selection is stored, this screen
 * refreshes the label and the list. Without a license a dialog is shown and the list stays empty.
 * `onResume` reloads the list and binds ActivityMain's add buttons to open ActivityAddRecords at a
 * chosen page.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

/**
 * PRO screen: the selected accounts' movements of one month, grouped by day.
 */
public class FragmentAgenda extends Fragment {

    /**
     * These are the page indexes stored under "pager_index" before ActivityAddRecords starts.
     * LAST_FRAGMENT is used by the single floating button.
     */
    private static final int FRAGMENT_ADD_INCOME = 0;
    private static final int FRAGMENT_ADD_EXPENSE = 1;
    private static final int FRAGMENT_TRANSFER = 2;
    private static final int LAST_FRAGMENT = 3;
    /**
     * These are the values written to the "account_selection" preference by the account picker and
     * the multi-selection dialog.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    /**
     * The adapter is built on this same list, so `updateList` mutates it in place and then
     * notifies. Element 0 is the left text and element 1 is the right text, or null for a day
     * header.
     */
    private final List<String[]> listRows = new ArrayList<>();
    private Context context;
    private Activity activity;
    private Functions functions;
    private Database database;
    private Currency currency;
    private Theme theme;
    private SharedPreferences preferences;
    private ArrayAdapter<String[]> adapter;
    private TextView textSelectedAccount;
    private boolean isLicensed;
    /**
     * `month` is 1-based, which is why `month - 1` indexes the months array.
     */
    private int month, year;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast requires the host to be an Activity; `activity` is later used to start
        // ActivityAddRecords and set its transition.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agenda, container, false);

        functions = new Functions(context);
        database = new Database(context);
        currency = new Currency(context);
        preferences = functions.getSharedPreferences();
        theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);

        // Month and year are fixed to today's when the view is created; nothing in this class
        // changes them afterwards.
        month = functions.getMonthInteger(functions.getDate());
        year = functions.getYearInteger(functions.getDate());

        textSelectedAccount = theme.setTextView(R.id.textSelectedAccount);
        theme.setTextView(R.id.textMonth).setText(functions.getElementFromResource(month - 1, R.array.months) + " " + year);
        setTextSelectedAccount(textSelectedAccount, functions, database);

        // The button is a static field of ActivityMain shared by screens, so the listener set here
        // replaces any earlier one, and FragmentTrends replaces it in turn.
        ActivityMain.actionButtonAccount.setOnClickListener(v -> showPopupAccounts(context, database, () -> {
            setTextSelectedAccount(textSelectedAccount, functions, database);
            updateList();
        }));

        ListView listView = theme.setListView(R.id.listAgenda);
        listView.setEmptyView(theme.setTextView(R.id.textEmpty));
        // Views may be recycled, so every text, typeface and colour is set on each call. Otherwise
        // a reused header view would keep its bold accent style on a movement row.
        adapter = new ArrayAdapter<String[]>(context, R.layout.row_agenda, listRows) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = convertView != null ? convertView :
                        LayoutInflater.from(context).inflate(R.layout.row_agenda, parent, false);
                String[] item = listRows.get(position);
                TextView textLeft = row.findViewById(R.id.textLeft);
                TextView textRight = row.findViewById(R.id.textRight);
                // A null right-hand text marks a day header; `setText(null)` simply leaves that
                // side empty.
                boolean isDay = item[1] == null;
                textLeft.setText(item[0]);
                textLeft.setTypeface(null, isDay ? Typeface.BOLD : Typeface.NORMAL);
                textLeft.setTextColor(isDay ? theme.getAccentColor() : theme.getTextColor());
                textRight.setText(item[1]);
                textRight.setTextColor(theme.getTextColor());
                return row;
            }
        };
        listView.setAdapter(adapter);

        // The license is checked once per view creation. `updateList` reads `isLicensed`, so while
        // it is false the list is always cleared and shown empty.
        isLicensed = new PurchaseManager(context).isLicensed();
        if (!isLicensed) {
            new CustomDialog(context).showDialogLicenseRequired();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so movements added in ActivityAddRecords appear
        // when the user returns.
        updateList();

        // The add buttons of ActivityMain, as on the movement list.
        int floatingButton = preferences.getInt("floating_button", 1);
        // A value of 1, the default, binds the single floating button; 2 binds the three separate
        // buttons. Any other value binds neither.
        if (floatingButton == 1) {
            ActivityMain.floatingActionButton.setOnClickListener(v -> startActivityAddRecords(LAST_FRAGMENT));
        }
        if (floatingButton == 2) {
            ActivityMain.buttonAddIncome.setOnClickListener(v -> startActivityAddRecords(FRAGMENT_ADD_INCOME));
            ActivityMain.buttonAddExpense.setOnClickListener(v -> startActivityAddRecords(FRAGMENT_ADD_EXPENSE));
            ActivityMain.buttonTransfer.setOnClickListener(v -> startActivityAddRecords(FRAGMENT_TRANSFER));
        }
    }

    // One bold row per day, then that day's movements: time, category, detail, account and the
    // signed amount.
    private void updateList() {
        // Clearing first means that an unlicensed state or an empty selection leaves no rows, and
        // the empty view is shown.
        listRows.clear();
        List<String> accounts = database.getListSelectedAccounts();
        if (isLicensed && !accounts.isEmpty()) {
            // The bind arguments must follow the placeholder order: year, then month, then the
            // accounts. For example, with accounts [A, B], args is [year, month, A, B] and the IN
            // list is "(?,?)".
            List<String> args = new ArrayList<>(accounts);
            args.add(0, String.valueOf(year));
            args.add(1, String.valueOf(month));
            String sql = "SELECT date, time, account, category, detail, amount, sign FROM table_movements"
                    + " WHERE year=? AND month=? AND account IN ("
                    + TextUtils.join(",", Collections.nCopies(accounts.size(), "?"))
                    + ") ORDER BY date_idx";
            // `day` holds the last date seen. Because rows come sorted by `date_idx`, the
            // movements of one date arrive together, and a header is inserted only when the date
            // changes. For example, dates d1, d1, d2 give a d1 header, two rows, a d2 header and
            // one row.
            String day = "";
            // Try-with-resources closes the cursor even if building a row throws.
            try (Cursor cursor = database.getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
                while (cursor.moveToNext()) {
                    String date = database.getString(cursor, "date");
                    if (!date.equals(day)) {
                        day = date;
                        listRows.add(new String[]{functions.getDayString(date) + " "
                                + functions.getDateToDisplay(date), null});
                    }
                    String detail = database.getString(cursor, "detail");
                    // The left text is time, two spaces, category, an optional detail line and the
                    // account line. The right text is the stored sign, a space and the formatted
                    // amount.
                    listRows.add(new String[]{
                            functions.getTimeToDisplay(database.getString(cursor, "time")) + "  "
                                    + database.getString(cursor, "category")
                                    + (detail.isEmpty() ? "" : "\n" + detail)
                                    + "\n" + database.getString(cursor, "account"),
                            database.getString(cursor, "sign") + " "
                                    + currency.format(database.getDouble(cursor, "amount"))});
                }
            }
        }
        // The adapter is notified even when nothing was loaded, so a previous month's or
        // selection's rows disappear.
        adapter.notifyDataSetChanged();
    }

    private void startActivityAddRecords(int page) {
        // These listeners sit on ActivityMain's static buttons, so they can fire while this
        // fragment is not attached. `isAdded` prevents starting an activity from a detached
        // fragment.
        if (isAdded()) {
            ActivityMain.actionMenu.close(true);
            // The page is handed to the next screen through shared preferences, not through the
            // intent.
            preferences.edit().putInt("pager_index", page).apply();
            startActivity(new Intent(activity, ActivityAddRecords.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        }
    }

    /**
     * The selected accounts' names, cut at the maximum length as on the movement list.
     */
    static void setTextSelectedAccount(TextView textView, Functions functions, Database database) {
        // The `>=` test means a name exactly `max` long also gets "...". For example, with `max`
        // 20, a 25-character string becomes its first 20 characters plus "...".
        String accounts = functions.getSelectedAccounts(database);
        int max = functions.getMaxLength();
        textView.setText(accounts.length() >= max ? accounts.substring(0, max) + "..." : accounts);
    }

    /**
     * The account picker of the movement list, under the toolbar: one account, several (a
     * dialog) or all. onChanged runs once the selection is stored.
     */
    static void showPopupAccounts(Context context, Database database, Runnable onChanged) {
        Functions functions = new Functions(context);
        CustomDialog customDialog = new CustomDialog(context);
        SharedPreferences preferences = functions.getSharedPreferences();
        List<ModelAccounts> listAccounts = functions.getListRowAccounts(database);
        // The popup is anchored to ActivityMain's toolbar, so it needs that activity's toolbar to
        // exist.
        PopupWindow popupWindow = customDialog.buildPopupWindow(ActivityMain.toolbar);
        ListView listView = new ListView(context);
        listView.setAdapter(new AdapterAccountsSelection(context, functions.isTablet(), listAccounts));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            popupWindow.dismiss();
            // The picker relies on the list ending with two special entries: the last means all
            // accounts and the one before it means several. Every earlier position is a real
            // account.
            if (position == listAccounts.size() - 1) {
                preferences.edit().putInt("account_selection", SELECTION_ALL_ACCOUNTS).apply();
                database.selectAllAccounts();
                onChanged.run();
            } else if (position == listAccounts.size() - 2) {
                // The multiple mode is stored before the dialog opens, and `onChanged` runs later,
                // from that dialog's OK button, not here.
                preferences.edit().putInt("account_selection", SELECTION_MULTIPLE).apply();
                dialogMultiSelection(context, database, customDialog, functions, onChanged);
            } else {
                preferences.edit().putInt("account_selection", SELECTION_ONE_ACCOUNT).apply();
                // Everything is unselected first so that exactly one account ends up selected.
                database.unSelectAllAccounts();
                database.selectAccount(listAccounts.get(position).getAccount());
                onChanged.run();
            }
        });
        customDialog.displayPopup(popupWindow, ActivityMain.toolbar, listView);
    }

    /**
     * Each tap in this dialog writes the selection to the database at once. The dialog cannot be
     * cancelled, so OK is the only way out, and OK refuses an empty selection.
     */
    private static void dialogMultiSelection(Context context, Database database, CustomDialog customDialog,
                                             Functions functions, Runnable onChanged) {
        List<ModelAccounts> listAccounts = database.getListRowAccounts(false, false);
        Dialog dialog = customDialog.buildList(R.layout.dialog_list_accounts);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, functions.isTablet(), listAccounts);
        dialog.setCancelable(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelAccounts model = listAccounts.get(position);
            if (model.isSelected()) {
                database.unSelectAccount(model.getAccount());
            } else {
                database.selectAccount(model.getAccount());
            }
            // The model is flipped after the database write so that the adapter's ticks match the
            // stored state.
            model.setSelected(!model.isSelected());
            adapter.notifyDataSetChanged();
        });
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOk.setOnClickListener(v -> {
            List<String> listSelected = database.getListSelectedAccounts();
            if (listSelected.isEmpty()) {
                customDialog.createDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
            } else {
                // If only one account is left ticked, the stored mode falls back to one account,
                // so the preference matches the real selection.
                if (listSelected.size() == 1) {
                    functions.getSharedPreferences().edit().putInt("account_selection", SELECTION_ONE_ACCOUNT).apply();
                }
                dialog.dismiss();
                onChanged.run();
            }
        });
    }
}

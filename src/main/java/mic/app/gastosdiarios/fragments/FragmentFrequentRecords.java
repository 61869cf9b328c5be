/*
 * Lists the scheduled recurring operations stored in table_automatics and lets the user add, edit,
 * delete, reactivate them or view the movements they created. A tap on a list row moves the shared
 * cursor to that row and stores its id in pointer, and the edit dialog, the action menu and the
 * reactivation all read their values from that row and that id. The edit dialog keeps its state in
 * fields that its pickers update and that saveOperation writes back. When an operation is enabled,
 * saving or reactivating replays its schedule on a worker thread into table_movements. The
 * worker's results go back to the main thread, which shows a summary dialog and refreshes the
 * list.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.adapters.AdapterFrequentRecords;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.ads.InterstitialManager;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.MenuRecords;
import mic.app.gastosdiarios.utils.Schedules;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Suppresses the lint warning for switchOnOff, which is a plain android.widget.Switch rather than
 * a compat or material one.
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
public class FragmentFrequentRecords extends Fragment {

    /**
     * The period values are indexes into R.array.frequent_list, because showDialogFrequents stores
     * the tapped position and getTextFrequent reads the label back with get(period); values 0 and
     * 2 have no constant, and updateDialog hides the "each" row for them.
     */
    private static final int PERIOD_WEEKLY = 1;
    private static final int PERIOD_MONTHLY = 3;
    private static final int PERIOD_BIMONTHLY = 4;
    private static final int PERIOD_QUARTERLY = 5;
    private static final int PERIOD_BIANNUAL = 6;
    /**
     * Positions in the action popup built by showMenuActions, whose switch compares the tapped
     * position against these, so reordering that list means changing these values too.
     */
    private static final int OPERATION_EDIT = 0;
    private static final int OPERATION_DELETE = 1;
    private static final int OPERATION_RECORDS_VIEW = 2;
    private static final int OPERATION_RESET = 3;

    private static final int TEXT_SMALL = 0;
    private static final String TAG = "SCHEDULE_RECORDS";
    /**
     * Values of the "account_selection" preference; for a new operation, the multiple and
     * all-accounts modes take the first selected account, and one-account mode takes the selected
     * account from Functions.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    // Views
    private Switch switchOnOff;
    /**
     * Rebound on every showDialogEdit call to the views of the dialog just built; the "spinner"
     * TextViews act as pickers that open list dialogs when clicked.
     */
    private TextView textTitle, spinnerFrequent, spinnerStartDate, spinnerRepeat, spinnerEach, spinnerAccount, spinnerCategory;
    private EditText editAmount, editDetail;
    private ImageButton imageIncome;
    private ImageButton imageExpense;
    private ImageView imageAccount, imageCategory;
    private LinearLayout layoutEach;

    // Variables de estado
    private String initialDate, nextDate, accountName, sign, code, finalDate;
    /**
     * each is 1-based, meaning a day of the month (1 to 31) or a weekday index into week_days;
     * repeat is a count where 0 means forever; pointer is the _id of the selected row and is 0 for
     * a new one.
     */
    private int period, repeat, each, pointer, createdRecords;
    /**
     * success and createdRecords are written by the worker thread and read in the callback posted
     * to the main thread; isMaximum feeds the info text of the created-records dialog.
     */
    private boolean isEnabled, isMaximum, success;

    private Context context;
    private Functions functions;
    private CustomDialog customDialog;
    private Schedules schedules;
    private Database database;
    /**
     * Cursor over table_automatics ordered by _id, shared with the adapter and replaced by
     * updateAdapter; getString, getInteger and isEnabled read whatever row it is currently on.
     */
    private Cursor cursor;
    private SharedPreferences preferences;
    private Theme theme;
    private AdapterFrequentRecords adapter;
    private SetAnalytics analytics;
    private InterstitialManager interstitialManager;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept so that onCreateView and every helper and dialog below can use it; it is set before
        // onCreateView runs.
        this.context = context;
    }

    /**
     * Builds the helpers, binds the list to the cursor, and takes over the activity's shared add
     * button so that it opens a blank edit dialog while this fragment is shown.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_frequent_records, container, false);
        functions = new Functions(context);
        schedules = new Schedules(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        preferences = functions.getSharedPreferences();
        theme = new Theme(context, rootView);
        theme.setLayoutMain(R.id.layoutMain);

        // setOnClickListener replaces any listener that another screen set on this shared button.
        ActivityMain.actionButtonAdd.setOnClickListener(v -> showDialogEdit(true));
        cursor = database.getCursorOrder("table_automatics", "*", "_id");
        adapter = new AdapterFrequentRecords(context, cursor, database, functions);
        ListView listView = theme.setListView(R.id.listOperations, 5);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The cursor must sit on the tapped row before the menu opens, because the edit,
            // records-view and reactivate actions read their values through it.
            cursor.moveToPosition(position);
            showMenuActions(view, id);
        });

        interstitialManager = new InterstitialManager(context);
        // The interstitial is requested up front so that updateAdapter can show it after each
        // change.
        interstitialManager.requestNewInterstitial(R.string.id_interstitial_frequent_records);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes only the cursor that onCreateView or updateAdapter assigned last.
        if (cursor != null) cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreated on each resume; saveOperation needs it, and the fragment is always resumed
        // while its dialogs are in use.
        analytics = new SetAnalytics(context);
    }

    /**
     * With add true it fills defaults for a new operation; otherwise it loads the row the cursor
     * is on. Either way it then binds the pickers, which change the state fields until
     * saveOperation reads them.
     */
    private void showDialogEdit(boolean add) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_frequent_record, true);
        switchOnOff = customDialog.setSwitchTitleDialog(R.id.switchOnOff);
        textTitle = customDialog.setTitleDialog(R.id.titleDialog);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.text3);
        customDialog.setTextDialog(R.id.text4);
        imageIncome = dialog.findViewById(R.id.imageIncome);
        imageExpense = dialog.findViewById(R.id.imageExpense);
        imageAccount = dialog.findViewById(R.id.imageAccount);
        imageCategory = dialog.findViewById(R.id.imageCategory);
        layoutEach = dialog.findViewById(R.id.layoutEach);
        spinnerFrequent = customDialog.setSpinnerDialog(R.id.spinnerFrequent);
        spinnerStartDate = customDialog.setSpinnerDialog(R.id.spinnerStartDate);
        spinnerRepeat = customDialog.setSpinnerDialog(R.id.spinnerRepeat);
        spinnerEach = customDialog.setSpinnerDialog(R.id.spinnerEach);
        editAmount = customDialog.setEditDialog(R.id.editAmount);
        spinnerAccount = customDialog.setSpinnerDialog(R.id.spinnerAccount);
        spinnerCategory = customDialog.setSpinnerDialog(R.id.spinnerCategory);
        editDetail = customDialog.setEditDialog(R.id.editDetail);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        if (add) {
            // The title previews the next id, for example "<operations_title> 8" when the last id
            // is 7; saveOperation stores this text as the title.
            int id = database.getLastId("table_automatics") + 1;
            textTitle.setText(context.getString(R.string.operations_title) + " " + id);
            initialDate = functions.getDate();
            int accountSelection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
            if (accountSelection == SELECTION_MULTIPLE || accountSelection == SELECTION_ALL_ACCOUNTS) {
                accountName = database.getFirstSelectedAccount();
            } else { //SELECTION_ONE_ACCOUNT
                accountName = functions.getSelectedAccounts(database);
            }
            // A pointer of 0 marks a new row for writeAutomatic; saveOperation replaces it with
            // the inserted id afterwards.
            pointer = 0;
            isEnabled = false;
            sign = "-";
            // The defaults are monthly and forever, with each set from the start date; for
            // example, a start date on day 15 gives each = 15, which updateTextEach(initialDate)
            // then sets again.
            period = PERIOD_MONTHLY;
            repeat = 0;
            each = functions.getDayInteger(initialDate);
            code = functions.createCode();
            nextDate = "";
            updateTextEach(initialDate);
            spinnerCategory.setText(functions.getElementFromResource(0, R.array.categories_expense));
            editAmount.setText("");
            editDetail.setText("");
            resetSpinnerCategory();
        } else {
            // Edit mode depends on the list click having moved the cursor to the chosen row first.
            initialDate = getString("initial_date");
            accountName = getString("account");
            isEnabled = isEnabled();
            sign = getString("sign");
            period = getInteger("period");
            repeat = getInteger("repeat");
            each = getInteger("each");
            code = getString("code");
            nextDate = getString("next_date");
            editAmount.setText(functions.roundDouble(database.getDouble(cursor, "amount")));
            editDetail.setText(getString("detail"));
            textTitle.setText(getString("title"));
            // Uses the stored each directly rather than deriving it from the start date, so a
            // saved choice of day survives editing.
            updateTextEach(each);
            String category = getString("category");
            int resource = database.getCategoryIcon(category, sign, accountName, false);
            updateSpinnerCategory(category, resource);
        }
        // period and repeat must be valid indexes into their label lists, because both lookups use
        // List.get.
        spinnerFrequent.setText(getTextFrequent(period));
        spinnerRepeat.setText(getTextRepeat(repeat));
        spinnerStartDate.setText(functions.getDateToDisplay(initialDate));
        spinnerAccount.setText(accountName);
        imageAccount.setImageResource(database.getAccountIcon(accountName));
        // Syncs the switch, the income and expense icons and the visibility of the "each" row with
        // the state just loaded.
        updateDialog();

        switchOnOff.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only the field changes here; the value takes effect when saveOperation runs.
            isEnabled = isChecked;
        });

        imageIncome.setOnClickListener(view -> {
            sign = "+";
            // Categories depend on the sign, since showDialogCategories queries them with it, so
            // switching between income and expense clears the chosen category.
            resetSpinnerCategory();
            updateDialog();
        });

        imageExpense.setOnClickListener(view -> {
            sign = "-";
            resetSpinnerCategory();
            updateDialog();
        });

        spinnerEach.setOnClickListener(view -> {
            // Month-based periods pick a day from 1 to 31 and weekly picks a weekday; other
            // periods do nothing, and their row is hidden anyway.
            if (period == PERIOD_BIMONTHLY || period == PERIOD_BIANNUAL || period == PERIOD_MONTHLY || period == PERIOD_QUARTERLY) {
                showDialogDays();
            } else if (period == PERIOD_WEEKLY) {
                showDialogWeeks();
            }
        });

        spinnerFrequent.setOnClickListener(view -> showDialogFrequents());
        spinnerStartDate.setOnClickListener(view -> showDialogCalendar());
        spinnerRepeat.setOnClickListener(view -> showDialogRepetitions());
        spinnerAccount.setOnClickListener(view -> showDialogAccounts());
        spinnerCategory.setOnClickListener(view -> showDialogCategories());
        buttonOk.setOnClickListener(view -> saveOperation(dialog));
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Shows the movements whose code matches, with their total, in date_idx order. The info line
     * depends on isEnabled and isMaximum, which the caller must set before calling this.
     */
    private void showDialogCreatedRecords(String code, String date) {
        Currency currency = new Currency(context);
        // This local cursor hides the field cursor and is closed only through the Close button.
        Cursor cursor = getCursorMovements(code);
        AdapterList adapterList = new AdapterList(context, cursor, database, functions, currency, TEXT_SMALL, false);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_schedule, true);
        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        // getTotal walks every row and then rewinds to the first, so the adapter starts from the
        // top.
        textTotal.setText(currency.format(getTotal(cursor)));
        ListView listView = customDialog.setListViewDialog(R.id.listSchedule, 5);
        listView.setAdapter(adapterList);
        Button buttonDeleteAll = customDialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        TextView textInfo = customDialog.setTextDialog(R.id.textInfo);
        boolean isEmpty = (cursor.getCount() == 0);
        textInfo.setText(getInfoMessage(date, isEmpty));
        // With no movements there is nothing to delete, so the button is disabled.
        buttonDeleteAll.setEnabled(!isEmpty);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MenuRecords menuRecords = new MenuRecords(context, adapterList);
            menuRecords.setValues(id, "*");
            // MenuRecords is given the total view, so actions on a single movement can update it.
            menuRecords.setTotal(textTotal);
            menuRecords.show(view);
        });
        buttonDeleteAll.setOnClickListener(view -> showDialogDeleteAllCreatedRecords(code, listView, buttonDeleteAll, textTotal, textInfo));
        buttonClose.setOnClickListener(v -> {
            cursor.close();
            dialog.dismiss();
        });
    }

    /**
     * Picks one of three summaries. For example, repeat 5 with 5 created shows the maximum
     * message; repeat 0 with 3 created shows "3" and the next date; 0 created disables "view
     * records" and shows the first-record date.
     */
    private void showDialogSaved(String code, String date, int created, int repeat) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_operation_saved, false);
        TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
        Button buttonViewRecords = customDialog.setButtonDialog(R.id.buttonViewRecords);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        TextView textTitle = customDialog.setTitleDialog(R.id.titleDialog);
        // Reloads the title and the sign icon from the saved row found by code, rather than from
        // the dialog fields.
        updateTitle(code, textTitle);
        // Set here so that the created-records dialog opened from this one shows the same state.
        isMaximum = false;
        if (created > 0) {
            // repeat 0 means forever, so it never reaches the maximum however many records exist.
            if (created >= repeat && repeat != 0) {
                textLine1.setText(getMessage(repeat));
                textLine2.setText(R.string.operations_maximum);
                isMaximum = true;
            } else {
                textLine1.setText(getMessage(created));
                textLine2.setText(concatenate(date, R.string.operations_next_record));
            }
        } else {
            buttonViewRecords.setEnabled(false);
            textLine1.setText(R.string.operations_saved_not);
            textLine2.setText(concatenate(date, R.string.operations_first_record));
        }
        buttonViewRecords.setOnClickListener(v -> {
            dialog.dismiss();
            showDialogCreatedRecords(code, date);
        });
        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    private void showDialogCalendar() {
        DialogCalendar dialogCalendar = DialogCalendar.newInstance(context, initialDate, newDate -> {
            // An empty result means nothing was picked, and the current date stays.
            if (!newDate.isEmpty()) {
                initialDate = newDate;
                spinnerStartDate.setText(functions.getDateToDisplay(initialDate));
                // Moving the start date changes the day that each derives from, such as the
                // weekday in weekly mode.
                updateTextEach(initialDate);
            }
        });
        dialogCalendar.show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    private void showDialogWeeks() {
        String item = spinnerEach.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> dayList = functions.getListFromResource(R.array.week_days);
        ListView list = functions.createListToChoose(dialog, item, dayList);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the first entry of week_days, so each runs from 1 to 7, matching the
            // dayOfWeek - 1 index that updateTextEach(String) uses.
            each = position + 1;
            spinnerEach.setText(dayList.get(position));
            dialog.dismiss();
        });
    }

    private void showDialogDays() {
        String item = spinnerEach.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> dayList = getDays();
        ListView list = functions.createListToChoose(dialog, item, dayList);
        list.setOnItemClickListener((parent, view, position, id) -> {
            each = position + 1;
            spinnerEach.setText(dayList.get(position));
            dialog.dismiss();
        });
    }

    private void showDialogRepetitions() {
        List<String> repetitionList = getRepetitions();
        String item = spinnerRepeat.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView list = functions.createListToChoose(dialog, item, repetitionList);
        list.setOnItemClickListener((adapterView, view, position, id) -> {
            // The list index equals the count: 0 is forever, 1 is one time, and so on up to 50.
            repeat = position;
            spinnerRepeat.setText(repetitionList.get(position));
            dialog.dismiss();
        });
    }

    private void showDialogFrequents() {
        String item = spinnerFrequent.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> frequentList = functions.getListFromResource(R.array.frequent_list);
        ListView list = functions.createListToChoose(dialog, item, frequentList);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped position becomes the period code directly, as the constants above assume.
            period = position;
            spinnerFrequent.setText(frequentList.get(position));
            // each means a different thing for a weekly period than for a monthly one, so it is
            // re-derived from the start date; updateDialog then shows or hides its row.
            updateTextEach(initialDate);
            updateDialog();
            dialog.dismiss();
        });
    }

    private void showDialogAccounts() {
        List<ModelAccounts> accountsList = database.getListRowAccounts(accountName);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView list = customDialog.setListViewDialog(R.id.listView);
        list.setAdapter(new AdapterAccountsSelection(context, functions.isTablet(), accountsList));
        list.setOnItemClickListener((adapterView, view, position, id) -> {
            ModelAccounts accounts = accountsList.get(position);
            accountName = accounts.getAccount();
            spinnerAccount.setText(accountName);
            imageAccount.setImageResource(accounts.getResource());
            // Categories belong to an account, so a new account brings in its first category for
            // the current sign, or the placeholder if it has none.
            String category = getFirstCategory();
            int resource = database.getCategoryIcon(category, sign, accountName, false);
            updateSpinnerCategory(category, resource);
            dialog.dismiss();
        });
    }

    /**
     * Builds 31 labels "<day> 1" to "<day> 31"; day n is at index n - 1, which updateTextEach
     * relies on.
     */
    private List<String> getDays() {
        List<String> dayList = new ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            dayList.add(context.getString(R.string.day) + " " + i);
        }
        return dayList;
    }

    private String concatenate(String date, int message) {
        // The message goes on the first line and the full form of the date on the second.
        return context.getString(message) + "\n" + functions.getCompleteDate(date);
    }

    private boolean isEnabled() {
        return database.getBoolean(cursor, "enabled");
    }

    /**
     * Starts the delete animation, then removes the row with id pointer once the animation delay
     * has passed, so the row disappears only after it has animated. Only the operation row is
     * removed here.
     */
    private void delete(View view) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.delete);
        view.startAnimation(animation);
        // Posting on the main looper lets the adapter refresh and the toast run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            database.delete("table_automatics", "_id='" + pointer + "'");
            updateAdapter();
            functions.toast(R.string.message_toast_02);
        }, functions.getAnimationDelay());
    }

    private void updateSpinnerCategory(String category, int imageResource) {
        imageCategory.setImageResource(imageResource);
        spinnerCategory.setText(category);
        spinnerCategory.setTextColor(theme.getEditTextColor());
    }

    /**
     * Restores the empty icon and the placeholder text, which saveOperation detects in order to
     * ask for a category.
     */
    private void resetSpinnerCategory() {
        imageCategory.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageCategory, theme.getTextColor());
        spinnerCategory.setText(R.string.spinner_category);
        spinnerCategory.setTextColor(theme.getTextColor());
    }

    private void showDialogCategories() {
        String item = spinnerCategory.getText().toString();
        List<ModelCategories> listCategories = database.getListRowCategories(item, sign, accountName, false);
        // With no categories for this account and sign, it opens the dialog for creating
        // categories instead of an empty list.
        if (!listCategories.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView list = customDialog.setListViewDialog(R.id.listView);
            list.setAdapter(new AdapterCategoriesSelection(context, functions.isTablet(), listCategories));
            list.setOnItemClickListener((adapterView, view, position, id) -> {
                ModelCategories categories = listCategories.get(position);
                updateSpinnerCategory(categories.getCategory(), categories.getResource());
                dialog.dismiss();
            });
        } else {
            customDialog.showDialogCreateCategories(accountName);
        }
    }

    /**
     * Returns the first category for the current account and sign; if there are none, it returns
     * the placeholder and also resets the spinner.
     */
    private String getFirstCategory() {
        String category = context.getString(R.string.spinner_category);
        List<String> list = database.getCategories(accountName, sign);
        if (!list.isEmpty()) {
            category = list.get(0);
        } else resetSpinnerCategory();
        return category;
    }

    private Cursor getCursorMovements(String code) {
        // Finds every movement generated by an operation through its shared code, ordered by
        // date_idx.
        return database.getCursorWhere("table_movements", "*", "code='" + code + "'", "date_idx");
    }


    /**
     * Removes every movement with this code and deactivates the operation at pointer, then shows a
     * zero total, rebinds the list to a fresh and now empty query, disables the button and
     * refreshes the main list.
     */
    private void delete(String code, ListView listView, Button buttonDeleteAll, TextView textTotal) {
        database.delete("table_movements", "code='" + code + "'");
        database.operationDeactivate(pointer);
        Currency currency = new Currency(context);
        textTotal.setText(currency.format(0.0));
        Cursor cursor = getCursorMovements(code);
        AdapterList adapterList = new AdapterList(context, cursor, database, functions, currency, TEXT_SMALL, false);
        listView.setAdapter(adapterList);
        buttonDeleteAll.setEnabled(false);
        updateAdapter();
    }

    private void updateTitle(String code, TextView textTitle) {
        // Looks the operation up by code; if no row matches, the title view is left unchanged, and
        // the cursor is closed in either case.
        Cursor cursor = database.getCursorWhere("table_automatics", "*", "code='" + code + "'", "_id");
        if (cursor.moveToFirst()) {
            String title = database.getString(cursor, "title");
            String sign = database.getString(cursor, "sign");
            int image = sign.equals("+") ? R.drawable.sign_round_income : R.drawable.sign_round_expense;
            textTitle.setText(title);
            textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, image);
        }
        cursor.close();
    }

    /**
     * Builds 51 labels: index 0 is "forever", 1 is "1 time", and 2 to 50 are "n times", so an
     * index equals its repeat count.
     */
    private List<String> getRepetitions() {
        List<String> spinnerList = new ArrayList<>();
        spinnerList.add(context.getString(R.string.forever));
        spinnerList.add("1 " + context.getString(R.string.time));
        for (int n = 2; n <= 50; n++) {
            spinnerList.add(n + " " + context.getString(R.string.times));
        }
        return spinnerList;
    }

    private String getTextFrequent(int period) {
        List<String> frequentList = functions.getListFromResource(R.array.frequent_list);
        return frequentList.get(period);
    }

    private String getTextRepeat(int repeat) {
        List<String> repetitionList = getRepetitions();
        return repetitionList.get(repeat);
    }

    /**
     * Inactive operations show the inactive text; active ones show the maximum text, or the date
     * with "first record" when nothing has been created yet and "next record" otherwise.
     */
    private String getInfoMessage(String date, boolean isEmpty) {
        if (isEnabled) {
            if (isMaximum) return context.getString(R.string.operations_maximum);
            else
                return concatenate(date, isEmpty ? R.string.operations_first_record : R.string.operations_next_record);
        } else return context.getString(R.string.operations_inactive);
    }

    private void showMenuActions(View view, long id) {
        // The list's item id is used as the table_automatics _id in delete and in the deactivate
        // and activate calls.
        pointer = (int) id;
        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);
        // The two extra entries take positions after the ones from getListActions, and the switch
        // below depends on that order.
        List<ModelImageText> list = functions.getListActions(false);
        list.add(new ModelImageText(R.drawable.option_details, R.string.operations_menu_02));
        list.add(new ModelImageText(R.drawable.option_change_icon, R.string.operations_menu_03));
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), list, true));
        listView.setOnItemClickListener((parent, item, position, idActions) -> {
            switch (position) {
                case OPERATION_EDIT:
                    showDialogEdit(false);
                    break;
                case OPERATION_DELETE:
                    showDialogDelete(view);
                    break;
                case OPERATION_RECORDS_VIEW:
                    menuCreatedRecords();
                    break;
                case OPERATION_RESET:
                    showDialogReactivate();
                    break;
                default:
                    break;
            }
            dialog.dismiss();
        });
        // Places the popup next to the tapped row.
        customDialog.setPositionChange(dialog, view);
    }

    /**
     * Asks for confirmation first; delete(view) removes the row with id pointer, the row the popup
     * was opened for.
     */
    private void showDialogDelete(View view) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView message = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        message.setText(R.string.message_question_05);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);
        buttonOk.setOnClickListener(v -> {
            delete(view);
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void showDialogDeleteAllCreatedRecords(String code, ListView listView, Button buttonDeleteAll, TextView textTotal, TextView textInfo) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView message = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        message.setText(R.string.message_question_16);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);
        buttonOk.setOnClickListener(v -> {
            delete(code, listView, buttonDeleteAll, textTotal);
            // delete has just deactivated the operation, so the info text is set to match it.
            textInfo.setText(R.string.operations_inactive);
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * On confirmation, deletes the operation's movements and regenerates them from its start date
     * on a worker thread.
     */
    private void showDialogReactivate() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView message = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        message.setText(R.string.message_question_18);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);
        buttonOk.setOnClickListener(v -> {
            repeatOperationOnBackground();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Syncs the dialog widgets with the fields; periods without a constant (0 and 2) have no
     * "each" choice, so their row is hidden.
     */
    private void updateDialog() {
        switchOnOff.setChecked(isEnabled);
        if (sign.equals("+")) {
            imageIncome.setImageResource(R.drawable.circular_plus);
            imageExpense.setImageResource(R.drawable.circular_minus_off);
        } else {
            imageIncome.setImageResource(R.drawable.circular_plus_off);
            imageExpense.setImageResource(R.drawable.circular_minus);
        }
        if (period == PERIOD_BIMONTHLY || period == PERIOD_MONTHLY || period == PERIOD_QUARTERLY || period == PERIOD_BIANNUAL || period == PERIOD_WEEKLY)
            layoutEach.setVisibility(View.VISIBLE);
        else layoutEach.setVisibility(View.GONE);
    }

    /**
     * Shows the label for a stored each. For example, 31 in a month-based period gives "<day> 31",
     * while 0, or 8 in weekly mode, falls outside the list and shows "?".
     */
    private void updateTextEach(int day) {
        List<String> listDays;
        if (period == PERIOD_WEEKLY) listDays = functions.getListFromResource(R.array.week_days);
        else listDays = getDays();
        int indexCorrection = day - 1;
        String text = "?";
        if (indexCorrection >= 0 && indexCorrection < listDays.size()) {
            text = listDays.get(indexCorrection);
        }
        spinnerEach.setText(text);
    }

    /**
     * Expects a date with a two-digit day, a two-digit month and a four-digit year at fixed
     * positions; shorter strings leave each and the label unchanged.
     */
    private void updateTextEach(String date) {
        if (date.length() >= 10) {
            // Day at positions 0-2, month at 3-5, year at 6-10
            int day = functions.strToInt(date.substring(0, 2));
            // Calendar months start at 0, hence the minus one.
            int month = functions.strToInt(date.substring(3, 5)) - 1;
            int year = functions.strToInt(date.substring(6, 10));
            if (period == PERIOD_WEEKLY) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);
                List<String> listDays = functions.getListFromResource(R.array.week_days);
                // DAY_OF_WEEK is 1 to 7, starting from Sunday; the same number becomes each and,
                // minus one, the index into week_days.
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek >= 1 && dayOfWeek <= 7) {
                    each = dayOfWeek;
                    spinnerEach.setText(listDays.get(dayOfWeek - 1));
                }
            } else {
                List<String> listDays = getDays();
                // A day of 0 is clamped to 1, and the label shows "<day> 1" to match; the day must
                // not exceed 31, since getDays has only 31 entries.
                each = Math.max(day, 1);
                spinnerEach.setText(day > 0 ? listDays.get(day - 1) : context.getString(R.string.day) + " 1");
            }
        }
    }

    /**
     * Requeries the table and swaps the cursor into the adapter, then shows the interstitial after
     * every save, delete or reactivation.
     */
    private void updateAdapter() {
        cursor = database.getCursorOrder("table_automatics", "*", "_id");
        adapter.changeCursor(cursor);
        interstitialManager.showInterstitial();
    }

    /**
     * Replaces the first "%1" in operations_saved with the count; the string must contain "%1", or
     * the substring call throws.
     */
    private String getMessage(int repeat) {
        String text = context.getString(R.string.operations_saved);
        int position = text.indexOf("%1");
        return text.substring(0, position) + repeat + text.substring(position + 2);
    }

    private String getString(String column) {
        // Reads from the row the shared cursor is on.
        return database.getString(cursor, column);
    }

    private int getInteger(String column) {
        return database.getInteger(cursor, column);
    }

    /**
     * Sums the amount column over all rows, returning 0 for an empty cursor, and leaves the cursor
     * on its first row for the adapter that reads it next.
     */
    private double getTotal(Cursor cursor) {
        double total = 0;
        if (cursor.moveToFirst()) do {
            total = total + database.getDouble(cursor, "amount");
        } while (cursor.moveToNext());
        cursor.moveToFirst();
        return total;
    }

    /**
     * Runs the schedule replay for one operation under a progress dialog the user cannot cancel,
     * then posts the results to the main thread. If it fails, the exception is recorded and the
     * dialog just closes, with no toast or summary.
     */
    public void startOperationOnBackground(String code, String date, int period, int each, int repeat) {
        ProgressDialog progressDialog = ProgressDialog.show(
                context,
                context.getString(R.string.dialog_progress),
                context.getString(R.string.message_progress_02));
        progressDialog.setCancelable(false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                // Saving replays the schedule from the start date, so, as on reactivating, the
                // operation's earlier movements are removed first (a new operation has none).
                database.getWritableDatabase().delete("table_movements", "code=?", new String[]{code});
                schedules.createRecordsFromOperation(code);
                // The count and end date computed here are what showDialogSaved reports; the
                // repeat parameter hides the field of the same name.
                createdRecords = schedules.getMatches(date, period, each, repeat);
                finalDate = schedules.getFinalDate(date, period, each);
                Log.i(TAG, "createdRecords: " + createdRecords);
                success = true;
            } catch (RuntimeException runtimeException) {
                FirebaseCrashlytics.getInstance().recordException(runtimeException);
                Log.i(TAG, "Error: " + runtimeException.getMessage());
                success = false;
            }
            // Views may only be touched on the main thread, so the worker posts its results
            // through this handler.
            handler.post(() -> {
                progressDialog.dismiss();
                if (success) {
                    functions.toast(R.string.message_toast_01);
                    showDialogSaved(code, finalDate, createdRecords, repeat);
                    updateAdapter();
                }
            });
        });
        // shutdown still lets the task already submitted run, and the thread ends after it.
        executor.shutdown();
    }

    /**
     * Reads the operation from the list cursor's current row on the main thread, before the worker
     * starts, as the adapter moves and replaces that cursor. It also overwrites the repeat, code
     * and isEnabled fields that later dialogs read.
     */
    public void repeatOperationOnBackground() {
        Log.i(TAG, "reactivate() - " + getString("title"));
        int period = getInteger("period");
        int each = getInteger("each");
        repeat = getInteger("repeat");
        String date = getString("initial_date");
        code = getString("code");
        // Marks the operation active so that the dialogs opened after this one show it as running.
        isEnabled = true;
        ProgressDialog progressDialog = ProgressDialog.show(
                context,
                context.getString(R.string.dialog_progress),
                context.getString(R.string.message_progress_02));
        progressDialog.setCancelable(false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                // Old movements are removed before operationActivate, so that regenerating from
                // the start date does not add a second copy of each record.
                database.delete("table_movements", "code='" + code + "'");
                database.operationActivate(pointer, date);
                schedules.createRecordsFromOperation(code);
                createdRecords = schedules.getMatches(date, period, each, repeat);
                finalDate = schedules.getFinalDate(date, period, each);
                Log.i(TAG, "createdRecords: " + createdRecords);
                success = true;
            } catch (RuntimeException runtimeException) {
                FirebaseCrashlytics.getInstance().recordException(runtimeException);
                Log.i(TAG, "Error: " + runtimeException.getMessage());
                success = false;
            }
            handler.post(() -> {
                progressDialog.dismiss();
                if (success) {
                    functions.toast(R.string.message_toast_01);
                    showDialogSaved(code, finalDate, createdRecords, repeat);
                    updateAdapter();
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Prepares isEnabled and isMaximum from the selected row before opening the list. For example,
     * repeat 12 with counter 12 is at the maximum, while repeat 0 never is; next_date is the date
     * shown.
     */
    private void menuCreatedRecords() {
        isEnabled = isEnabled();
        String code = getString("code");
        String nextDate = getString("next_date");
        isMaximum = false;
        int repeat = getInteger("repeat");
        int counter = getInteger("counter");
        if (repeat != 0) if (counter >= repeat) isMaximum = true;
        showDialogCreatedRecords(code, nextDate);
    }

    /**
     * Checks the input, writes the operation and, if it is enabled, replays its schedule in the
     * background; a disabled operation is only saved.
     */
    private void saveOperation(Dialog dialog) {
        String title = textTitle.getText().toString();
        String account = spinnerAccount.getText().toString();
        String category = spinnerCategory.getText().toString();
        String textAmount = editAmount.getText().toString();
        double amount = functions.strToDouble(textAmount);
        String detail = editDetail.getText().toString();
        boolean validation = true;
        // A zero amount or an empty field is rejected before the category is checked.
        if (amount == 0 || textAmount.isEmpty()) {
            customDialog.createDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
            validation = false;
        } else if (category.equals(context.getString(R.string.spinner_category))) {
            if (sign.equals("+"))
                customDialog.createDialog(R.string.message_attention_11, "", R.layout.dialog_attention);
            else
                customDialog.createDialog(R.string.message_attention_02, "", R.layout.dialog_attention);
            validation = false;
        }
        if (validation) {
            analytics.setTracker("new_frequent_record", "frequent_records");
            // The schedule is written to start from the start date itself.
            nextDate = initialDate;
            Log.i(TAG, title + " > initialDate: " + initialDate + ", nextDate: " + nextDate);
            database.writeAutomatic(
                    pointer, title, period, repeat, each, isEnabled, account,
                    category, amount, sign, detail, code, initialDate, nextDate);
            // A new row's _id, so "delete all" from the saved dialog deactivates it.
            if (pointer == 0) pointer = database.getLastId("table_automatics");
            if (isEnabled) startOperationOnBackground(code, initialDate, period, each, repeat);
            else functions.toast(R.string.message_toast_01);
            // Refreshes the list right away; when the background work finishes, it refreshes the
            // list again.
            updateAdapter();
            dialog.dismiss();
        }
    }

}

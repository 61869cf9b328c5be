/*
 * Shows the home screen: a reorderable list of summary cards, a label for the selected account,
 * and toolbar and floating-button actions that open dialogs, popups or the add-records screen.
 * onAttach stores the host, and onCreateView then builds the shared helpers (dialog builder,
 * functions, database, preferences) that every other method reads, so nothing else may run before
 * it. Preference keys carry state between steps: "account_selection" holds the account mode,
 * "views_period" the chosen period row, "pager_index" the add-records page and "floating_button"
 * the button layout. Most actions end in adapterCardViews.update() so the cards reflect the new
 * database or preference state.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityLicenseRegister;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCardViews;
import mic.app.gastosdiarios.adapters.AdapterCardsConfig;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.recyclerview.ItemTouchCallback;
import mic.app.gastosdiarios.adapters.recyclerview.OnStartDragListener;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCardview;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.models.ModelImageText;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.FixDateIdx;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Implements OnStartDragListener so that a drag can be handed to the ItemTouchHelper attached in
 * onCreateView.
 */
public class FragmentHome extends Fragment implements OnStartDragListener {

    protected RecyclerView recyclerView;
    private static final String TAG = "FRAGMENT_HOME";
    /**
     * The three selection modes are saved under "account_selection". They decide whether the label
     * shows the account's own icon or the cards icon.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;
    private CustomDialog customDialog;
    private Functions functions;
    private Database database;
    private Context context;
    private Activity activity;
    private AdapterCardViews adapterCardViews;
    private SharedPreferences preferences;
    private TextView textSelectedAccount;
    private String selectedAccount;
    private ItemTouchHelper mItemTouchHelper;
    private RelativeLayout layoutMyBanner;

    // Fragments: Add records
    private static final int FRAGMENT_ADD_INCOME = 0;
    /**
     * These values are written to "pager_index" before ActivityAddRecords is opened. LAST_FRAGMENT
     * is never written, so the page stored earlier is reused.
     */
    private static final int FRAGMENT_ADD_EXPENSE = 1;
    private static final int FRAGMENT_TRANSFER = 2;
    private static final int LAST_FRAGMENT = 3;




    /**
     * The isAdded() check stops the fragment from starting an activity or a transition after it
     * has left its host. For the three record types, the page is stored first so that
     * ActivityAddRecords can read it. LAST_FRAGMENT only opens the activity, so it lands on
     * whichever page was stored last.
     */
    private void changeActivity(int fragmentId) {

        if (activity != null && isAdded()) {

            Class<?> nextActivity = null;

            switch (fragmentId) {
                case FRAGMENT_ADD_EXPENSE:
                case FRAGMENT_ADD_INCOME:
                case FRAGMENT_TRANSFER:
                    preferences.edit().putInt("pager_index", fragmentId).apply();
                    nextActivity = ActivityAddRecords.class;
                    break;

                case LAST_FRAGMENT:
                    nextActivity = ActivityAddRecords.class;
                    break;

            }

            startActivity(new Intent(activity, nextActivity));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        }
    }

    /**
     * Each card's localized title is written to the database before the configuration list is
     * shown. Reset closes this dialog and opens the confirmation instead. Close refreshes the home
     * cards so that changes made in the list become visible.
     */
    private void showDialogHomeControl() {

        // Save all card names...
        updateCardNames(adapterCardViews.getArrayList());

        // Cardview added
        CustomDialog customDialog = new CustomDialog(context);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_cardview_control, true);
        RecyclerView recyclerView = customDialog.setRecyclerViewDialog(R.id.recyclerView);
        recyclerView.setAdapter(new AdapterCardsConfig(context, database, functions, ActivityMain.iconFactory));

        // Reset all settings
        Button buttonReset = customDialog.setButtonDialog(R.id.buttonReset);
        buttonReset.setOnClickListener((View view) -> {
            showDialogHomeReset();
            dialog.dismiss();
        });

        // Button close
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        buttonClose.setOnClickListener((View view) -> {
            dialog.dismiss();
            adapterCardViews.update();
        });
    }

    private void showDialogHomeReset() {

        // Dialog init
        CustomDialog customDialog = new CustomDialog(context);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textViewBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Texts
        textViewBody.setText(R.string.message_question_restart_views);

        // Clearing table_cardviews and then calling createCardviews restores the default cards.
        // The adapter must be refreshed afterwards, or the old cards stay on screen.
        buttonOk.setOnClickListener((v -> {

            // User must be sure to continue
            Toast.makeText(context, R.string.message_restarted_views, Toast.LENGTH_LONG).show();
            database.resetTable("table_cardviews");
            database.createCardviews();
            adapterCardViews.update();
            dialog.dismiss();
        }));

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * getTitle() holds a string resource id, which context.getString turns into text in the
     * current locale before it is saved under the card's id. An empty list writes nothing.
     */
    private void updateCardNames(ArrayList<ModelCardview> arrayList) {

        // Scan all arraylist and update database
        if (!arrayList.isEmpty()) {
            for (int i = 0; i < arrayList.size(); i++) {
                // Save config to database
                int id = arrayList.get(i).getIdCard();
                int title = arrayList.get(i).getTitle();
                String cardName = context.getString(title);
                database.setCardviewName(id, cardName);
            }
        }
    }

    /**
     * The offer needs three things: the preference not turned off (it defaults to true), at least
     * one backup on the device, and an empty movements table. Any data already recorded suppresses
     * it. It uses the customDialog field, so it can only run after onCreateView has assigned that
     * field.
     */
    private void showDialogRecoverBackupsOnDevice() {

        if (preferences.getBoolean("show_recover_data", true)) {

            // Check backup
            BackupManager backupManager = new BackupManager(context);
            List<ModelFileBackup> listBackups = backupManager.createListBackups(false);

            if (!listBackups.isEmpty()) {

                // Check database is empty
                if (database.isTableEmpty("table_movements")) {

                    // Dialog
                    Dialog dialog = customDialog.buildDialog(R.layout.dialog_recover_data, true);
                    Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
                    Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
                    CheckBox checkBoxDontShow = customDialog.setCheckBoxDialog(R.id.checkDontShow);

                    // Do not show again
                    checkBoxDontShow.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        // Only checking the box writes false. Unchecking it again does not restore
                        // true.
                        if (isChecked) {
                            preferences.edit().putBoolean("show_recover_data", false).apply();
                        }
                    });

                    // Restore data
                    buttonOk.setOnClickListener(v -> {
                        // The first entry of the backup list is the one restored. The cards are
                        // refreshed only when restoreBackup reports success.
                        String lastBackup = listBackups.get(0).getFileName();
                        if (backupManager.restoreBackup(lastBackup)) {
                            functions.toast(R.string.message_information_02);
                            adapterCardViews.update();
                        }
                        dialog.dismiss();
                    });

                    // Close
                    buttonCancel.setOnClickListener(v -> dialog.dismiss());
                }
            }
        }
    }

    /**
     * The open action menu is closed first so that it does not sit over the popup.
     */
    private void dialogChooseDate(View view) {

        if (ActivityMain.actionMenu.isOpen()) {
            ActivityMain.actionMenu.close(true);
        }

        String[] date = context.getResources().getStringArray(R.array.reports_02);
        List<ModelImageText> list = new ArrayList<>();

        // Keeps array index 0 and every index from 3 on, dropping 1 and 2. List position p then
        // maps to array index 0 when p is 0 and to p + 2 otherwise. A seven-entry array gives five
        // rows, taken from indices 0, 3, 4, 5 and 6.
        for (int i = 0; i < date.length; i++) {
            if (i == 0) list.add(new ModelImageText(date[i], 0));
            if (i >= 3) list.add(new ModelImageText(date[i], 0));
        }

        // "views_period" holds a list position, not an array index. The default 3 marks the row
        // taken from array index 5. The stored value must stay below the list size for this
        // lookup.
        list.get(preferences.getInt("views_period", 3)).setChecked(true);

        // PopupWindow
        CustomDialog customDialog = new CustomDialog(context);
        PopupWindow popupWindow = customDialog.buildPopupWindow(view);
        ListView listView = new ListView(context);
        AdapterImageText adapterImageText = new AdapterImageText(context, functions.isTablet(), list, false);
        listView.setAdapter(adapterImageText);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // Storing the tapped position and refreshing the cards applies the new period straight
            // away.
            preferences.edit().putInt("views_period", position).apply();
            adapterCardViews.update();
            popupWindow.dismiss();
        });
        // Shown below the button with the popup's right edge lined up with the anchor's.
        customDialog.displayPopup(popupWindow, view, listView);
    }

    /**
     * A non-empty name becomes the only selected account in the database. An empty string leaves
     * the database selection as it is, which the all-accounts and multi-selection paths rely on.
     * In both cases the label text is read back from the database, and the label and cards are
     * refreshed.
     */
    private void setAccount(String account) {

        if (!account.isEmpty()) {
            database.unSelectAllAccounts();
            database.selectAccount(account);
        }

        selectedAccount = functions.getSelectedAccounts(database);
        updateTextAccount(selectedAccount);
        adapterCardViews.update();
    }

    /**
     * @return int
     */
    private int getAccountSelection() {
        // Falls back to single-account mode when nothing has been saved yet.
        return preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
    }

    /**
     * @param selection 1 = one account, 2 = multiple accounts or 3 = all accounts
     */
    private void saveAccountSelection(int selection) {
        preferences.edit().putInt("account_selection", selection).apply();
    }

    /**
     * The dialog cannot be cancelled, so Ok is the only way out. Each tap toggles the account in
     * the database immediately, and in the row model so the list redraws.
     */
    private void dialogMultiSelection() {

        List<ModelAccounts> list = database.getListRowAccounts(false, false);

        Dialog dialog = customDialog.buildList(R.layout.dialog_list_accounts);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapterAccountsSelection = new AdapterAccountsSelection(context, functions.isTablet(), list);
        dialog.setCancelable(false);
        listView.setAdapter(adapterAccountsSelection);
        listView.setOnItemClickListener((parent, view, position, id) -> {

            ModelAccounts modelAccounts = list.get(position);
            String account = modelAccounts.getAccount();

            if (modelAccounts.isSelected()) {
                // Already selected, so unselect
                database.unSelectAccount(account);
                modelAccounts.setSelected(false);
            } else {
                // Not selected, so only select
                database.selectAccount(account);
                modelAccounts.setSelected(true);
            }

            // Update the item
            list.set(position, modelAccounts);
            adapterAccountsSelection.notifyDataSetChanged();
        });

        //Commit changes
        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(view -> {

            // The selection is read back from the database. If it is empty, a warning appears and
            // the dialog stays open. If exactly one account is left, the mode drops from multiple
            // back to single, so the label shows that account's icon. setAccount("") then keeps
            // the selection the user built.
            List<String> accounts = database.getListSelectedAccounts();

            if (accounts.isEmpty()) {
                customDialog.createDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
            } else {
                // Only one account selected
                if (accounts.size() == 1) {
                    saveAccountSelection(SELECTION_ONE_ACCOUNT);
                }

                setAccount("");
                dialog.dismiss();
            }
        });
    }

    /**
     * In all-accounts mode, only the row whose name equals the account_all string is marked, so
     * the popup highlights that row rather than the individual accounts.
     */
    private void showPopupAccounts(View view) {

        List<ModelAccounts> list = functions.getListRowAccounts(database);

        if (getAccountSelection() == SELECTION_ALL_ACCOUNTS && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                ModelAccounts modelAccounts = list.get(i);
                String accountName = modelAccounts.getAccount();
                modelAccounts.setSelected(accountName.equals(context.getString(R.string.account_all)));
            }
        }

        // PopupWindow
        PopupWindow popupWindow = customDialog.buildPopupWindow(view);
        ListView listView = new ListView(context);
        AdapterAccountsSelection adapterAccountsSelection = new AdapterAccountsSelection(context, functions.isTablet(), list);
        listView.setAdapter(adapterAccountsSelection);
        listView.setOnItemClickListener((parent, view1, index, id) -> {

            popupWindow.dismiss();

            // The handler reads the last two rows as special. With five rows, index 4 selects
            // every account, index 3 opens the multi-selection dialog, and indices 0 to 2 pick
            // that single account. Each branch saves its mode before acting, because
            // updateTextAccount reads the mode.
            if (index == list.size() - 1) {
                // ALL ACCOUNTS
                saveAccountSelection(SELECTION_ALL_ACCOUNTS);
                database.selectAllAccounts();
                setAccount("");

            } else if (index == list.size() - 2) {
                // SHOW CUSTOMIZABLE DIALOG
                saveAccountSelection(SELECTION_MULTIPLE);
                dialogMultiSelection();

            } else {
                // UNSELECT ALL ACCOUNTS AND SELECT THE CURRENT
                saveAccountSelection(SELECTION_ONE_ACCOUNT);
                setAccount(list.get(index).getAccount());
            }

        });
        customDialog.displayPopup(popupWindow, view, listView);
    }

    /**
     * Names at or over the maximum length are cut to that length and "..." is added. With a
     * maximum of 10, "Savings Account" shows as "Savings Ac...". A name of exactly 10 characters
     * also gets the dots. Outside single-account mode, the wallet-with-cards icon replaces the
     * account icon. A down arrow is always drawn on the right.
     */
    private void updateTextAccount(String account) {

        if (account.length() >= functions.getMaxLength()) {
            textSelectedAccount.setText(account.substring(0, functions.getMaxLength()) + "...");
        } else {
            textSelectedAccount.setText(account);
        }

        // Text icon
        int iconId = database.getAccountIcon(account);

        if (getAccountSelection() != SELECTION_ONE_ACCOUNT) {
            // Show wallet with cards
            iconId = R.drawable.acc_cards;
        }

        textSelectedAccount.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, R.drawable.down_simple, 0);
    }

    /**
     * Start dragging
     *
     * @param holder ViewHolder
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // mItemTouchHelper is attached to recyclerView in onCreateView, so this must not be called
        // before the view exists.
        mItemTouchHelper.startDrag(holder);
    }


    /**
     * Runs only while "tour_add_expense" is true (it defaults to false), and it is called on every
     * resume. It forces the expense page and the single-button layout. onResume has already wired
     * the buttons from the earlier "floating_button" value, so the forced layout takes effect on
     * the next resume.
     */
    private void startTourAddExpense() {

        if (preferences.getBoolean("tour_add_expense", false)) {

            // Force to show Fragment_Add_Expense
            preferences.edit().putInt("pager_index", FRAGMENT_ADD_EXPENSE).apply();
            preferences.edit().putInt("floating_button", 1).apply();

            TapTargetView.Listener listener = new TapTargetView.Listener() {

                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    Log.i("APP_TOUR", "Continue tour...");
                    // Tapping the target keeps the flag set and opens the add-expense screen.
                    // Dismissing the tour clears the flag, so it is not shown on later resumes.
                    preferences.edit().putBoolean("tour_add_expense", true).apply();
                    changeActivity(FRAGMENT_ADD_EXPENSE);
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                    Log.i("APP_TOUR", "Finish tour!");
                    preferences.edit().putBoolean("tour_add_expense", false).apply();
                }
            };

            String title = context.getString(R.string.tutor_add_expenses_title_01);
            String description = context.getString(R.string.tutor_add_expenses_text_01);
            TapTarget tapTarget = TapTarget.forView(ActivityMain.floatingActionButton, title, description)
                    .outerCircleColor(R.color.tourBackground)
                    .targetCircleColor(R.color.tourCircle)
                    .textColor(R.color.tourTextColor)
                    .cancelable(true)
                    .drawShadow(true)
                    .tintTarget(false);

            TapTargetView.showFor(activity, tapTarget, listener);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the fragment to be hosted by an Activity. Any other Context throws
        // ClassCastException here.
        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The helpers are created before anything that uses them. updateTextAccount needs database
        // and preferences, and the backup offer needs customDialog.
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
        database = new Database(context);
        Theme theme = new Theme(context, view);
        preferences = functions.getSharedPreferences();
        selectedAccount = functions.getSelectedAccounts(database);
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);

        // Premium banner
        layoutMyBanner = view.findViewById(R.id.layoutMyBanner);
        layoutMyBanner.setOnClickListener((View v) -> {
            startActivity(new Intent(activity, ActivityLicenseRegister.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });

        // Current account
        CardView cardCurrentAccount = view.findViewById(R.id.cardCurrentAccount);
        cardCurrentAccount.setCardBackgroundColor(theme.getCardviewBackgroundColor());
        // The accounts and period popups are anchored to the main activity's toolbar, not to the
        // tapped card.
        cardCurrentAccount.setOnClickListener((View v) -> showPopupAccounts(ActivityMain.toolbar));
        textSelectedAccount = cardCurrentAccount.findViewById(R.id.textCurrentAccount);
        textSelectedAccount.setTextColor(theme.getCardviewTextColor());
        updateTextAccount(selectedAccount);

        // Cardviews
        adapterCardViews = new AdapterCardViews(context, database, functions);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapterCardViews);
        recyclerView.setHasFixedSize(true);
        // ItemTouchCallback wraps the card adapter, so drag gestures reorder its items.
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchCallback(adapterCardViews));
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        // Toolbar buttons
        ActivityMain.actionButtonDate.setOnClickListener((View v) -> dialogChooseDate(ActivityMain.toolbar));
        ActivityMain.actionButtonConfig.setOnClickListener((View v) -> showDialogHomeControl());

        // Restore backup on device
        showDialogRecoverBackupsOnDevice();

        // Fix time and date idx
        if(preferences.getBoolean("fix_time_date_idx", true)) {
            // The flag is cleared as soon as the job is scheduled, so FixDateIdx runs only once.
            // It is started on the main looper after a 2000 ms delay.
            new Handler(Looper.getMainLooper()).postDelayed(() -> new FixDateIdx(context).executeOnBackground(), 2000);
            preferences.edit().putBoolean("fix_time_date_idx", false).apply();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cards are refreshed on every resume so that records added in other screens appear.
        adapterCardViews.update();

        //Google analytics control
        new SetAnalytics(context);

        PurchaseManager purchaseManager = new PurchaseManager(context);
        String PURCHASE_EMAIL = purchaseManager.getUserEmail();

        //Show sample licences
        if (functions.existPackageLicence() && PURCHASE_EMAIL.isEmpty()) {
            if (functions.licenseVersion("1.6.18") || functions.licenseVersion("1.6.19") || functions.licenseVersion("1.6.20")) {
                layoutMyBanner.setVisibility(View.VISIBLE);
            } else {
                Log.i(TAG, "license version is not: 1.6.18, 1.6.19, 1.6.20");
            }
        }

        // Option 1 makes the single floating button open the page used last. Option 2 gives
        // income, expense and transfer their own buttons. Any other value wires no listener.
        int buttonOption = preferences.getInt("floating_button", 1);

        if (buttonOption == 1) {
            // One FAB Button
            ActivityMain.floatingActionButton.setOnClickListener(view -> {
                ActivityMain.actionMenu.close(true);
                changeActivity(LAST_FRAGMENT);
            });
        }

        if (buttonOption == 2) {
            // Close the menu and change the activity
            ActivityMain.buttonAddIncome.setOnClickListener((View v) -> {
                ActivityMain.actionMenu.close(true);
                changeActivity(FRAGMENT_ADD_INCOME);
            });

            // Close the menu and change the activity
            ActivityMain.buttonAddExpense.setOnClickListener((View v) -> {
                ActivityMain.actionMenu.close(true);
                changeActivity(FRAGMENT_ADD_EXPENSE);
            });

            // Close the menu and change the activity
            ActivityMain.buttonTransfer.setOnClickListener((View v) -> {
                ActivityMain.actionMenu.close(true);
                changeActivity(FRAGMENT_TRANSFER);
            });
        }

        startTourAddExpense();
    }





}

/*
 * Lets the user list, add, rename, re-icon, delete, multi-select and copy expense or income
 * categories, per account or across all accounts. A tab picks the sign ("+" income, "-" expense),
 * and the account label picks the account. Together they drive one cursor query that feeds the
 * list adapter, and every change ends by swapping in a fresh cursor. Fields carry state between
 * dialogs and their callbacks: pointer holds the clicked row id, and accountEdit, oldCategory,
 * iconName and iconResource hold the state of the open edit dialog. Selection is a "selected"
 * column stored in the table rows, not in memory.
 */
package mic.app.gastosdiarios.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterEditCategories;
import mic.app.gastosdiarios.adapters.AdapterGallerySectioned;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.recyclerview.ItemClickSupport;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelIcon;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.models.Section;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityEditCategories extends AppCompatActivity {

    // Tags
    private static final String TAG = "ICON_STORE";

    // Integer constants
    private final static int CATEGORY_EDIT = 0;
    private final static int CATEGORY_DELETE = 1;
    private final static int CATEGORY_ICON_REMOVE = 2;
    private final static int CATEGORY_CHANGE_ICON = 3;
    /**
     * Tab positions: the income tab is added first (0) and the expense tab second (1), so index is
     * both the tab position and the sign selector used by getSign.
     */
    private final static int CATEGORIES_FOR_INCOME = 0;
    private final static int CATEGORIES_FOR_EXPENSE = 1;

    // Code for dialog accounts
    private final static int GET_ACCOUNT_NORMAL = 0;
    private final static int GET_ACCOUNT_SHORT = 1;

    // Objects
    private AdapterEditCategories adapter;
    private Functions functions;
    private CustomDialog customDialog;
    private Database database;
    private SharedPreferences preferences;
    private IconFactory iconFactory;

    // Views
    private ImageButton actionButtonAdd;
    private LinearLayout layoutButtons;
    private TextView textTitle;
    private TextView textAccount;
    private ImageView imageCategory;

    // Booleans
    private boolean selectMode = false;

    // Strings
    private String oldCategory;
    /**
     * accountName is the account whose categories are listed, or the "all accounts" label;
     * accountEdit is the account chosen inside the edit dialog and changes nothing until the
     * category is saved.
     */
    private String accountName;
    private String accountEdit;
    /**
     * Icon name stored in the table and the drawable shown for it; set by the edit dialog or the
     * gallery and read by saveCategory.
     */
    private String iconName;

    // Integers
    private int iconResource;
    /**
     * index is the selected tab (0 income, 1 expense); pointer is the _id of the row last clicked,
     * or 0 while adding a new category.
     */
    private int index;
    private int pointer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_categories);

        functions = new Functions(this);
        customDialog = new CustomDialog(this);
        database = new Database(this);
        iconFactory = new IconFactory(this);
        preferences = functions.getSharedPreferences();
        // accountName must be set before the adapter is built, because getCursor reads it to build
        // its filter.
        accountName = database.getFirstSelectedAccount();
        // Restores the last tab used, defaulting to the expense tab.
        index = preferences.getInt("fragment_categories_list", CATEGORIES_FOR_EXPENSE);

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        textTitle = findViewById(R.id.textTitle);

        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        theme.setTextView(R.id.text1);

        layoutButtons = findViewById(R.id.layoutButtons);
        actionButtonAdd = theme.setActionButton(R.id.actionButtonAdd);
        ImageButton actionButtonCopy = theme.setActionButton(R.id.actionButtonCopy);
        ImageButton actionButtonDelete = theme.setActionButton(R.id.actionButtonDelete);
        ImageButton actionButtonUndo = theme.setActionButton(R.id.actionButtonUndo);
        textAccount = theme.setSpinner(R.id.textAccount);

        TabLayout tabLayout = theme.setTabLayout(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.income));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.expense));

        ListView listView = theme.setListView(R.id.listView);
        // The first cursor is built here from the restored index and account; later refreshes go
        // through updateAdapter.
        adapter = new AdapterEditCategories(this, getCursor(), database, iconFactory);
        listView.setAdapter(adapter);

        textAccount.setText(accountName);

        // Selection flags live in the table, so any flags left over from an earlier visit are
        // cleared before the user sees the list.
        setSelectMode(false);
        unSelectAllCategories();

        actionButtonAdd.setOnClickListener(v -> showDialogEditCategory(true));
        actionButtonCopy.setOnClickListener(v -> dialogCopy());
        actionButtonDelete.setOnClickListener(v -> dialogDelete());
        actionButtonUndo.setOnClickListener(v -> {
            setSelectMode(false);
            unSelectAllCategories();
        });

        textAccount.setOnClickListener(v -> showDialogAccounts(textAccount, GET_ACCOUNT_NORMAL));

        // The saved tab is selected before the listener is attached, so this restore neither
        // rewrites the preference nor reloads the cursor a second time.
        tabLayout.getTabAt(index).select();
        if (preferences.getBoolean("hide_tab_layout", false)) {
            tabLayout.setVisibility(View.GONE);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Stores the new tab so the next visit opens on it, then reloads the list with the
                // matching sign.
                index = tab.getPosition();
                preferences.edit().putInt("fragment_categories_list", index).apply();
                updateAdapter();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The item id is used as the category _id in later queries such as selectCategory,
            // getCategory and delete.
            pointer = (int) id;
            if (selectMode) {
                selectCategory();
            } else {
                showListActions(view);
            }
        });
        // Returning true consumes the long press, so the plain click handler does not also run for
        // the same touch.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            pointer = (int) id;
            // Multi-selection is blocked while all accounts are shown; copy and delete only work
            // inside a single account.
            if(accountName.equals(getString(R.string.account_all))) {
                Log.e(TAG, "Selection is not possible!");
            } else {
                setSelectMode(true);
                selectCategory();
            }
            return true;
        });

        theme.setButton(R.id.buttonIconStore).setOnClickListener(v -> {
            startActivity(new Intent(ActivityEditCategories.this, ActivityStore.class));
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the hardware back key through onBackPressed so the custom exit transition is
        // applied.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(this);
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after finishing; the preference decides whether to slide
        // down (when reached from the add-records screen) or slide right.
        super.onBackPressed();
        if (preferences.getBoolean("activity_add_records", false)) {
            overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
        } else {
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    /**
     * Recomputes the all-accounts flag, which the adapter uses for its display, then swaps in a
     * cursor built from the current tab and account.
     */
    private void updateAdapter() {
        boolean allAccounts = accountName.equals(getString(R.string.account_all));
        adapter.setAllAccounts(allAccounts);
        adapter.changeCursor(getCursor());
    }

    // Method to select or unselect a category
    private void selectCategory() {
        // Reads the clicked row to learn its current flag, then writes the opposite; nothing is
        // refreshed when no row matches pointer.
        Cursor cursor = database.getCursorWhere("table_categories", "*",
                "_id='" + pointer + "'", "");
        if (cursor.moveToFirst()) {
            int id = database.getInteger(cursor, "_id");
            if (database.getBoolean(cursor, "selected")) {
                database.unSelectCategory(id);
            } else {
                database.selectCategory(id);
            }
            updateAdapter();
        }
        cursor.close();
    }

    /**
     * Select mode hides the title and add button and shows the copy/delete/undo bar. It also
     * disables the account picker, so the filtered set of selectable rows cannot change
     * mid-selection.
     */
    private void setSelectMode(boolean select) {
        selectMode = select;
        if (select) {
            textTitle.setVisibility(View.GONE);
            actionButtonAdd.setVisibility(View.GONE);
            layoutButtons.setVisibility(View.VISIBLE);
            textAccount.setEnabled(false);
        } else {
            textTitle.setVisibility(View.VISIBLE);
            actionButtonAdd.setVisibility(View.VISIBLE);
            layoutButtons.setVisibility(View.GONE);
            textAccount.setEnabled(true);
        }
    }

    // Method to unselect all categories
    private void unSelectAllCategories() {
        database.update("table_categories", "selected", "0", "");
        updateAdapter();
    }

    // Method to get the value of the given column for a category
    private String getCategory(int id, String column) {
        // The query is also filtered by the current sign, so a pointer from the other tab finds no
        // row; any column not found comes back as an empty string.
        Cursor cursor = database.getCursorWhere("table_categories", column,
                "_id='" + id + "' AND sign='" + getSign() + "'", "");
        String category = "";
        if (cursor.moveToFirst()) {
            category = cursor.getString(0);
        }
        cursor.close();
        return category;
    }

    // Method to get sign according to index position to filter categories for expense and income
    private String getSign() {
        // Any index other than 0 means expense, so index 1 gives "-".
        return index == CATEGORIES_FOR_INCOME ? "+" : "-";
    }

    // Get cursor with all categories or a specific account
    private Cursor getCursor() {
        // Both branches sort by category, then account, so in the all-accounts view the same name
        // from several accounts appears on adjacent rows.
        String sign = getSign();
        if (accountName.equals(getString(R.string.account_all))) {
            return database.getCursorWhere("table_categories", "*", "sign='" + sign + "'", "category, account");
        } else {
            return database.getCursorWhere("table_categories", "*", "account='" +
                    accountName + "' AND sign='" + sign + "'", "category, account");
        }
    }

    // Method to save category replacing old with new one
    private void saveCategory(boolean insert, EditText editText, Dialog dialog) {

        // Remove spaces at end and check if all accounts are selected
        String category = functions.trimEnd(editText.getText().toString());
        // When the dialog's account is "all accounts", an insert writes one row per account and an
        // edit renames by the old name instead of by id.
        boolean allAccountsSelected = accountEdit.equals(getString(R.string.account_all));

        // Check if first character is a space
        String firstChar = "";
        // trimEnd removes only trailing spaces, so leading spaces are checked here: "  Food" gives
        // firstChar " " and is rejected. An empty name gives firstChar "" and passes this check.
        if (category.length() >= 1) {
            firstChar = category.substring(0, 1);
        }

        if (firstChar.equals(" ")) {
            customDialog.createDialog(R.string.message_attention_03, "", R.layout.dialog_attention);
            return;
        }

        // Avoid category with single quotes
        if (category.contains("'")) {
            customDialog.createDialog(R.string.message_attention_19, "", R.layout.dialog_attention);
            return;
        }

        // Adding checks the name, account and sign only; editing also passes pointer, the id of
        // the row being edited.
        if (insert) {
            // Check if it's a category to be added and if it exists
            if (database.existCategory(category, accountEdit, getSign())) {
                customDialog.createDialog(R.string.message_exist_category, "", R.layout.dialog_attention);
                return;
            }
        } else {
            // Check if it's a category to be edited and if it exists
            if (database.existCategory(category, accountEdit, getSign(), pointer)) {
                customDialog.createDialog(R.string.message_exist_category, "", R.layout.dialog_attention);
                return;
            }
        }

        if (insert) {
            // For a single account the row is written with pointer, which the edit dialog set to 0
            // for a new category. The new name and icon are also saved to preferences for other
            // screens to read.
            if (allAccountsSelected) {
                addCategoryAllAccounts(category, iconName);
            } else {
                database.writeCategory(pointer, accountEdit, category, iconName, getSign(), false);
                preferences.edit().putString("new_category", category).apply();
                preferences.edit().putInt("icon_category", iconResource).apply();
            }
        } else {
            // Records are renamed in the account the category had before this edit
            String oldAccount = allAccountsSelected ? accountEdit : getCategory(pointer, "account");
            // Update all categories when all accounts are selected otherwise update a specific one
            if (allAccountsSelected) {
                // In all-accounts mode, every row carrying the old name is updated, rather than
                // the single row behind pointer.
                database.updateCategories(oldCategory, category, iconName);
            } else {
                database.writeCategory(pointer, accountEdit, category, iconName, getSign(), false);
            }
            // If name is changed, the records need to be updated
            updateRecords(oldCategory, category, oldAccount);
        }
        // The dialog closes only after a successful save; each validation failure above returns
        // early and leaves it open for correction.
        functions.toast(R.string.message_toast_01);
        updateAdapter();
        dialog.dismiss();
    }

    /**
     * Writes one new row (id 0) per account from the database list, all with the current tab's
     * sign.
     */
    private void addCategoryAllAccounts(String category, String icon) {
        for (String account: database.getListAccounts()) {
            database.writeCategory(0, account, category, icon, getSign(), false);
        }
    }

    // Method to remove icon category only
    private void remove() {
        // "empty_image" is the same marker showDialogEditCategory checks to show the empty
        // drawable.
        database.update("table_categories", "icon", "empty_image", "_id='" + pointer + "'");
        functions.toast(R.string.message_toast_01);
        updateAdapter();
    }

    private void delete(View view) {
        // A marker value, "delete_category", is stored under the same key that saveCategory fills
        // with a new name.
        preferences.edit().putString("new_category", "delete_category").apply();
        database.delete("table_categories", "_id='" + pointer + "'");
        functions.toast(R.string.message_toast_02);

        // Execute animation
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.delete));

        new Handler(Looper.getMainLooper()).postDelayed(this::updateAdapter, functions.getAnimationDelay());
    }

    private void dialogDelete() {
        // An empty result means nothing is selected, and getSelectedItems has already shown a
        // warning, so no confirmation is opened.
        String items = getSelectedItems();
        if (!items.isEmpty()) {

            Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

            TextView textMessage = customDialog.setTextDialog(R.id.textBody);
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

            textMessage.setText(getString(R.string.message_question_11) + " \n \n" + items);

            buttonOk.setOnClickListener(v -> {
                deleteItems();
                dialog.dismiss();
            });
            buttonCancel.setOnClickListener(v -> dialog.dismiss());
        }
    }

    /**
     * Joins the names of selected rows in the current cursor, which holds only the visible tab and
     * account. Cutting the last two characters drops the trailing separator: "Food, Rent, "
     * becomes "Food, Rent". With nothing selected, it shows a warning and returns "".
     */
    private String getSelectedItems() {
        String message = "";
        int count = 0;
        StringBuilder builder = new StringBuilder();
        Cursor cursor = getCursor();
        if (cursor.moveToFirst()) {
            do {
                if (database.getBoolean(cursor, "selected")) {
                    count++;
                    builder.append(database.getString(cursor, "category")).append(", ");
                }
            } while (cursor.moveToNext());
            cursor.moveToFirst();
        }
        cursor.close();
        if (count == 0) {
            customDialog.createDialog(R.string.message_attention_30, "", R.layout.dialog_attention);
        } else if (count > 0) {
            int end = builder.length();
            message = builder.substring(0, end - 2);
        }
        return message;
    }

    /**
     * Deletes every selected row in the current tab and account, one row at a time by id. An empty
     * cursor shows a warning instead, and the toast appears only if at least one row was removed.
     */
    private void deleteItems() {
        int count = 0;
        Cursor cursor = getCursor();
        if (cursor.moveToFirst()) {
            do {
                int id = database.getInteger(cursor, "_id");
                if (database.getBoolean(cursor, "selected")) {
                    count++;
                    database.delete("table_categories", "_id='" + id + "'");
                }
            } while (cursor.moveToNext());
        } else {
            customDialog.createDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }
        cursor.close();
        // Select mode is left even when nothing was deleted, so the action bar always closes after
        // confirmation.
        setSelectMode(false);
        updateAdapter();
        if (count > 0) {
            functions.toast(R.string.message_toast_02);
        }
    }

    /**
     * The target label starts with a placeholder text, and pressing OK while it is still shown
     * means no account was picked yet, so copying is refused.
     */
    private void dialogCopy() {
        String items = getSelectedItems();
        if (!items.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_paste, true);

            TextView textTarget = customDialog.setSpinnerDialog(R.id.spinnerTarget);
            TextView textMessage = customDialog.setTextDialog(R.id.textBody);
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
            customDialog.setTextDialog(R.id.text1);

            textMessage.setText(items);
            // SHORT mode removes the current account from the choices, so rows cannot be copied
            // into the account they came from.
            textTarget.setOnClickListener(v -> showDialogAccounts(textTarget, GET_ACCOUNT_SHORT));

            buttonOk.setOnClickListener(v -> {
                String acc = textTarget.getText().toString();
                if (acc.equals(getString(R.string.spinner_text))) {
                    customDialog.createDialog(R.string.message_attention_17, "", R.layout.dialog_attention);
                } else {
                    copyItems(acc);
                    dialog.dismiss();
                }
            });
            buttonCancel.setOnClickListener(v -> dialog.dismiss());
        }
    }

    /**
     * Copies each selected row to the target account unless a category with that name and sign
     * already exists there; such duplicates are skipped silently and are not counted.
     */
    private void copyItems(String target) {
        int count = 0;
        Cursor cursor = getCursor();
        if (cursor.moveToFirst()) {
            do {
                String category = database.getString(cursor, "category");
                String icon = database.getString(cursor, "icon");
                String sign = database.getString(cursor, "sign");
                if (database.getBoolean(cursor, "selected")) {
                    if (!database.existCategory(category, target, getSign())) {
                        count++;
                        // The row's own sign is written; it equals getSign() because the cursor is
                        // already filtered by the current sign.
                        database.writeCategory(0, target, category, icon, sign, false);
                    }
                }
            } while (cursor.moveToNext());
        } else {
            customDialog.createDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }
        cursor.close();
        // After copying, the screen switches to the target account, so the user sees the copied
        // categories, and every selection flag is cleared.
        accountName = target;
        textAccount.setText(target);
        unSelectAllCategories();
        setSelectMode(false);
        updateAdapter();
        if (count > 0) {
            functions.toast(R.string.message_toast_01);
        }
    }

    // Show dialog with list of accounts to pick one
    private void showDialogAccounts(TextView textView, int code) {

        // NORMAL appends an "all accounts" entry at the end of the list; SHORT removes the viewed
        // account if it appears in the list.
        List<ModelAccounts> accounts = database.getListRowAccounts(accountName);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        if (code == GET_ACCOUNT_NORMAL) {
            // Add option account -> all accounts
            accounts.add(new ModelAccounts(getString(R.string.account_all), R.drawable.acc_cards, false));
        }

        if (code == GET_ACCOUNT_SHORT) {
            // Get all accounts except the one is already selected
            int position = search(accounts);
            if (position > -1) {
                accounts.remove(position);
            }
        }

        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(this, functions.isTablet(), accounts);
        listView.setAdapter(adapter);

        // In NORMAL mode the pick replaces the viewed account and reloads the list; in SHORT mode
        // it only sets the label, which dialogCopy reads later.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelAccounts item = accounts.get(position);
            if (code == GET_ACCOUNT_NORMAL) {
                accountName = item.getAccount();
                textView.setText(accountName);
                updateAdapter();
            } else {
                textView.setText(item.getAccount());
            }
            dialog.dismiss();
        });
    }

    /**
     * Linear search for the first entry whose name equals accountName; returns -1 for an empty
     * list or no match.
     */
    private int search(List<ModelAccounts> accounts) {
        int position = -1;
        if (!accounts.isEmpty()) {
            for (int i = 0; i < accounts.size(); i++) {
                ModelAccounts item = accounts.get(i);
                if (accountName.equals(item.getAccount())) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    /**
     * The anchor view is passed through so delete can animate the row that was clicked.
     */
    private void deleteCategory(View view) {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textMessage = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textMessage.setText(R.string.message_question_01);

        buttonOk.setOnClickListener(v -> {
            // The dialog is dismissed before deleting, so the row animation is not hidden behind
            // it.
            dialog.dismiss();
            delete(view);
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * One dialog serves both adding and editing. Adding resets pointer to 0 and the icon to the
     * empty marker, and starts from the viewed account. Editing loads the name, icon and account
     * of the row behind pointer.
     */
    private void showDialogEditCategory(boolean insert) {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_category, true);

        TextView titleDialog = dialog.findViewById(R.id.titleDialog);
        // Stored in a field because the gallery callback in showGalleryIcons updates this preview
        // while the dialog is open.
        imageCategory = dialog.findViewById(R.id.imageCategory);
        EditText editText = customDialog.setEditDialog(R.id.editCategory);
        TextView spinner = customDialog.setSpinnerDialog(R.id.spinnerAccount);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        if (insert) {
            pointer = 0;
            iconName = "empty_image";
            iconResource = R.drawable.category_empty;
            editText.setText("");
            accountEdit = accountName;
            // Save starts disabled for a new category; the text watcher attached below controls it
            // as the name is typed.
            buttonOk.setEnabled(false);
            titleDialog.setText(R.string.category_new);
        } else {
            oldCategory = getCategory(pointer, "category");
            iconName = getCategory(pointer, "icon");
            if (iconName.equals("empty_image")) {
                // A row with no icon keeps iconName "empty_image" and previews the empty drawable,
                // so saving without choosing an icon stores no icon.
                iconResource = R.drawable.category_empty;
            } else {
                iconResource = iconFactory.getCategoryResource(iconName);
            }
            editText.setText(oldCategory);
            accountEdit = getCategory(pointer, "account");
            titleDialog.setText(R.string.category_edit);
        }

        imageCategory.setImageResource(iconResource);
        YoYo.with(Techniques.RubberBand)
                .duration(1000)
                .playOn(imageCategory);

        // The account label uses the one-argument overload, which changes only accountEdit and
        // leaves the listed account unchanged.
        spinner.setText(accountEdit);
        editText.addTextChangedListener(functions.getWatcher(editText, buttonOk));

        // Icon chosen from the gallery is shown as preview
        imageCategory.setOnClickListener(v -> showGalleryIcons(true));

        spinner.setOnClickListener(v -> showDialogAccounts(spinner));

        buttonOk.setOnClickListener(v -> saveCategory(insert, editText, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Offers every account plus "all accounts", marking that entry as selected when the dialog
     * already targets all accounts. The pick only updates accountEdit and its label.
     */
    private void showDialogAccounts(TextView textView) {
        List<ModelAccounts> accounts = database.getListRowAccounts(accountEdit);
        String allAccounts = getString(R.string.account_all);
        boolean isAllAccounts = accountEdit.equals(allAccounts);
        accounts.add(new ModelAccounts(allAccounts, R.drawable.acc_cards, isAllAccounts));
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(this, functions.isTablet(), accounts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelAccounts item = accounts.get(position);
            accountEdit = item.getAccount();
            textView.setText(accountEdit);
            dialog.dismiss();
        });
    }

    private void showDialogConfirmRemoveIcon() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_06);

        buttonOk.setOnClickListener(v -> {
            remove();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void showListActions(View anchorView) {

        // Popup anchored to the clicked row; the switch below maps positions 0 to 3 to the
        // CATEGORY_* constants, so the two entries added here must end up at positions 2 and 3.
        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);

        List<ModelImageText> list = functions.getListActions(false);
        list.add(new ModelImageText(R.drawable.option_remove_icon, R.string.remove_icon));
        list.add(new ModelImageText(R.drawable.option_change_icon, R.string.change_icon));

        ListView listView = dialog.findViewById(R.id.listView);

        AdapterImageText adapter = new AdapterImageText(this, functions.isTablet(), list, true);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                // Each action works on the row in pointer, which the list click set just before
                // this popup opened.
                case CATEGORY_EDIT:
                    showDialogEditCategory(false);
                    break;
                case CATEGORY_DELETE:
                    deleteCategory(anchorView);
                    break;
                case CATEGORY_ICON_REMOVE:
                    showDialogConfirmRemoveIcon();
                    break;
                case CATEGORY_CHANGE_ICON:
                    showGalleryIcons(false);
                    break;
            }
            dialog.dismiss();
        });

        customDialog.setPositionChange(dialog, anchorView);
    }

    /**
     * Purchased icon packs are listed first and the free pack last, in a five-column grid.
     */
    private void showGalleryIcons(boolean preview) {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_gallery, true);

        List<Section> sectionList = iconFactory.getSectionsFromPurchasedPacks();
        sectionList.add(new Section(getString(R.string.pack_free), iconFactory.getListCategoryModel()));

        RecyclerView recyclerView = customDialog.setRecyclerViewDialog(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 5);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Create an instance of the sectioned RecyclerView adapter
        final AdapterGallerySectioned adapter = new AdapterGallerySectioned(this, sectionList, recyclerView);
        recyclerView.setAdapter(adapter);

        final ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
        itemClick.setOnItemClickListener((parent, position, v) -> {

            // Get item selected
            final ModelIcon icon = adapter.getItem(position);
            iconName = icon.getName();
            iconResource = icon.getResource();

            // In preview mode the choice only updates the edit dialog and is saved later by
            // saveCategory. Otherwise it is written straight to the row behind pointer.
            if (preview) {
                imageCategory.setImageResource(iconResource);
            } else {
                database.update("table_categories", "icon", iconName, "_id='" + pointer + "'");
                updateAdapter();
            }
            dialog.dismiss();
        });
    }

    // Method to update the category name in all tables with records
    private void updateRecords(String oldName, String newName, String account) {
        // No account filter is added for "all accounts", so records with the old name are renamed
        // in every account. Otherwise, for example, account "Cash" renames only rows where
        // account='Cash'.
        String whereMovements = "";
        if (!account.equals(getString(R.string.account_all))) {
            whereMovements = " AND account='" + account + "'";
        }
        // The same rename runs on the movements, budgets, automatics and records tables, so every
        // table that stores category names keeps the new name.
        database.update("table_movements", "category", newName, "category='" + oldName + "'" + whereMovements);
        database.update("table_budgets", "category", newName, "category='" + oldName + "'" + whereMovements);
        database.update("table_automatics", "category", newName, "category='" + oldName + "'" + whereMovements);
        database.update("table_records", "category", newName, "category='" + oldName + "'" + whereMovements);
    }
}

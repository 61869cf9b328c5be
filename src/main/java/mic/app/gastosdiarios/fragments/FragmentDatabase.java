/*
 * Builds the database settings screen: the automatic-backup period, the backup destination and the
 * allowed connection type. It also offers actions to create, search, reset and inspect the
 * database. The three settings are stored in SharedPreferences as list positions ("backup_period",
 * "backup_send_to", "backup_connection"). The same positions index the dialog menus built by
 * getListMenu, so a stored value maps straight to a menu row. Any settings change clears the
 * automatic-backup date markers and re-evaluates which rows are visible. Create and search first
 * pass a location index through execute, which checks the license for every destination other than
 * the device. Execute then dispatches to local backup, activities started by intent, or Dropbox
 * helpers; onResume can finish a pending Dropbox step.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterBackupOption;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.dropbox.DropboxV2;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FillDatabase;
import mic.app.gastosdiarios.files.ResetDatabase;
import mic.app.gastosdiarios.files.SearchBackupsOnDevice;
import mic.app.gastosdiarios.google.DriveV3;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.server.ServerApi;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentDatabase extends Fragment {

    private static final String TAG = "FRAGMENT_DATABASE";
    private static final String BACKUP_NAME = "database.sqlite";

    /**
     * Selector passed to updateText and getListMenu to pick the period menu. The PERIOD_* values
     * below are its row positions, and those positions are also what gets stored in
     * "backup_period".
     */
    private static final int DATABASE_PERIOD = 0;
    private static final int PERIOD_NEVER = 0;
    private static final int PERIOD_DAILY = 1;
    private static final int PERIOD_WEEKLY = 2;
    private static final int PERIOD_MONTHLY = 3;

    /**
     * Selector for the destination menu, whose stored positions are 0 device, 1 server, 2 drive, 3
     * Dropbox.
     */
    private static final int DATABASE_SEND_TO = 1;

    /**
     * Selector for the connection menu. The CONNECTION_* values are its row positions as stored in
     * "backup_connection".
     */
    private static final int DATABASE_CONNECTION = 2;
    private static final int CONNECTION_ONLY_WIFI = 0;
    private static final int CONNECTION_WIFI_OR_CELLULAR = 1;

    /**
     * These values are what execute receives as option: 0 creates, 1 searches.
     */
    private static final int BACKUP_CREATE = 0;
    private static final int BACKUP_SEARCH = 1;

    private Context context;
    private Activity activity;
    private Theme theme;

    private Database database;
    private Functions functions;
    private CustomDialog customDialog;
    private PurchaseManager purchaseManager;
    private BackupManager backupManager;

    private LinearLayout layoutSendTo;
    private LinearLayout layoutConnection;
    private TextView spinnerBackup;
    private TextView spinnerSendTo;
    private TextView spinnerConnection;
    private Button buttonCreate;
    private Button buttonSearch;
    private Button buttonReset;
    private Button buttonDetails;

    private SharedPreferences preferences;

    /**
     * Lets onResume tell the first resume, which only sets up analytics, from later returns that
     * may continue a pending Dropbox step.
     */
    private boolean isFirstOpen = true;
    /**
     * Tap counter for the version label in the details dialog. It is never reset, so once it
     * reaches 3 every later tap reaches the test-mode checks at once.
     */
    private int counter = 1;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be an Activity. That reference is then used to start
        // activities with transitions and for Google sign-in lookups.
        this.activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters below: preferences must be loaded before updateText and updateScreen read
        // them, and the two layouts must be found before updateScreen sets their visibility.
        View root = inflater.inflate(R.layout.fragment_database, container, false);

        theme = new Theme(context, root);

        database = new Database(context);
        functions = new Functions(context);
        backupManager = new BackupManager(context);
        // Runs each time the view is created, so returning to this screen may trigger the
        // automatic backup again.
        backupManager.createAutomaticBackup();
        customDialog = new CustomDialog(context);
        purchaseManager = new PurchaseManager(context);
        preferences = functions.getSharedPreferences();

        layoutSendTo = root.findViewById(R.id.layoutSendTo);
        layoutConnection = root.findViewById(R.id.layoutConnection);

        theme.setScrollMain(R.id.scrollMain);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);

        spinnerBackup = theme.setSpinner(R.id.spinnerBackup);
        spinnerSendTo = theme.setSpinner(R.id.spinnerSendTo);
        spinnerConnection = theme.setSpinner(R.id.spinnerConnection);
        // Each label shows the stored choice. For example, with no saved period the default 1
        // shows the "daily" string.
        spinnerBackup.setText(updateText(DATABASE_PERIOD));
        spinnerSendTo.setText(updateText(DATABASE_SEND_TO));
        spinnerConnection.setText(updateText(DATABASE_CONNECTION));
        // Applies the initial visibility of the destination and connection rows from the stored
        // values.
        updateScreen();
        spinnerBackup.setOnClickListener(v -> showDialogMenuBackups());
        spinnerSendTo.setOnClickListener(v -> showDialogMenuSend());
        spinnerConnection.setOnClickListener(v -> showDialogConnection());

        buttonCreate = theme.setButton(R.id.buttonCreate);
        buttonSearch = theme.setButton(R.id.buttonSearch);
        buttonReset = theme.setButton(R.id.buttonReset);
        buttonDetails = theme.setButton(R.id.buttonDetails);
        // Shows whatever date string the backup manager reports for the most recent backup.
        theme.setTextView(R.id.textLastBackup).setText(backupManager.getBackupDate());
        buttonCreate.setOnClickListener(v -> showDialogBackup(BACKUP_CREATE));
        buttonSearch.setOnClickListener(v -> showDialogBackup(BACKUP_SEARCH));
        buttonReset.setOnClickListener(v -> showDialogReset());
        buttonDetails.setOnClickListener(v -> showDialogDetails());
        return root;
    }

    private void showDialogMenuBackups() {
        List<ModelImageText> menu = getListMenu(DATABASE_PERIOD);
        // The stored period is used directly as a list index, so it must stay within 0..3 (the
        // four rows of the period menu). The default 1 checks "daily".
        menu.get(preferences.getInt("backup_period", 1)).setChecked(true);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), menu, true));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelImageText newModel = menu.get(position);
            spinnerBackup.setText(newModel.getString());
            // Stores the tapped row position as the period. It is then compared with PERIOD_NEVER
            // in updateScreen and with the PERIOD_* cases in updateText.
            preferences.edit().putInt("backup_period", position).apply();
            // Clearing the markers makes the automatic backup re-evaluate its schedule under the
            // new period instead of reusing the old one.
            resetBackupDate();
            updateScreen();
            dialog.dismiss();
        });
    }

    private void showDialogMenuSend() {
        List<ModelImageText> menu = getListMenu(DATABASE_SEND_TO);
        // Only the device row is free. Any other destination needs a license before applyChanges
        // runs its sign-in and Dropbox checks.
        menu.get(preferences.getInt("backup_send_to", 0)).setChecked(true);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), menu, false));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelImageText newModel = menu.get(position);

            if(position == 0) {
                applyChanges(newModel.getString(), position);
            }else if(purchaseManager.isLicensed()){
                applyChanges(newModel.getString(), position);
            }else{
                customDialog.showDialogLicenseRequired();
            }

            // The menu closes in all three cases, including when the license dialog is shown and
            // nothing was saved.
            dialog.dismiss();
        });
    }

    private void showDialogConnection() {
        List<ModelImageText> menu = getListMenu(DATABASE_CONNECTION);
        // The stored connection must be 0 or 1, the two rows of the connection menu.
        menu.get(preferences.getInt("backup_connection", 0)).setChecked(true);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), menu, true));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelImageText newModel = menu.get(position);
            spinnerConnection.setText(newModel.getString());
            preferences.edit().putInt("backup_connection", position).apply();
            // Unlike the other two menus, no updateScreen call follows, because connection choice
            // does not affect row visibility.
            resetBackupDate();
            dialog.dismiss();
        });
    }

    /**
     * With period NEVER both dependent rows are hidden. Otherwise the destination row shows, and
     * the connection row shows only for a remote destination. For example, period 2 with sendTo 3
     * shows both rows, while period 2 with sendTo 0 hides the connection row.
     */
    private void updateScreen() {
        int period = preferences.getInt("backup_period", 1);
        int sendTo = preferences.getInt("backup_send_to", 0);
        if(period == PERIOD_NEVER){
            // INVISIBLE, not GONE, keeps the rows' space in the layout, so the screen does not
            // shift when they toggle.
            layoutSendTo.setVisibility(View.INVISIBLE);
            layoutConnection.setVisibility(View.INVISIBLE);
        }else{
            layoutSendTo.setVisibility(View.VISIBLE);
            if(sendTo == 0){
                layoutConnection.setVisibility(View.INVISIBLE);
            }else{
                layoutConnection.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each block switches on one stored preference and returns its label. Defaults match the menu
     * readers: period 1, send-to 0, connection 0. A stored value outside the listed cases leaves
     * the empty string.
     */
    private String updateText(int option) {
        String text = "";

        if (option == DATABASE_PERIOD) {
            switch (preferences.getInt("backup_period", 1)){
                case PERIOD_NEVER:
                    text = context.getString(R.string.never);
                    break;
                case PERIOD_DAILY:
                    text = context.getString(R.string.daily);
                    break;
                case PERIOD_WEEKLY:
                    text = context.getString(R.string.weekly);
                    break;
                case PERIOD_MONTHLY:
                    text = context.getString(R.string.monthly);
                    break;
            }
        }

        if(option == DATABASE_SEND_TO){
            switch (preferences.getInt("backup_send_to", 0)) {
                case 0:
                    text = context.getString(R.string.device);
                    break;
                case 1:
                    text = context.getString(R.string.server);
                    break;
                case 2:
                    text = context.getString(R.string.drive);
                    break;
                case 3:
                    text = context.getString(R.string.dropbox);
                    break;
            }
        }

        if (option == DATABASE_CONNECTION) {
            switch (preferences.getInt("backup_connection", 0)){
                case CONNECTION_ONLY_WIFI:
                    text = context.getString(R.string.database_backup_connection_01);
                    break;
                case CONNECTION_WIFI_OR_CELLULAR:
                    text = context.getString(R.string.database_backup_connection_02);
                    break;
            }
        }

        return text;
    }

    /**
     * Row order here defines the meaning of stored positions, so reordering or inserting rows
     * would change what saved preferences point to.
     */
    private List<ModelImageText> getListMenu(int option) {
        List<ModelImageText> list = new ArrayList<>();

        switch (option) {
            case DATABASE_PERIOD:
                list.add(new ModelImageText(R.drawable.option_remove_icon, R.string.never));
                list.add(new ModelImageText(R.drawable.simple_date, R.string.daily));
                list.add(new ModelImageText(R.drawable.simple_date, R.string.weekly));
                list.add(new ModelImageText(R.drawable.simple_date, R.string.monthly));
                break;
            case DATABASE_SEND_TO:
                list.add(new ModelImageText(R.drawable.cellphone_medium, R.string.device));
                list.add(new ModelImageText(R.drawable.server_medium, R.string.server));
                list.add(new ModelImageText(R.drawable.drive_medium, R.string.drive));
                list.add(new ModelImageText(R.drawable.dropbox_medium, R.string.dropbox));
                break;
            case DATABASE_CONNECTION:
                list.add(new ModelImageText(R.drawable.backups_wifi, R.string.database_backup_connection_01));
                list.add(new ModelImageText(R.drawable.backups_mobile_data, R.string.database_backup_connection_02));
                break;
        }

        return list;
    }

//    Menu Backup/Search

    private void showDialogBackup(int option) {
        // One dialog serves both create and search. The list shown and the title both depend on
        // option.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_backup, true);

        ListView listView = dialog.findViewById(R.id.listBackups);
        TextView textTitle = dialog.findViewById(R.id.titleDialog);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        List<ModelImageText> list = getListOptions(option);
        textTitle.setText((option == BACKUP_CREATE) ? R.string.database_backup : R.string.database_search);
        listView.setAdapter(new AdapterBackupOption(context, list));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog is dismissed before execute so that any started activity or dialog
            // appears over the settings screen.
            dialog.dismiss();
            execute(option, position);
        });
        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Row order must match the location cases in execute: 0 device, 1 server, 2 drive, 3 Dropbox,
     * and for create only, 4 e-mail.
     */
    private List<ModelImageText> getListOptions(int option) {
        List<ModelImageText> list = new ArrayList<>();
        list.add(add(R.string.device, R.drawable.cellphone_medium, false));
        list.add(add(R.string.server, R.drawable.server_medium, true));
        list.add(add(R.string.drive, R.drawable.drive_medium, true));
        list.add(add(R.string.dropbox, R.drawable.dropbox_medium, true));
        if (option == BACKUP_CREATE)
            list.add(add(R.string.email, R.drawable.email_medium, true));
        return list;
    }

    /**
     * For unlicensed users, rows flagged offers_license get the license label appended. For
     * example, "Server" becomes "Server (" + license text + ")", while the device row stays plain.
     */
    private ModelImageText add(int title, int icon, boolean offers_license) {
        String text = context.getString(title);
        String license = " (" + context.getString(R.string.dialog_license) + ")";
        return purchaseManager.isLicensed() ? new ModelImageText(text, icon) :
                new ModelImageText(text + (offers_license ? license : ""), icon);
    }

    private void execute(int option, int location) {
        // Remote actions disable all four buttons for 3000 ms to block repeated taps while an
        // activity or upload starts. This happens even when the license check below then stops the
        // action.
        if (location != 0) {
            setEnableButtons(false);
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                    setEnableButtons(true), 3000);
        }

        // Device location 0 is the only one allowed without a license. Every other location shows
        // the license dialog and returns before dispatch.
        if (location != 0 && !purchaseManager.isLicensed()) {
            customDialog.showDialogLicenseRequired();
            return;
        }

        if (option == BACKUP_CREATE) {
            switch (location) {
                case 0:
                    saveBackupOnDevice();
                    break;
                case 1:
                    // Server and drive receive an action code: 0 here for saving, 2 in the search
                    // branch for listing.
                    server(0);
                    break;
                case 2:
                    drive(0);
                    break;
                case 3:
                    uploadToDropbox();
                    break;
                case 4:
                    // Location 4 exists only in the create list, so the search switch has no case
                    // for it.
                    sendMailByServer();
                    break;
            }
        }

        if (option == BACKUP_SEARCH) {
            switch (location) {
                case 0:
                    new SearchBackupsOnDevice(context).executeOnBackground();
                    break;
                case 1:
                    server(2);
                    break;
                case 2:
                    drive(2);
                    break;
                case 3:
                    getBackupListFromDropbox();
                    break;
            }
        }
    }

    private void saveBackupOnDevice() {
        // The helper returns a string array. Index 0 holds the status, compared with "success",
        // and index 2 holds the text shown in either dialog.
        String response[] = backupManager.createBackupOnDevice(BACKUP_NAME);
        if (response[0].equals("success")) {
            customDialog.createDialog(R.string.message_information_04, response[2], R.layout.dialog_information);
        } else {
            customDialog.createDialog(R.string.message_attention_21, response[2], R.layout.dialog_attention);
        }
    }

    /**
     * Hands the work to the ServerApi activity. The action code in the extra tells it what to do.
     */
    private void server(int server_action) {
        Intent intent = new Intent(activity, ServerApi.class);
        intent.putExtra("server_action", server_action);
        context.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void drive(int drive_action) {
        Intent intent = new Intent(activity, DriveV3.class);
        intent.putExtra("drive_action", drive_action);

        // Only the save action needs the database file. Its absolute path and the upload name go
        // with the intent, while listing sends the action code alone.
        if(drive_action == 0) {
            File backupFile = backupManager.getFileDatabase();
            intent.putExtra("file_drive", BACKUP_NAME);
            intent.putExtra("file_path", backupFile.getAbsolutePath());
            Log.i(TAG, "Save backup on Google Drive...");
        }else{
            Log.i(TAG, "Get file list from Google Drive...");
        }

        context.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void uploadToDropbox() {
        Log.i(TAG, "Save backup on Dropbox...");
        DropboxV2 dropbox = new DropboxV2(context);
        // Uploads the live database file returned by the backup manager, not a temporary copy.
        dropbox.startUploadBackup(backupManager.getFileDatabase(), false);
    }

    private void sendMailByServer() {
        Log.i(TAG, "sendMailByServer()");
        // E-mail goes through ServerApi with action 5 and the path of a temporary backup copy. A
        // null file means the copy failed, and the attention dialog is shown instead.
        File backupFile = backupManager.createBackupTemp(BACKUP_NAME);
        if (backupFile != null) {
            Intent intent = new Intent(context, ServerApi.class);
            intent.putExtra("server_action", 5);
            intent.putExtra("server_file_path", backupFile.getAbsolutePath());
            context.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            customDialog.createDialog(R.string.message_attention_21, BACKUP_NAME, R.layout.dialog_attention);
        }
    }

    private void getBackupListFromDropbox() {
        Log.i(TAG, "Get file list from Dropbox...");
        DropboxV2 dropbox = new DropboxV2(context);
        // The list request is handed to the Dropbox helper. Any result handling happens there, not
        // in this fragment.
        dropbox.requestBackupList();
    }

    private void showDialogReset() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_reset, true);
        customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        // Reset runs in the background only after the user confirms. Cancel just closes the
        // dialog.
        buttonOk.setOnClickListener(view -> {
            new ResetDatabase(context).executeOnBackground();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void showDialogDetails() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_database_details, true);

        // The table card takes the theme's background resource so it matches the rest of the
        // screen.
        LinearLayout card = dialog.findViewById(R.id.layoutTable);
        card.setBackgroundResource(theme.getBackgroundResource());

        customDialog.setHeaderDialog(R.id.database_header_1);
        customDialog.setHeaderDialog(R.id.database_header_2);
        customDialog.setHeaderDialog(R.id.database_header_3);
        customDialog.setCellDialog(R.id.database_name_1);
        customDialog.setCellDialog(R.id.database_name_2);
        customDialog.setCellDialog(R.id.database_name_3);
        customDialog.setCellDialog(R.id.database_name_4);
        customDialog.setCellDialog(R.id.database_name_5);
        customDialog.setCellDialog(R.id.database_name_6);
        TextView database_row_1 = customDialog.setCellDialog(R.id.database_row_1);
        TextView database_row_2 = customDialog.setCellDialog(R.id.database_row_2);
        TextView database_row_3 = customDialog.setCellDialog(R.id.database_row_3);
        TextView database_row_4 = customDialog.setCellDialog(R.id.database_row_4);
        TextView database_row_5 = customDialog.setCellDialog(R.id.database_row_5);
        TextView database_row_6 = customDialog.setCellDialog(R.id.database_row_6);
        TextView database_col_1 = customDialog.setCellDialog(R.id.database_col_1);
        TextView database_col_2 = customDialog.setCellDialog(R.id.database_col_2);
        TextView database_col_3 = customDialog.setCellDialog(R.id.database_col_3);
        TextView database_col_4 = customDialog.setCellDialog(R.id.database_col_4);
        TextView database_col_5 = customDialog.setCellDialog(R.id.database_col_5);
        TextView database_col_6 = customDialog.setCellDialog(R.id.database_col_6);
        // Each of the six rows pairs one table with two counts fetched through getCount: "rows"
        // for the row labels and "cols" for the column labels.
        database_row_1.setText(getCount("table_movements", "rows"));
        database_row_2.setText(getCount("table_categories", "rows"));
        database_row_3.setText(getCount("table_automatics", "rows"));
        database_row_4.setText(getCount("table_cardviews", "rows"));
        database_row_5.setText(getCount("table_accounts", "rows"));
        database_row_6.setText(getCount("table_budgets", "rows"));
        database_col_1.setText(getCount("table_movements", "cols"));
        database_col_2.setText(getCount("table_categories", "cols"));
        database_col_3.setText(getCount("table_automatics", "cols"));
        database_col_4.setText(getCount("table_cardviews", "cols"));
        database_col_5.setText(getCount("table_accounts", "cols"));
        database_col_6.setText(getCount("table_budgets", "cols"));

        TextView textVersion = customDialog.setTextDialog(R.id.textVersion);
        textVersion.setText(context.getString(R.string.database_version) + " " + database.getVersion());
        // Tapping the version label feeds the hidden test-mode counter in showDialogTest.
        textVersion.setOnClickListener(view -> showDialogTest(dialog));

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOk.setOnClickListener(view -> dialog.dismiss());
    }

    @SuppressLint("SetTextI18n")
    private void showDialogTest(Dialog dialog) {
        // counter starts at 1, so the first two taps only raise it to 2 and then 3. The third tap
        // passes this check and continues.
        if(counter < 3){
            counter++;
            return;
        }

        // Test data is offered only while the movements table is empty. Otherwise an attention
        // message is shown and the details dialog stays open.
        Database database = new Database(context);
        if(!database.isTableEmpty("table_movements")){
            customDialog.createDialog(R.string.message_attention_20, "", R.layout.dialog_attention);
            return;
        }

        // The details dialog is closed before the confirmation opens, so its counts will be
        // fetched afresh the next time it is shown.
        dialog.dismiss();

        Dialog dialogTest = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textBody.setText("Activate test mode?");
        buttonOk.setOnClickListener(view -> {
            dialogTest.dismiss();
            // Filling runs in the background after the confirmation dialog is dismissed.
            new FillDatabase(context).executeOnBackground();
        });
        buttonCancel.setOnClickListener(view -> dialogTest.dismiss());
    }

    /**
     * Converts the numeric count from Database.getCount into text for a table cell.
     */
    private String getCount(String table, String column) {
        return String.valueOf(database.getCount(table, column));
    }

    /**
     * Used by execute to turn all four action buttons off and back on together.
     */
    private void setEnableButtons(boolean enable) {
        buttonCreate.setEnabled(enable);
        buttonSearch.setEnabled(enable);
        buttonReset.setEnabled(enable);
        buttonDetails.setEnabled(enable);
    }

    /**
     * Before storing a remote destination, checks that it is reachable. Server and Drive both need
     * a Google account that was signed in before, and Dropbox needs a nonzero "dropbox"
     * preference. A failed check shows the manual-backup dialog and leaves the stored destination
     * unchanged.
     */
    private void applyChanges(int text, int position) {
        boolean isValidParams = true;

        if (position == 1 && GoogleSignIn.getLastSignedInAccount(activity) == null) {
            showDialogError("server");
            isValidParams = false;
        }

        if (position == 2 && GoogleSignIn.getLastSignedInAccount(activity) == null) {
            showDialogError("drive");
            isValidParams = false;
        }

        if (position == 3 && preferences.getInt("dropbox", 0) == 0) {
            showDialogError("dropbox");
            isValidParams = false;
        }

        // Saving happens only when every check passed. The label, stored position, backup markers
        // and row visibility are then all updated together.
        if (isValidParams) {
            spinnerSendTo.setText(text);
            preferences.edit().putInt("backup_send_to", position).apply();
            resetBackupDate();
            updateScreen();
        }
    }

    /**
     * Runs after every change to period, destination or connection. The daily marker is a string
     * and the weekly and monthly ones ints, so each is cleared with its own type.
     */
    private void resetBackupDate() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("automatic_backup_daily", "");
        editor.putInt("automatic_backup_weekly", 0);
        editor.putInt("automatic_backup_monthly", 0);
        editor.apply();
    }

    private void showDialogError(String option) {
        // Starts from the generic attention title and icon. Each recognised option then replaces
        // both with that destination's own.
        int title = R.string.dialog_attention;
        int icon = R.drawable.icon_attention;

        if (option.equals("server")) {
            title = R.string.server;
            icon = R.drawable.server;
        }

        if (option.equals("drive")) {
            title = R.string.drive;
            icon = R.drawable.drive;
        }

        if (option.equals("dropbox")) {
            title = R.string.dropbox;
            icon = R.drawable.dropbox;
        }

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, false);
        TextView titleDialog = customDialog.setTitleDialog(R.id.titleDialog);
        TextView firstLine = customDialog.setTextDialog(R.id.textLine1);
        TextView secondLine = customDialog.setTextDialog(R.id.textLine2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        titleDialog.setText(title);
        // The icon is placed as the bottom compound drawable of the title text.
        titleDialog.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, icon);
        // The body text is the same two lines for every destination. Only the title and icon
        // differ.
        firstLine.setText(R.string.manual_backup_required_01);
        secondLine.setText(R.string.manual_backup_required_02);
        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFirstOpen) {
            new SetAnalytics(context);
            isFirstOpen = false;
        }else{
            // The flag is cleared before acting so that the pending Dropbox step runs only once,
            // even if the screen resumes again. An action value of 4 resumes listing, and any
            // other value resumes the upload.
            if(preferences.getBoolean("dropbox_continue", false)){
                preferences.edit().putBoolean("dropbox_continue", false).apply();
                if(preferences.getInt("dropbox_action", 0) == 4) {
                    getBackupListFromDropbox();
                }else{
                    uploadToDropbox();
                }
            }
        }
    }

}

/*
 * Runs one Dropbox operation against the app's folder: uploading a document, uploading a manual or
 * automatic backup, downloading a backup, or listing backups. Each public option sets action, file
 * and fileName, then start() does one of two things. If a token is stored, it runs the work on a
 * background thread behind a progress dialog. If not, it saves the pending request in preferences
 * and opens ActivityDropboxLogin. The background task leaves its outcome in message, listFiles and
 * downloaded, then posts back to the main thread. There it updates the dialog and chains into the
 * backup picker or the restore prompt. Because an instance holds one operation's state, a picked
 * backup is downloaded through a new instance.
 */
package mic.app.gastosdiarios.dropbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.dialogs.DialogBackups;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;

public class DropboxV2 {

    private static final String TAG = "DROPBOX_V2";

    private static final String ACCESS_TOKEN = "ACCESS_KEY";

    /**
     * startActivityLogin also stores these codes under "dropbox_action", so their values must stay
     * stable.
     */
    private static final int UPLOAD_DOCUMENT = 1;
    private static final int UPLOAD_BACKUP = 2;
    private static final int DOWNLOAD_BACKUP = 3;
    private static final int GET_BACKUPS_LIST = 4;
    private static final int UPLOAD_AUTOMATIC_BACKUP = 5;

    private final Context context;
    private final BackupManager backupManager;
    private final SharedPreferences preferences;
    private final Functions functions;

    /**
     * Has the form "/<app_folder>/", so a remote path is just this prefix plus a file name.
     */
    private final String folderDropbox;

    /**
     * setListFiles appends to this list without clearing it, so each fill adds to whatever entries
     * are already present.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList<>();

    private DbxClientV2 client;
    private TextView textMessage, textFileName;
    private ProgressBar progressAction;
    private Button buttonClose;
    private Dialog dlgProgress;

    private int action;
    private String fileName, message;
    /**
     * For uploads this is the local source; for a download it is the local target, and the restore
     * step later copies it over the database.
     */
    private File file;
    /**
     * Set only after a download has finished writing, and used to decide whether the restore
     * prompt is offered.
     */
    private boolean downloaded;

    /////////////////////////////////////////////////////////////////////////////////

    public DropboxV2(Context context) {

        this.context = context;

        functions = new Functions(context);
        preferences = functions.getSharedPreferences();

        folderDropbox = "/" + context.getString(R.string.app_folder) + "/";
        backupManager = new BackupManager(context);

        // This default stays in place when a run sets nothing else, for example when there is no
        // client or getMetadata returns null. In that case the dialog shows the retry error.
        message = context.getString(R.string.message_error_try_again);
    }


    /////////////////////////////////// METHODS

    private void cleanBackupFolder() {
        logMessage("cleanBackupFolder()");
        sortListFiles();
        for (int i = 0; i < listFiles.size(); i++) {
            ModelFileBackup file = listFiles.get(i);
            // The list is sorted newest first, so indexes 0 to 7 are always kept. With 10 entries,
            // only "automatic" files at indexes 8 and 9 are deleted, and leave the list shown.
            // Other types are never removed, whatever their position.
            if (i > 7 && file.getFileFormat().equals(context.getString(R.string.automatic))) {
                deleteFile(file.getFileName());
                // Stepping i back keeps the loop on the same index after the removal, so the
                // element that shifts down into it is not skipped.
                listFiles.remove(i--);
            }
        }
    }

    /**
     * Marks the account as unlinked and drops the token, so the next start() goes through the
     * login screen again.
     */
    private void clearKeyToken() {
        SharedPreferences preferences = functions.getSharedPreferences();
        preferences.edit().putInt("dropbox", 0).apply();
        preferences.edit().remove(ACCESS_TOKEN).apply();
    }

    /**
     * Needs dlgProgress to have been created by showDialogConnection. It also finishes the login
     * screen if that screen is still alive.
     */
    private void close() {
        dlgProgress.dismiss();
        Activity activityLogin = ActivityDropboxLogin.getInstance();
        if (activityLogin != null) {
            activityLogin.finish();
        }
    }

    private void deleteFile(String fileName) {
        logMessage("deleteFile(): " + fileName);
        try {
            String file = folderDropbox + fileName;
            // The delete uses the lower-cased path taken from the metadata. Any failure is
            // recorded and logged but not rethrown, so the cleanup loop moves on to the next file.
            Metadata metadata = client.files().getMetadata(file);
            client.files().deleteV2(metadata.getPathLower());
            logMessage("The file: " + fileName + " was successfully deleted!");
        } catch (DbxException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logMessage("Error: " + e.getMessage());
        }
    }

    private void downloadBackup() throws IOException, DbxException {
        logMessage("downloadBackup(): " + this.fileName);
        String filePath = folderDropbox + this.fileName;
        Metadata metadata = client.files().getMetadata(filePath);
        // The message changes to success, and the restore is offered, only after the stream has
        // been written and closed without an exception.
        if (metadata != null) {
            try (FileOutputStream stream = new FileOutputStream(this.file)) {
                // The FileOutputStream truncates this.file first, so an earlier local copy is
                // fully replaced by the downloaded content.
                client.files().download(metadata.getPathLower()).download(stream);
            }
            this.message = context.getString(R.string.message_file_downloaded) + "\n\n" + this.fileName;
            this.downloaded = true;
        }
    }

    private boolean existAppFolder() throws DbxException {
        Log.i(TAG, "existAppFolder()");
        boolean founded = false;
        // Only the entries returned by this single root listing are checked, and the name match is
        // exact and case-sensitive.
        ListFolderResult folderResult = client.files().listFolder("");
        for (Metadata metadata : folderResult.getEntries()) {
            if (metadata.getName().equals(context.getString(R.string.app_folder))) {
                founded = true;
                break;
            }
        }
        if (founded) {
            logMessage("App folder was found!");
        } else {
            Log.i(TAG, "folder: <" + context.getString(R.string.app_folder) + "> NOT FOUND!");
        }
        return founded;
    }

    private void getBackups() throws DbxException {
        logMessage("getBackups()");
        if (existAppFolder()) {
            ListFolderResult result = client.files().listFolder(folderDropbox);
            // When files exist, message keeps its previous value; only an empty list or a missing
            // folder sets message_dropbox_05.
            setListFiles(result);
            if (listFiles.isEmpty()) {
                this.message = context.getString(R.string.message_dropbox_05);
            }
        } else {
            this.message = context.getString(R.string.message_dropbox_05);
        }
    }

    private DbxClientV2 getClient() {
        String token = preferences.getString(ACCESS_TOKEN, null);
        DbxRequestConfig config = new DbxRequestConfig("dropbox");
        // Returns null when no token is stored, and executeOnBackground then skips all remote
        // work. The third argument comes from the "gastos.dropbox.dir" system property, with a
        // "dropbox" path under the app's files directory as the fallback.
        return token != null ? new DbxClientV2(config, token, System.getProperty("gastos.dropbox.dir", new File(context.getFilesDir(), "dropbox").getPath())) : null;
    }

    private String getEmail() {
        String email = "";
        try {
            // This is a network call made on the main thread from showDialogConnection and
            // showDialogBackups, which the relaxed StrictMode policy set in start() allows. On
            // failure the method returns "".
            FullAccount account = client.users().getCurrentAccount();
            email = account.getEmail();
        } catch (DbxException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logMessage(e.getMessage());
        }
        return email;
    }

    private String getExtension(String fileName) {
        // Takes the text after the last dot, so "backup.db" gives "db". A name with no dot makes
        // lastIndexOf return -1 and gives back the whole name.
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    private String getFileDate(String fileName) {
        String date = "";
        // 9 leading characters plus a 10-character date plus ".db" (3) or ".sqlite" (7) make
        // exactly 22 or 26 characters, and substring(9, 19) takes the date. Any other name gets
        // "", which ends up last after sortListFiles.
        if (fileName.length() == 22 && getExtension(fileName).equals("db")) {
            date = fileName.substring(9, 19);
        }
        if (fileName.length() == 26 && getExtension(fileName).equals("sqlite")) {
            date = fileName.substring(9, 19);
        }
        return date;
    }

    private String getFileType(String fileName) {
        if (fileName != null) {
            // This is the fixed name startUploadBackup gives to manual backups.
            if (fileName.equals("database.sqlite")) {
                return context.getString(R.string.user) + " sqlite";
            }
            // A 26-character sqlite name is labelled automatic, which is the label
            // cleanBackupFolder matches when pruning. Any other name is returned unchanged as its
            // own type.
            if (fileName.length() == 26 && getExtension(fileName).equals("sqlite")) {
                fileName = context.getString(R.string.automatic);
            }
        }
        return fileName;
    }

    private int getMessageConnection() {
        if (action == UPLOAD_DOCUMENT || action == UPLOAD_BACKUP || action == UPLOAD_AUTOMATIC_BACKUP) {
            return R.string.message_dropbox_01;
        } else if (action == DOWNLOAD_BACKUP) {
            return R.string.message_dropbox_02;
        } else {
            // GET_BACKUPS_LIST, and any other code, falls through to this generic progress text.
            return R.string.message_progress_07;
        }
    }

    private boolean isLogged() {
        String token = preferences.getString(ACCESS_TOKEN, null);
        return token != null;
    }

    private void logMessage(String message) {
        Log.i(TAG, message);
    }

    private void restore(File fileBackup) {
        logMessage("restore(): " + this.fileName);
        BackupManager backupManager = new BackupManager(context);
        // The downloaded file is copied over the app's "database" file, and the result is shown in
        // the progress dialog, which is still open.
        File original = new File(context.getDatabasePath("database").toString());
        boolean success = backupManager.copyFile(fileBackup, original);
        if (success) {
            textMessage.setText(R.string.message_information_02);
            textFileName.setText(this.fileName);
            textFileName.setVisibility(View.VISIBLE);
        } else {
            textMessage.setText(R.string.message_attention_04);
        }
    }

    private void setListFiles(ListFolderResult result) {
        for (Metadata metadata : result.getEntries()) {
            String fileName = metadata.getName();
            // Only names ending in db, sqlite or string are kept, and the folder is trimmed after
            // every fill.
            if (getExtension(fileName).equals("db") ||
                    getExtension(fileName).equals("sqlite") ||
                    getExtension(fileName).equals("string")) {
                listFiles.add(new ModelFileBackup(fileName, getFileDate(fileName), getFileType(fileName), 0));
            }
        }
        cleanBackupFolder();
    }

    private void showDialogBackups() {
        logMessage("showDialogBackups()");
        // When a file is picked, a new DropboxV2 downloads it into the container file
        // BackupManager gives for that name. A null pick means the user backed out, so this dialog
        // and the login screen are closed.
        DialogBackups dialog = DialogBackups.newInstance(context, getEmail(), listFiles, file -> {
            if (file != null) {
                BackupManager manager = new BackupManager(context);
                File fileDownload = manager.getFileContainer(file.getFileName());
                DropboxV2 dropbox = new DropboxV2(context);
                dropbox.startDownloadBackup(fileDownload);
            } else {
                close();
            }
        });
        dialog.setType(R.string.dropbox, 3);
        // The cast needs context to be a FragmentActivity.
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "");
    }

    private void showDialogConfirmRestore() {
        logMessage("showDialogConfirmRestore()");

        CustomDialog dialogConfirm = new CustomDialog(context);
        Dialog dialog = dialogConfirm.buildDialog(R.layout.dialog_confirm, true);

        TextView textQuestion = dialogConfirm.setTextDialog(R.id.textBody);
        textQuestion.setText(R.string.message_question_04);

        Button buttonOk = dialogConfirm.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = dialogConfirm.setButtonDialog(R.id.buttonCancel);

        buttonOk.setOnClickListener((View view) -> {
            dialog.dismiss();
            // restore uses this.file, which is the download target set in startDownloadBackup.
            restore(file);
        });

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void showDialogConnection() {
        logMessage("showDialogConnection()");

        // Must run on the main thread before the background task posts its result, because that
        // callback uses the views and dialog assigned here.
        dlgProgress = new Dialog(context);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        dlgProgress.setCancelable(true);
        dlgProgress.show();

        ImageView logo = dlgProgress.findViewById(R.id.imageLogo);
        TextView textTitle = dlgProgress.findViewById(R.id.textTitle);
        logo.setImageResource(R.drawable.dropbox);
        textTitle.setText(R.string.dropbox);

        TextView textAccount = dlgProgress.findViewById(R.id.textEmail);
        progressAction = dlgProgress.findViewById(R.id.progressAction);
        textMessage = dlgProgress.findViewById(R.id.textMessage);

        textFileName = dlgProgress.findViewById(R.id.textFileName);
        buttonClose = dlgProgress.findViewById(R.id.buttonClose);

        textAccount.setText(getEmail());
        textMessage.setText(getMessageConnection());
        // The close button stays hidden until the posted result makes it visible, except for
        // automatic backups, which dismiss the dialog instead.
        buttonClose.setVisibility(View.GONE);

        buttonClose.setOnClickListener(view -> close());
    }

    private void sortListFiles() {
        // The list is sorted by the date text in ascending order and then reversed, giving newest
        // first when the dates compare in time order. Undated entries ("") come last.
        Collections.sort(listFiles, (item1, item2) -> item1.getFileDate().compareToIgnoreCase(item2.getFileDate()));
        Collections.reverse(listFiles);
    }

    private void start() {
        // Permitting everything on this thread lets getEmail's network calls run on the main
        // thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (isLogged()) {
            executeOnBackground();
            logMessage("Dropbox: app is linked.");
        } else {
            // With no token, the pending action and file names are saved in preferences and the
            // login screen is opened; nothing is uploaded or downloaded here.
            startActivityLogin(context, action, file, fileName);
            logMessage("Dropbox: app isn't linked, open the ActivityLogin.");
        }
    }

    private void startActivityLogin(Context context, int action, File file, String fileName) {
        logMessage("startActivityLogin()");

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("dropbox_action", action);
        editor.putString("file_name", fileName);
        editor.putBoolean("dropbox_show_message", false);
        if (file != null) {
            // Only the file's name is stored, not its path.
            editor.putString("file_output", file.getName());
        }
        editor.apply();

        // context must be an Activity for this cast to succeed.
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityDropboxLogin.class);
        activity.startActivity(intent);
    }

    private void executeOnBackground() {
        client = getClient();
        showDialogConnection();

        // The executor has a single thread, and shutdown() after execute lets that thread end once
        // the one task finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (client != null) {
                try {
                    // An action code not listed here does no remote work and leaves message at its
                    // default.
                    switch (action) {
                        case UPLOAD_DOCUMENT -> uploadDocument();
                        case UPLOAD_BACKUP -> uploadBackup();
                        case UPLOAD_AUTOMATIC_BACKUP -> {
                            logMessage("automatic backup");
                            uploadBackup();
                        }
                        case DOWNLOAD_BACKUP -> downloadBackup();
                        case GET_BACKUPS_LIST -> getBackups();
                    }
                } catch (DbxException | IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    message = context.getString(R.string.message_error_try_again) + "\n\n" + e.getMessage();
                    // Token errors clear the stored token so the next start() opens the login
                    // screen.
                    if (message.contains("token is malformed")) {
                        clearKeyToken();
                    }
                    if (message.contains("oauth2-access-token")) {
                        clearKeyToken();
                    }
                    // An invalid token only changes the message, pointing the user to the Dropbox
                    // entry in settings; it does not clear the token by itself.
                    if (message.contains("invalid_access_token")) {
                        message = context.getString(R.string.message_dropbox_03) + "\n\n"
                                + context.getString(R.string.title_settings) + "-" + context.getString(R.string.dropbox);
                    }
                    logMessage("Error: " + e.getMessage());
                }
            }

            // Views can only be touched on the main thread, so the result is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                textMessage.setText(message);
                progressAction.setVisibility(View.GONE);
                if (action == UPLOAD_AUTOMATIC_BACKUP) {
                    // Automatic backups close the dialog quietly and offer no button; the login
                    // screen is not finished here.
                    dlgProgress.dismiss();
                } else {
                    buttonClose.setVisibility(View.VISIBLE);
                    if (action == GET_BACKUPS_LIST && !listFiles.isEmpty()) {
                        showDialogBackups();
                    }
                    if (action == DOWNLOAD_BACKUP && downloaded) {
                        showDialogConfirmRestore();
                    }
                }
            });
        });
        executor.shutdown();
    }

    private void uploadBackup() throws IOException, DbxException {
        logMessage("uploadBackup(): " + this.fileName);
        String filePath = folderDropbox + this.fileName;
        try (FileInputStream stream = new FileInputStream(this.file)) {
            // OVERWRITE replaces any file already at this path, so re-uploading the same name
            // keeps a single remote copy.
            client.files().uploadBuilder(filePath)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(stream);
        }
        // The folder is listed again after the upload so older automatic backups beyond the newest
        // eight are pruned.
        if (existAppFolder()) {
            ListFolderResult result = client.files().listFolder(folderDropbox);
            setListFiles(result);
        }
        this.message = context.getString(R.string.message_file_uploaded) + "\n\n" + this.fileName;
        // The backup date is recorded only when the upload succeeds, because an exception skips
        // this line.
        backupManager.saveBackupDate(BackupManager.BACKUP_DROPBOX);
    }

    private void uploadDocument() throws IOException, DbxException {
        logMessage("uploadDocument(): " + this.fileName);
        String filePath = folderDropbox + this.fileName;
        try (FileInputStream stream = new FileInputStream(this.file)) {
            client.files().uploadBuilder(filePath)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(stream);
        }
        // Unlike uploadBackup, no listing, pruning or backup date follows.
        this.message = context.getString(R.string.message_file_uploaded) + "\n\n" + this.fileName;
    }


    /////////////////////////////////// OPTIONS

    public void requestBackupList() {
        action = GET_BACKUPS_LIST;
        start();
    }

    public void startDownloadBackup(File fileToDownload) {
        action = DOWNLOAD_BACKUP;
        this.file = fileToDownload;
        // The local name must equal the remote name, because downloadBackup builds the remote path
        // from fileName.
        fileName = fileToDownload.getName();
        start();
    }

    public void startUploadBackup(File fileToUpload, boolean isAutomaticBackup) {
        this.file = fileToUpload;
        action = isAutomaticBackup ? UPLOAD_AUTOMATIC_BACKUP : UPLOAD_BACKUP;
        // Manual backups always go up as "database.sqlite" and overwrite each other. Automatic
        // ones keep their local names, so they accumulate until cleanBackupFolder trims them.
        fileName = isAutomaticBackup ? fileToUpload.getName() : "database.sqlite";
        start();
    }

    public void startUploadFile(File fileToUpload) {
        action = UPLOAD_DOCUMENT;
        this.file = fileToUpload;
        fileName = fileToUpload.getName();
        start();
    }
}

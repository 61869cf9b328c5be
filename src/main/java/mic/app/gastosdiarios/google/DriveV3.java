/*
 * Activity that signs in with Google under the Drive file scope, finds or creates the app's Drive
 * folder, then runs the action named in its launching intent: upload a backup, upload an automatic
 * backup and prune old automatic ones, or list backups to download and restore. Control runs from
 * onResume to signInGoogleDrive, onActivityResult and handleSignInResult (which builds
 * driveService), then to searchAppFolder or createAppFolder, and then to executeAction. Each Drive
 * step is an asynchronous DriveService task. Its success listener starts the next step, and its
 * failure listener shows the error. The steps share folderId, listFiles and the widget fields.
 */
package mic.app.gastosdiarios.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterFileBackup;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.CustomDialog;

public class DriveV3 extends Activity {

    private static final String TAG = "DRIVE_API_REST";
    /**
     * Passed to backupManager.saveBackupDate once an automatic backup upload succeeds.
     */
    private static final int BACKUP_DRIVE = 2;

    // List operations
    public static final int UPLOAD_FILE = 0;
    /**
     * Values for the intent extra drive_action. Any other value, including the default 9 read in
     * onCreate, makes executeAction close the activity.
     */
    public static final int GET_FILE_LIST = 2;
    public static final int UPLOAD_AUTOMATIC_BACKUP = 3;
    /**
     * Request code for the sign-in intent; onActivityResult acts only on this code.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1001;

    // Widgets
    private ProgressBar progressAction;
    private TextView textEmail;
    private TextView textMessage;
    private TextView textFileName;
    private Button buttonClose;

    /**
     * Null until handleSignInResult succeeds; every Drive step after that goes through it.
     */
    private DriveService driveService;
    private Context context;
    private BackupManager backupManager;
    private CustomDialog customDialog;

    // Drive REST client
    private Drive driveClient;

    // Folder informations
    private String folderAppName;
    /**
     * Set by searchAppFolder or createAppFolder before executeAction runs; the upload and listing
     * steps query or write inside this folder.
     */
    private String folderId;

    // File informations
    private String fileName;
    /**
     * fileName is the Drive name to upload or match; fileSource is the local path that gets
     * uploaded. Both come from intent extras in onCreate.
     */
    private String fileSource;

    // Drive action
    private int driveAction;

    /**
     * Backups shown in the list dialog. setListFiles appends to it, cleanBackupFolder sorts and
     * shrinks it, and the list item click reads it by position, so it must stay in the adapter's
     * order.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList<>();
    /**
     * Starts sign-in only on the first onResume. Returning from the sign-in activity calls
     * onResume again, which would otherwise launch sign-in once more.
     */
    private boolean isFirstOpen = true;
    private String email;

    /********************************************
     ****************** ACTIONS *****************
     *******************************************/

    private void cleanBackupFolder() {
        // Deletes, both on Drive and from listFiles, every automatic backup that falls past the
        // eight newest entries of any type.
        logMessage("cleanBackupFolder()");

        // Relies on newest-first order, so indexes 0 to 7, the eight most recent entries, are
        // always kept.
        sortListFiles();

        for (int i = 0; i < listFiles.size(); i++) {
            final ModelFileBackup file = listFiles.get(i);

            // Example: with 10 entries, only indexes 8 and 9 are checked, and each is deleted only
            // if it is an automatic backup.
            if (i > 7) {
                final String type = file.getFileFormat();
                // getType sets this same localized label for 26-character .sqlite names, so only
                // those names match here.
                final String automatic = context.getString(R.string.automatic);

                Log.i(TAG, "name: " + file.getFileName() + ", format: " + file.getFileFormat());

                // Only entries typed as automatic are deleted. User backups past index 7 stay.
                // Deleted entries are removed from listFiles, so the list shown holds what is left.
                if (type.equals(automatic)) {
                    // The delete runs asynchronously and is not awaited. The entry leaves the list
                    // right away, whether or not the remote delete later succeeds.
                    delete(file.getFileName(), file.getFileId());
                    // Decrementing i re-checks this index, because the removal shifted the next
                    // entry into it; without it every other candidate would be skipped.
                    listFiles.remove(i--);
                }
            }
        }
    }

    private void createAppFolder() {
        logMessage("createAppFolder()");

        // On success the new folder's id becomes folderId. executeAction gets false because the
        // folder was just made, so a list request reports a message instead of querying an empty
        // folder.
        driveService.createFolderAsync(folderAppName).addOnSuccessListener(fileId -> {
            logMessage("Folder was created successfully!");
            folderId = fileId;
            executeAction(false);
        }).addOnFailureListener(failureListener("createAppFolder"));
    }

    private void createListFromAppFolder() {
        logMessage("createListFromAppFolder()");

        // setListFiles also prunes old automatic backups before the dialog is built, so the dialog
        // shows only what survives.
        driveService.queryFilesAsync(folderId).addOnSuccessListener(fileList -> {
            setListFiles(fileList);
            showDialogBackups();
            logMessage("Backup list has items: " + listFiles.size());
        }).addOnFailureListener(failureListener("createListFromAppFolder"));
    }

    private void delete(String fileName, String fileId) {
        // Nothing waits on this task; only the log line or the failure message shows the outcome.
        driveService.deleteFileAsync(fileId).addOnSuccessListener(aVoid -> logMessage(fileName + " file was deleted!"))
                .addOnFailureListener(failureListener("deleteFile"));
    }

    /**
     * The flag matters only for GET_FILE_LIST. Both upload actions first search the folder for a
     * file with the same name, and only the manual upload shows a progress message.
     */
    private void executeAction(boolean isFolderAlreadyCreated) {
        switch (driveAction) {
            case UPLOAD_FILE:
                logMessage("UPLOAD_FILE");
                updateMessage(R.string.message_dropbox_01, false);
                searchFileOnFolder();
                break;
            case GET_FILE_LIST:
                logMessage("GET_FILE_LIST");

                if (isFolderAlreadyCreated) {
                    createListFromAppFolder();
                } else {
                    updateMessage(R.string.message_drive_10, true);
                }

                break;
            case UPLOAD_AUTOMATIC_BACKUP:
                logMessage("UPLOAD_AUTOMATIC_BACKUP");
                searchFileOnFolder();
                break;
            default:
                logMessage("Unrecognized action: " + driveAction);
                logMessage("Session is over...");
                // Reached for an unknown or missing drive_action, which ends the session at once.
                onBackPressed();
                break;
        }
    }

    /**
     * Builds a listener that shows the action name and the exception message, then swaps the
     * spinner for the close button so the user can leave. Example: a failed delete shows
     * "deleteFile(): " followed by the exception message.
     */
    private OnFailureListener failureListener(String action) {
        return e -> {
            final String message = action + "(): " + e.getMessage();
            logMessage(message);

            // After showDialogDownloading has run, textMessage points at the download dialog's
            // view, so the message goes to whatever view the field holds at that moment.
            textMessage.setText(message);

            buttonClose.setVisibility(View.VISIBLE);
            progressAction.setVisibility(View.GONE);
        };
    }

    /**
     * Returns the ten characters between a nine-character prefix and the extension, but only for
     * 22-character .db names or 26-character .sqlite names. Any other name, or null, gives an
     * empty string. Example: 26 minus 9 minus 7 leaves 10 characters for a .sqlite name.
     */
    private String getDate(String fileName) {
        if (fileName != null) {
            // Remove first 9 caracteres (ex.: database_) and get the date (ex.: 0000-00-00)
            // The length size 22 is a result from database name (database_0000-00-00.db)
            if (fileName.length() == 22 && getExtension(fileName).equals("db")) {
                return fileName.substring(9, fileName.length() - 3);
            } else if (fileName.length() == 26 && getExtension(fileName).equals("sqlite")) {
                return fileName.substring(9, fileName.length() - 7);
            }
        }

        return "";
    }

    private String getExtension(String fileName) {
        // lastIndexOf gives -1 when there is no dot, so the start becomes 0 and the whole name
        // comes back; for a.b.db only db is returned.
        final int i = fileName.lastIndexOf(".") + 1;
        return fileName.substring(i, fileName.length());
    }

    /**
     * Maps database.sqlite to the user label plus its extension, and any 26-character .sqlite name
     * to the automatic label. Every other name is returned unchanged.
     */
    private String getType(String fileName) {
        if (fileName != null) {
            if (fileName.equals("database.sqlite")) {
                return context.getString(R.string.user) + " " + getExtension(fileName);
            } else if (fileName.length() == 26 && getExtension(fileName).equals("sqlite")) {
                fileName = context.getString(R.string.automatic);
            }
        }

        return fileName;
    }

    /**
     * Runs when the sign-in result arrives. The credential is limited to the DRIVE_FILE scope, so
     * Drive calls reach only files the app can access under that scope. driveService must be built
     * here before searchAppFolder, the first call that uses it.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleAccount -> {
                    email = googleAccount.getEmail();
                    textEmail.setText(email);
                    logMessage("Signed in as: " + email);

                    // ------------------------------------------------------
                    // Use the authenticated account to sign in to DriveClient
                    // ------------------------------------------------------
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE_FILE));
                    credential.setSelectedAccount(googleAccount.getAccount());

                    // The root URL can be replaced through the gastos.url.drive system property;
                    // otherwise the library's default Drive root is used. The app folder name
                    // doubles as the application name.
                    driveClient = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                            .setRootUrl(System.getProperty("gastos.url.drive", Drive.DEFAULT_ROOT_URL))
                            .setApplicationName(folderAppName)
                            .build();

                    driveService = new DriveService(driveClient);

                    searchAppFolder();
                })
                .addOnFailureListener(failureListener("handleSignInResult"));
    }

    private void logMessage(String message) {
        Log.i(TAG, message);
    }

    /**
     * Uploads fileSource as a new file. For an automatic backup, success saves the backup date and
     * closes the activity. A manual upload leaves the result message and the close button for the
     * user.
     */
    private void newFileInFolder() {
        logMessage("newFileOnFolder()");

        driveService.createFileAsync(fileName, fileSource, folderId)
                .addOnSuccessListener(fileId -> {
                    logMessage(fileName + " was created!");
                    updateMessage(R.string.message_file_uploaded, fileName);

                    // --------------------------------------------
                    // Save automatic backup date
                    // --------------------------------------------
                    if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                        backupManager.saveBackupDate(BACKUP_DRIVE);
                        logMessage("Session is over...");
                        onBackPressed();
                    }
                })
                .addOnFailureListener(failureListener("newFileOnFolder"));
    }

    /**
     * Ends the same way as newFileInFolder. The overwrite uploads a new file and then deletes the
     * old one, so the backup gets a new file id instead of keeping fileId.
     */
    private void overwriteFileInFolder(final String fileId) {
        logMessage("overwriteFileInFolder()");

        driveService.overwriteFileAsync(fileName, fileSource, folderId, fileId)
                .addOnSuccessListener(result -> {
                    logMessage(fileName + " was updated!");
                    updateMessage(R.string.message_file_uploaded, fileName);

                    // --------------------------------------------
                    // Save automatic backup date
                    // --------------------------------------------
                    if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                        backupManager.saveBackupDate(BACKUP_DRIVE);
                        logMessage("Session is over...");
                        onBackPressed();
                    }
                })
                .addOnFailureListener(failureListener("overwriteFileInFolder"));
    }

    /**
     * Copies the downloaded file over the path of the app database named database. copyFile's
     * boolean result picks the information dialog or the attention dialog.
     */
    private void restore(java.io.File file) {
        final String database = context.getDatabasePath("database").toString();

        java.io.File newFile = new java.io.File(database);

        if (backupManager.copyFile(file, newFile)) {
            customDialog.createDialog(R.string.message_information_02, file.getName(), R.layout.dialog_information);
        } else {
            customDialog.createDialog(R.string.message_attention_04, "", R.layout.dialog_attention);
        }
    }

    /**
     * Lists the visible folders and takes the first whose name equals folderAppName exactly.
     * folderId is still null on this first search, so a miss leads to createAppFolder.
     */
    private void searchAppFolder() {
        logMessage("searchAppFolder()");

        driveService.queryFoldersAsync().addOnSuccessListener(fileList -> {
            for (File file : fileList.getFiles()) {
                if (folderAppName.equals(file.getName())) {
                    logMessage("Folder: " + file.getName() + " -> " + file.getId());
                    folderId = file.getId();
                    break;
                }
            }

            if (folderId != null) {
                executeAction(true);
            } else {
                createAppFolder();
            }
        }).addOnFailureListener(failureListener("searchAppFolder"));
    }

    /**
     * Looks only at text/plain files in folderId. The first file named exactly fileName is
     * overwritten; with no match, a new file is uploaded.
     */
    private void searchFileOnFolder() {
        logMessage("searchFileOnFolder() -> " + fileName);

        driveService.queryFilesAsync(folderId)
                .addOnSuccessListener(fileList -> {
                    String fileId = null;

                    // --------------------------------------------
                    // Search for the fileId of the same name as fileName
                    // --------------------------------------------
                    for (File file : fileList.getFiles()) {
                        logMessage("file: " + file.getName());

                        if (fileName.equals(file.getName())) {
                            fileId = file.getId();
                            break;
                        }
                    }

                    // --------------------------------------------
                    // If the same fileName exist, overwrite.
                    // Otherwise, upload a new one.
                    // --------------------------------------------
                    if (fileId != null) {
                        overwriteFileInFolder(fileId);
                    } else {
                        newFileInFolder();
                    }

                    // --------------------------------------------
                    // Set list of existing backups
                    // --------------------------------------------
                    if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                        // For an automatic backup, the listing taken before this upload is also
                        // loaded into listFiles, which triggers the pruning in cleanBackupFolder
                        // on the folder as it was before the upload.
                        setListFiles(fileList);
                    }
                })
                .addOnFailureListener(failureListener("searchFileOnFolder"));
    }

    /**
     * Appends without clearing listFiles. Only .db, .sqlite and .string names are kept. It also
     * prunes old automatic backups, so merely listing can delete files; those leave listFiles.
     */
    private void setListFiles(FileList fileList) {
        for (File file : fileList.getFiles()) {
            final String fileName = file.getName();
            final String date = getDate(fileName);
            final String type = getType(fileName);
            final String ext = getExtension(fileName);

            // Date and type are worked out for every name, but only these three extensions are
            // kept. Example: database.sqlite is kept with the user type and an empty date.
            if (ext.equals("db") || ext.equals("sqlite") || ext.equals("string")) {
                listFiles.add(new ModelFileBackup(fileName, date, type, file.getId()));
            }
        }

        cleanBackupFolder();
    }

    /**
     * The delete button is always hidden, and it is also disabled when there are no backups. Both
     * closing and dismissing end the activity, so leaving this dialog ends the session.
     */
    private void showDialogBackups() {
        final boolean cancellable = true;
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_backups, cancellable);

        // Create dialog widgets
        final TextView textTitle = customDialog.setTitleDialog(R.id.titleDialog);
        final TextView textEmail = customDialog.setTextDialog(R.id.textEmail);
        final ListView listBackups = customDialog.setListViewDialog(R.id.listBackups, 1);
        final Button buttonDelete = customDialog.setButtonDialog(R.id.buttonDeleteAll);
        final Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        // Disable button delete
        if (listFiles.isEmpty()) {
            buttonDelete.setEnabled(false);
        }

        // Set widgets contents
        textTitle.setText(R.string.drive);
        textEmail.setText(email);
        buttonDelete.setVisibility(View.INVISIBLE);

        // Create the list with backups
        listBackups.setAdapter(new AdapterFileBackup(context, listFiles, 2));
        // The position indexes listFiles directly, the same list the adapter shows.
        listBackups.setOnItemClickListener((adapterView, view, position, id) -> {
            final ModelFileBackup model = listFiles.get(position);
            final String fileId = model.getFileId();
            final String fileName = model.getFileName();

            startDownload(fileName, fileId);
        });

        // Create events for the buttons
        buttonClose.setOnClickListener(v -> {
            logMessage("Session is over...");
            dialog.dismiss();
            onBackPressed();
        });

        // Create event for cancel dialog
        dialog.setOnDismissListener(dialog1 -> {
            logMessage("Session is over...");
            dialog.dismiss();
            onBackPressed();
        });
    }

    /**
     * Besides showing a progress dialog, this points progressAction, textMessage, textFileName and
     * buttonClose at this dialog's views. Later updateMessage and failureListener calls therefore
     * change this dialog and not the activity layout.
     */
    private Dialog showDialogDownloading() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_connection);
        dialog.setCancelable(true);
        dialog.show();

        // --------------------------------------------
        // Create dialog widgets
        // --------------------------------------------
        final ImageView imageLogo = dialog.findViewById(R.id.imageLogo);
        final TextView titleDialog = dialog.findViewById(R.id.textTitle);

        imageLogo.setImageResource(R.drawable.drive);
        titleDialog.setText(R.string.drive);

        progressAction = dialog.findViewById(R.id.progressAction);
        textMessage = dialog.findViewById(R.id.textMessage);
        textFileName = dialog.findViewById(R.id.textFileName);

        textMessage.setText(R.string.message_dropbox_02);

        buttonClose = dialog.findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(view -> dialog.dismiss());

        return dialog;
    }

    /**
     * Only OK restores. Cancel just closes the dialog and leaves the downloaded file where
     * startDownload put it.
     */
    private void showDialogRestoreBackup(java.io.File file) {
        final boolean cancellable = true;
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, cancellable);

        // Create dialog widgets
        final TextView textBody = customDialog.setTextDialog(R.id.textBody);
        final Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        final Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Set widgets contents
        textBody.setText(R.string.message_question_04);

        // Create events for the buttons
        buttonOk.setOnClickListener(view -> {
            dialog.dismiss();
            restore(file);
        });
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Requests the DRIVE_FILE scope and the email, matching the scope of the credential built in
     * handleSignInResult; the result comes back through onActivityResult.
     */
    private void signInGoogleDrive() {
        logMessage("signInGoogleDrive()");

        // --------------------------------------------
        // Build a Google sign-in client.
        // --------------------------------------------
        final GoogleSignInClient client = GoogleSignIn.getClient(
                this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .requestEmail()
                        .build()
        );

        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Sorts by the date string in ascending order and then reverses it, giving newest first. Plain
     * string order works for the fixed-width year-month-day form that getDate extracts. Empty
     * dates end up last.
     */
    private void sortListFiles() {
        Collections.sort(listFiles, (o1, o2) -> o1
                .getFileDate()
                .compareToIgnoreCase(o2.getFileDate()));

        Collections.reverse(listFiles);
    }

    private void startDownload(String fileName, String fileId) {
        logMessage("startDownload() -> " + fileName);

        final Dialog dialog = showDialogDownloading();
        // getFileContainer chooses the local destination for this name; the same file is later
        // offered for restore.
        final java.io.File fileDestination = backupManager.getFileContainer(fileName);

        driveService.downloadFileAsync(fileDestination, fileId).addOnSuccessListener(aVoid -> {
            logMessage("Download finished!");
            dialog.dismiss();

            updateMessage(R.string.message_file_downloaded, fileName);
            showDialogRestoreBackup(fileDestination);
        }).addOnFailureListener(failureListener("startDownload"));
    }

    /**
     * With finish true, the close button shows and the spinner hides; with false it is the other
     * way round while work goes on.
     */
    private void updateMessage(int message, boolean finish) {
        textMessage.setText(message);

        if (finish) {
            buttonClose.setVisibility(View.VISIBLE);
            progressAction.setVisibility(View.GONE);
        } else {
            buttonClose.setVisibility(View.GONE);
            progressAction.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always a final state: shows the file name and the close button and hides the spinner.
     */
    private void updateMessage(int message, String content) {
        textMessage.setText(message);
        textFileName.setText(content);

        textFileName.setVisibility(View.VISIBLE);
        buttonClose.setVisibility(View.VISIBLE);
        progressAction.setVisibility(View.GONE);
    }

    /********************************************
     ***** OVERRIDE METHODS FROM ACTIVITY *******
     *******************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                logMessage("REQUEST_CODE_SIGN_IN");

                // A cancelled sign-in or missing data ends with the authentication error and a
                // close button, and nothing else runs.
                if (resultCode == RESULT_OK && data != null) {
                    logMessage("Signed in successfully!");

                    handleSignInResult(data);
                } else {
                    logMessage("resultCode: " + resultCode);

                    updateMessage(R.string.message_authentication_error, true);
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Ends the session by finishing the activity with a fade transition.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_connection);
        context = DriveV3.this;
        backupManager = new BackupManager(this);
        customDialog = new CustomDialog(this);

        // --------------------------------------------
        // This intent is responsible for loading this
        // activity and leaving out a message to
        // the user to make his connection to Drive
        // and perform specific actions
        // --------------------------------------------
        final Intent intent = getIntent();
        // getStringExtra gives null for a missing extra. drive_action defaults to 9, which
        // executeAction treats as unknown.
        fileName = intent.getStringExtra("file_drive");
        fileSource = intent.getStringExtra("file_path");
        driveAction = intent.getIntExtra("drive_action", 9);

        // --------------------------------------------
        // Set folder informations
        // --------------------------------------------
        folderAppName = context.getString(R.string.app_folder);

        // --------------------------------------------
        // Create dialog widgets
        // --------------------------------------------
        final ImageView imageLogo = findViewById(R.id.imageLogo);
        final TextView titleDialog = findViewById(R.id.textTitle);

        imageLogo.setImageResource(R.drawable.drive);
        titleDialog.setText(R.string.drive);

        // showDialogDownloading later repoints these fields, so they do not stay tied to this
        // layout.
        progressAction = findViewById(R.id.progressAction);
        textEmail = findViewById(R.id.textEmail);
        textMessage = findViewById(R.id.textMessage);
        textFileName = findViewById(R.id.textFileName);

        textMessage.setText(R.string.message_progress_07);

        buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(v -> {
            logMessage("Session is over...");
            onBackPressed();
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity, and the event still goes to the superclass
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sign-in starts here, not in onCreate, and only once per activity instance.
        if (isFirstOpen) {
            signInGoogleDrive();
            isFirstOpen = false;
        }
    }
}

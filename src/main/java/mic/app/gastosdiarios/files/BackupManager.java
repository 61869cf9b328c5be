/*
 * Decides when and where to back up the app's SQLite database file, and does the device-side
 * copies, restores and listings. createAutomaticBackup compares today's date, week or month with
 * markers kept in SharedPreferences. When a backup is due, sendBackupTo reads the destination from
 * preferences and checks the licence and the network. It then either copies the database into the
 * backups folder through generateBackup or launches the server, Drive or Dropbox upload.
 * saveBackupDate rewrites every marker together, so any recorded backup postpones the next
 * automatic run for all three periods. File work goes through FileManager, whose folders are
 * resolved once in the constructor.
 */
package mic.app.gastosdiarios.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.dropbox.DropboxV2;
import mic.app.gastosdiarios.google.DriveV3;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.server.ServerApi;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.NetworkState;
import mic.app.gastosdiarios.utils.PurchaseManager;

public class BackupManager {

    /**
     * Destination codes matched against the int stored under "backup_send_to"; saveBackupDate also
     * takes them to pick the place label.
     */
    public static final int BACKUP_DEVICE = 0;
    public static final int BACKUP_SERVER = 1;
    public static final int BACKUP_DRIVE = 2;
    public static final int BACKUP_DROPBOX = 3;
    public static final int BACKUP_EMAIL = 4;

    /**
     * Values of the "backup_connection" preference; any other value makes the remote destinations
     * do nothing.
     */
    private static final int CONNECTION_ONLY_WIFI = 0;
    private static final int CONNECTION_WIFI_OR_CELLULAR = 1;

    /**
     * Values of the "backup_period" preference read by createAutomaticBackup.
     */
    private static final int PERIOD_NEVER = 0;
    private static final int PERIOD_DAILY = 1;
    private static final int PERIOD_WEEKLY = 2;
    private static final int PERIOD_MONTHLY = 3;
    private static final String TAG = "BACKUP_MANAGER";

    private final Activity activity;
    private final Context context;
    private final Functions functions;
    private final SharedPreferences preferences;
    private final File fileDatabase;
    private final FileManager fileManager;
    private final File folderBackups;
    private final File folderTemporary;


    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException
     * here; the activity is needed later to start the upload screens and override their
     * transition.
     */
    public BackupManager(Context context) {
        this.activity = (Activity) context;
        this.context = context;
        this.functions = new Functions(context);
        this.preferences = functions.getSharedPreferences();
        this.fileDatabase = new File(context.getDatabasePath("database").toString());
        this.fileManager = new FileManager(context);
        this.folderBackups = fileManager.getFolderBackups();
        this.folderTemporary = fileManager.getFolderTemporary();
    }

    /**
     * Copies the live database to backups/database-YYYY-MM-DD.sqlite when the date string from
     * functions has 10 characters, otherwise to backups/database. Returns null when
     * table_movements is empty or the copy fails. If today's file already exists it is returned as
     * is, with no copy and no call to saveBackupDate, so uploads reuse the same file within a day.
     */
    private File generateBackup() {
        Log.i(TAG, "generateBackup()");
        File fileBackup = null;
        Database database = new Database(context);
        String date = functions.getDate();
        String name = "database";

        if (date.length() == 10) {
            String day = functions.doubleDigit(functions.getDayInteger(date));
            String month = functions.doubleDigit(functions.getMonthInteger(date));
            String year = String.valueOf(functions.getYearInteger(date));
            name = name + "-" + year + "-" + month + "-" + day + ".sqlite";
        }

        // An empty movements table yields no file at all, which uploadToDrive and uploadToDropbox
        // treat as nothing to send.
        if (!database.isTableEmpty("table_movements")) {
            fileBackup = new File(folderBackups, name);

            if (!fileBackup.exists()) {
                if (copyFile(fileDatabase, fileBackup)) {
                    saveBackupDate(BACKUP_DEVICE);
                } else {
                    fileBackup = null;
                }
            }
        }

        return fileBackup;
    }

    /**
     * Reads an int preference with 0 as the default. getInt throws ClassCastException when the key
     * holds another type; in that case the key is overwritten with 0 and 0 is returned, so the
     * period comparison then starts a backup.
     */
    private int getPreference(String preference_name) {
        int value = 0;
        try {
            value = preferences.getInt(preference_name, 0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            preferences.edit().putInt(preference_name, 0).apply();
            Log.i(TAG, "Error: " + e.getMessage());
        }
        return value;
    }

    /**
     * Routes one automatic backup according to "backup_send_to" and "backup_connection". The
     * device case runs whenever it is selected; the server, Drive and Dropbox cases run only for a
     * licensed user and only when the connection rule is met. For example, connection 0 with
     * cellular but no Wi-Fi sends nothing. When nothing runs, no marker is saved, so the next
     * createAutomaticBackup call tries again.
     */
    private void sendBackupTo() {
        PurchaseManager pm = new PurchaseManager(context);
        boolean is_premium = pm.isLicensed();
        int backup = preferences.getInt("backup_send_to", 0);
        int connection = preferences.getInt("backup_connection", 0);
        NetworkState networkState = new NetworkState(context);
        Log.i(TAG, "sendBackupTo(): " + backup);
        Log.i(TAG, "isWiFiAvailable(): " + networkState.isWiFiAvailable() + ", isNetworkAvailable(): " + networkState.isNetworkAvailable());

        // Get network status for next backups
        boolean isNetworkAvailable = networkState.isWiFiAvailable() || networkState.isNetworkAvailable();

        // Unknown destination codes match no case and nothing happens.
        switch (backup) {
            case BACKUP_DEVICE:
                Log.i(TAG, "Backup on device...");
                generateBackup();
                break;
            case BACKUP_SERVER:
                if (is_premium) {
                    Log.i(TAG, "Backup on server...");
                    if (connection == CONNECTION_ONLY_WIFI && networkState.isWiFiAvailable()) {
                        Log.i(TAG, "wifi is available...");
                        sendBackupToServer();
                    } else if (connection == CONNECTION_WIFI_OR_CELLULAR && isNetworkAvailable) {
                        Log.i(TAG, "network is available...");
                        sendBackupToServer();
                    }
                }
                break;
            // The email destination does no work here.
            case BACKUP_EMAIL:
                break;
            case BACKUP_DRIVE:
                if (is_premium) {
                    Log.i(TAG, "Backup on drive...");
                    if (connection == CONNECTION_ONLY_WIFI && networkState.isWiFiAvailable()) {
                        Log.i(TAG, "wifi is available...");
                        // Drive and Dropbox upload the same dated file that generateBackup leaves
                        // on the device; a null result skips the upload.
                        uploadToDrive(generateBackup());
                    } else if (connection == CONNECTION_WIFI_OR_CELLULAR && isNetworkAvailable) {
                        Log.i(TAG, "network is available...");
                        uploadToDrive(generateBackup());
                    }
                }
                break;
            case BACKUP_DROPBOX:
                if (is_premium) {
                    Log.i(TAG, "Backup on dropbox...");
                    if (connection == CONNECTION_ONLY_WIFI && networkState.isWiFiAvailable()) {
                        Log.i(TAG, "wifi is available...");
                        uploadToDropbox(generateBackup());
                    } else if (connection == CONNECTION_WIFI_OR_CELLULAR && isNetworkAvailable) {
                        Log.i(TAG, "network is available...");
                        uploadToDropbox(generateBackup());
                    }
                }
                break;
        }
    }

    /**
     * Opens the ServerApi screen with the automatic-upload action and records the server backup
     * right after starting it, before the screen reports any outcome.
     */
    private void sendBackupToServer() {
        Intent intent = new Intent(activity, ServerApi.class);
        intent.putExtra("server_action", ServerApi.UPLOAD_AUTOMATIC_BACKUP);
        context.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        saveBackupDate(BACKUP_SERVER);
    }

    /**
     * Passes the file's name and absolute path to the DriveV3 screen together with the
     * automatic-upload action.
     */
    private void uploadToDrive(File file) {
        if (file != null) {
            Intent intent = new Intent(activity, DriveV3.class);
            intent.putExtra("file_drive", file.getName());
            intent.putExtra("file_path", file.getAbsolutePath());
            intent.putExtra("drive_action", DriveV3.UPLOAD_AUTOMATIC_BACKUP);
            context.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Hands the file to DropboxV2; the true flag is passed through unchanged to startUploadBackup.
     */
    private void uploadToDropbox(File file) {
        if (file != null) {
            DropboxV2 dropboxV2 = new DropboxV2(context);
            dropboxV2.startUploadBackup(file, true);
        }
    }

    /**
     * Deletes every entry in the backups folder and ignores each delete result; File.delete fails
     * on a non-empty subfolder, which then stays.
     */
    void deleteBackupFiles() {
        if (folderBackups.exists()) {
            File[] files = folderBackups.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    // Copy a file
    public boolean copyFile(File fileFrom, File fileTo) {
        // Writing is gated on the backups folder being writable, whichever folder fileTo is in, so
        // createBackupTemp and restoreBackup also return false when that folder cannot be written.
        return folderBackups.canWrite() && fileManager.copyFile(fileFrom, fileTo);
    }

    // Create an automatic backup
    public void createAutomaticBackup() {
        // The period defaults to 1, so a missing preference means daily checks.
        int period = preferences.getInt("backup_period", 1);
        String date = functions.getDate();
        Log.i(TAG, "createAutomaticBackups(): " + period);

        switch (period) {
            case PERIOD_DAILY:
                // Daily period..
                String daily = preferences.getString("automatic_backup_daily", "");
                // The stored date string is compared with today's whole date string, so any
                // difference, earlier or not, starts a backup.
                if (!daily.equals(date)) {
                    Log.i(TAG, "PERIOD_DAILY: " + daily + " != " + date);
                    sendBackupTo();
                } else {
                    Log.i(TAG, "PERIOD_DAILY: today is not necessary...");
                }
                break;
            case PERIOD_WEEKLY:
                // Weekly period..
                int weekly = getPreference("automatic_backup_weekly");
                // Week and month are compared as plain numbers with the values saveBackupDate
                // stored; a missing key reads as 0 through getPreference.
                int currentWeek = functions.getWeekInteger(date);
                if (weekly != currentWeek) {
                    Log.i(TAG, "PERIOD_WEEKLY: " + weekly + " != " + currentWeek);
                    sendBackupTo();
                } else {
                    Log.i(TAG, "PERIOD_WEEKLY: this week is not necessary...");
                }
                break;
            case PERIOD_MONTHLY:
                // Monthly period..
                int monthly = getPreference("automatic_backup_monthly");
                int currentMonth = functions.getMonthInteger(date);
                if (monthly != currentMonth) {
                    Log.i(TAG, "PERIOD_MONTHLY: " + monthly + " != " + currentMonth);
                    sendBackupTo();
                } else {
                    Log.i(TAG, "PERIOD_MONTHLY: this month is not necessary...");
                }
                break;
            // Codes other than 0 to 3 match no case and skip backups just as PERIOD_NEVER does.
            case PERIOD_NEVER:
                // Never backups..
                Log.i(TAG, "PERIOD_NEVER:");
                break;
        }
    }

    // Create a manual backup on [Storage]/backups
    public String[] createBackupOnDevice(String backupName) {
        // Returns a three-element array of status ("success" or "error"), a localized message and
        // the target path, whichever way the copy goes; the marker preferences are not touched.
        File fileBackup = new File(folderBackups, backupName);
        if (copyFile(fileDatabase, fileBackup)) {
            return new String[]{"success", context.getString(R.string.message_information_04), fileBackup.toString()};
        } else {
            return new String[]{"error", context.getString(R.string.message_attention_21), fileBackup.toString()};
        }
    }

    // Create a temporary backup on [Storage]/temporary
    public File createBackupTemp(String backupName) {
        // Returns null when the temporary folder is missing or the copy fails.
        File fileTemp = null;
        if (folderTemporary.exists()) {
            fileTemp = new File(folderTemporary, backupName);
            if (!copyFile(fileDatabase, fileTemp)) {
                fileTemp = null;
            }
        }
        return fileTemp;
    }

    // Create a new backup list
    public List<ModelFileBackup> createListBackups(boolean include_string_backups) {
        // sortFilesByDate passes a null listing through, hence the null check below; the resulting
        // list is newest first.
        File[] files = fileManager.sortFilesByDate(folderBackups.listFiles());
        List<ModelFileBackup> modelBackups = new ArrayList<>();

        if (files != null && folderBackups.exists()) {
            if (files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        String file_name = file.getName();
                        String file_absolute_path = file.getAbsolutePath();
                        // The extension is the text after the last dot of the full path. A name
                        // without a dot makes lastIndexOf return -1, which gives the whole path,
                        // and that never equals "sqlite".
                        String file_extension = file_absolute_path.substring(file_absolute_path.lastIndexOf(".") + 1);

                        // "database.sqlite" is labelled as a user backup and every other .sqlite
                        // file, such as the dated ones from generateBackup, as automatic.
                        // "database.string" is listed only when include_string_backups is set, and
                        // other files, including .db ones, are left out.
                        if (file_name.equals("database.sqlite")) {
                            modelBackups.add(new ModelFileBackup(file, context.getString(R.string.user) + " sqlite"));
                        } else if (file_extension.equals("sqlite")) {
                            modelBackups.add(new ModelFileBackup(file, context.getString(R.string.automatic)));
                        } else if (file_name.equals("database.string") && include_string_backups) {
                            modelBackups.add(new ModelFileBackup(file, context.getString(R.string.user) + " string"));
                        }
                    }
                }
            }
        }
        return modelBackups;
    }

    // Get last backup date.
    public String getBackupDate() {
        String lastBackupDate = preferences.getString("last_backup_date", "");
        String lastBackupTime = preferences.getString("last_backup_time", "");
        String backupPlace = preferences.getString("last_backup_place", "");
        // The text is built first and replaced by the no-backup message when no date has been
        // saved.
        String backupInfo = context.getString(R.string.database_backup_last) + "\n" + functions.getDateToDisplay(lastBackupDate) + ", " + lastBackupTime + "\n" + " (" + backupPlace + ")";
        if (lastBackupDate.isEmpty()) {
            backupInfo = context.getString(R.string.database_no_backup);
        }
        return backupInfo;
    }

    // Get a new file on [Storage]/temporary
    public File getFileContainer(String toCreate) {
        // createNewFile returns false for an existing file, which is reused as is. On IOException
        // a toast shows the message and the File is still returned, though it may not exist.
        File file = new File(folderTemporary, toCreate);
        try {
            file.createNewFile();
        } catch (IOException ioe) {
            FirebaseCrashlytics.getInstance().recordException(ioe);
            Toast.makeText(context, ioe.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Error: " + ioe.getMessage());
        }
        return file;
    }

    // Get database file.
    public File getFileDatabase() {
        return fileDatabase;
    }

    // Restore a backup..
    public boolean restoreBackup(String backup_name) {
        boolean result = false;
        // The name only has to contain ".sqlite" or ".db" somewhere, not end with it; the file is
        // read from the backups folder and copied over the live database file.
        if (backup_name.contains(".sqlite") || backup_name.contains(".db")) {
            File fileBackupFrom = new File(folderBackups, backup_name);
            File fileBackupTo = fileDatabase;
            if (copyFile(fileBackupFrom, fileBackupTo)) {
                result = true;
            }
        }
        return result;
    }

    //Save the last backup date
    public void saveBackupDate(int type_backup) {
        Log.i(TAG, "saveBackupDate()");
        // Email and unknown codes keep the device label set here.
        String place = context.getString(R.string.device);
        switch (type_backup) {
            case BACKUP_DEVICE:
                place = context.getString(R.string.device);
                break;
            case BACKUP_SERVER:
                place = context.getString(R.string.server);
                break;
            case BACKUP_DRIVE:
                place = context.getString(R.string.drive);
                break;
            case BACKUP_DROPBOX:
                place = context.getString(R.string.dropbox);
                break;
        }
        // All three automatic markers are written from the same date, so one saved backup
        // satisfies the daily, weekly and monthly checks at once.
        String date = functions.getDate();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_backup_date", date);
        editor.putString("last_backup_time", functions.getTime());
        editor.putString("last_backup_place", place);
        editor.putString("automatic_backup_daily", date);
        editor.putInt("automatic_backup_weekly", functions.getWeekInteger(date));
        editor.putInt("automatic_backup_monthly", functions.getMonthInteger(date));
        editor.apply();
    }
}

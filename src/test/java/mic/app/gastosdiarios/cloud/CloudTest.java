/*
 * Runs the remote backup flows against the backup server, Drive and Dropbox that StubServers runs
 * locally, with sent mail written to files. A test taps Create or Search, picks a destination row,
 * and builds the activity the app then started (next and started). Where Google sign-in is
 * requested, signIn answers it. Background work is awaited with waitFor. Remote state is checked
 * through direct HTTP calls to the local servers (serverBackups, driveFiles) or through the local
 * dropbox folder. The shared preferences, the seeded database and the last opened screen connect
 * these steps.
 */
package mic.app.gastosdiarios.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityDatabase;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivityPassword;
import mic.app.gastosdiarios.dropbox.ActivityDropboxLogin;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.DriveV3;
import mic.app.gastosdiarios.server.ServerApi;
import mic.app.gastosdiarios.utils.Functions;
import stubs.servers.StubServers;

/** Backups on the backup server, Google Drive and Dropbox, through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * Row positions in the Create/Search destination menu; row 0 is the device.
     */
    private static final int SERVER = 1, DRIVE = 2, DROPBOX = 3, EMAIL = 4;
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private Database database;
    /**
     * The screen opened last is kept, so the Dropbox test can resume it after the login activity.
     */
    private ActivityController<ActivityDatabase> screen;
    /**
     * This local folder holds what the tests treat as the Dropbox app folder: they seed it, list
     * it and read uploads from it.
     */
    private File dropbox;

    @Before
    public void setUp() throws Exception {
        // The servers are restarted before each test; the exact remote counts asserted later
        // depend on starting from them afresh.
        StubServers.stopAll();
        StubServers.startAll(0);
        prefs = app.getSharedPreferences("store_values", Context.MODE_PRIVATE);
        // The licence is on for every test, so the remote destinations are allowed.
        prefs.edit().putBoolean("first_open", false).putBoolean("update_weeks__1", true).putInt("backup_period", 0)
                .putBoolean("daily_expenses_license", true).commit();
        database = new Database(app);
        database.createAccounts(true);
        for (int i = 0; i < 3; i++) {
            database.writeMovement(0, "Cash", "Food", "10", "-", "row" + i, "01/02/2024", "10:00 am", "");
        }
        // The gastos.dropbox.dir property takes priority; otherwise a folder under the app's files
        // is used, and in both cases the app folder name is appended.
        dropbox = new File(System.getProperty("gastos.dropbox.dir", new File(app.getFilesDir(), "dropbox").getPath()),
                app.getString(R.string.app_folder));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 polls of 20 ms, about 20 seconds, idling the main looper between polls.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void clickRow(int row) {
        Dialog dialog = dialog();
        ListView list = dialog.findViewById(R.id.listBackups) != null ? dialog.findViewById(R.id.listBackups)
                : dialog.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return app.getString(id);
    }

    private ActivityDatabase open() {
        // The controller is stored in screen so that tests can pause and resume it later.
        screen = Robolectric.buildActivity(ActivityDatabase.class).setup();
        idle();
        return screen.get();
    }

    /** Taps "Create" (0) or "Search" (1) on the database screen and picks the destination row. */
    private void backup(int button, int row) {
        open().findViewById(button == 0 ? R.id.buttonCreate : R.id.buttonSearch).performClick();
        clickRow(row);
    }

    /** The next intent the app started for that activity. */
    private Intent next(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        // Throws instead of returning null, so a flow that never started its activity fails at
        // once.
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private <T extends Activity> T started(Class<T> type) {
        // Building from the app's own intent gives the activity the extras the app chose.
        T activity = Robolectric.buildActivity(type, next(type)).setup().get();
        idle();
        return activity;
    }

    /** Answers the Google sign-in the activity asked for: through the sign-in stand-in, or cancelled. */
    private static void signIn(Activity activity, boolean accepted) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Confirms that the activity asked for Google sign-in before an answer is given.
        assertEquals(SignInHubActivity.class.getName(), request.intent.getComponent().getClassName());
        Intent data = null;
        if (accepted) {
            // For acceptance, the sign-in activity is built from the request so that its result
            // intent supplies the account data.
            data = shadowOf(Robolectric.buildActivity(SignInHubActivity.class, request.intent).create().get()).getResultIntent();
        }
        // A cancelled sign-in is delivered with no data.
        shadowOf(activity).receiveResult(request.intent, accepted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
    }

    private <T extends Activity> T startedAndSignedIn(Class<T> type) {
        T activity = started(type);
        signIn(activity, true);
        return activity;
    }

    private void linkDropbox() {
        // A token together with dropbox 1 is the state the tests treat as an already linked
        // account.
        prefs.edit().putString("ACCESS_KEY", "token").putInt("dropbox", 1).commit();
    }

    private int movements() {
        return database.getCount("table_movements", "rows");
    }

    private void emptyDatabase() {
        database.resetTable("table_movements");
        assertEquals(0, movements());
    }

    private static String http(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // A body is written only for calls that have one, because setDoOutput is what turns on the
        // output stream.
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status, so a failing call to a server fails the
        // test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JSONArray serverBackups() throws Exception {
        String url = StubServers.backup.url() + "/api-db/dbAPI.php?apicall=get_backups_from_user";
        // Backups are looked up by the signed-in account's email, and the content array holds one
        // entry per backup.
        return new JSONObject(http("POST", url, new JSONObject().put("email", GoogleSignIn.accountEmail()).toString()))
                .getJSONArray("content");
    }

    private static String driveCreate(String name, String mimeType, String parent) throws Exception {
        JSONObject file = new JSONObject().put("name", name).put("mimeType", mimeType).put("parents", new JSONArray().put(parent));
        // The new file's id is returned so it can be used as the parent of later files.
        return new JSONObject(http("POST", StubServers.drive.url() + "/drive/v3/files", file.toString())).getString("id");
    }

    /** "name in parent's name" of every file on the Drive stand-in. */
    private static List<String> driveFiles() throws Exception {
        JSONArray files = new JSONObject(http("GET", StubServers.drive.url() + "/drive/v3/files", null)).getJSONArray("files");
        Map<String, String> names = new HashMap<>();
        // The id-to-name map is built first, so that each parent can be resolved whatever order
        // the files come in.
        for (int i = 0; i < files.length(); i++) names.put(files.getJSONObject(i).getString("id"), files.getJSONObject(i).getString("name"));
        List<String> list = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            String parent = files.getJSONObject(i).getJSONArray("parents").optString(0);
            // A parent that isn't a known file id is kept as it is, so a top-level folder reads
            // "Expenses in root".
            list.add(files.getJSONObject(i).getString("name") + " in " + names.getOrDefault(parent, parent));
        }
        return list;
    }

    @Test
    public void serverBackupIsUploadedListedRestoredAndDeleted() throws Exception {
        backup(0, SERVER);
        ServerApi upload = startedAndSignedIn(ServerApi.class);
        // The upload activity is done once it shows the saved message.
        waitFor(() -> text(upload, R.id.textMessage).equals(string(R.string.message_saved_backup)));
        assertEquals(GoogleSignIn.accountEmail(), text(upload, R.id.textEmail));
        assertEquals(1, serverBackups().length());

        emptyDatabase();
        backup(1, SERVER);
        ServerApi list = startedAndSignedIn(ServerApi.class);
        // The list dialog is ready once its Delete all button exists.
        waitFor(() -> dialog().findViewById(R.id.buttonDeleteAll) != null);
        Dialog backups = dialog();
        assertEquals(1, ((ListView) backups.findViewById(R.id.listBackups)).getAdapter().getCount());
        clickRow(0);
        dialog().findViewById(R.id.buttonOk).performClick();
        // The progress dialog is captured before waiting, because the restore reports into this
        // same dialog.
        Dialog progress = dialog();
        waitFor(() -> text(progress, R.id.textMessage).equals(string(R.string.message_information_02)));
        assertEquals(3, movements());

        // The list dialog captured earlier still holds the Delete all button.
        backups.findViewById(R.id.buttonDeleteAll).performClick();
        dialog().findViewById(R.id.buttonOk).performClick();
        // ServerApi finishes itself after the deletion and confirms it with a toast.
        waitFor(list::isFinishing);
        assertEquals(string(R.string.message_deleted_backups), ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverBackups().length());
    }

    @Test
    public void driveBackupIsUploadedIntoANewFolderListedAndRestored() throws Exception {
        backup(0, DRIVE);
        DriveV3 upload = startedAndSignedIn(DriveV3.class);
        waitFor(() -> text(upload, R.id.textMessage).equals(string(R.string.message_file_uploaded)));
        assertEquals("database.sqlite", text(upload, R.id.textFileName));
        // The upload created the app folder in root and put the file inside it.
        assertEquals(Arrays.asList("Expenses in root", "database.sqlite in Expenses"), driveFiles());

        emptyDatabase();
        backup(1, DRIVE);
        startedAndSignedIn(DriveV3.class);
        waitFor(() -> dialog().findViewById(R.id.buttonDeleteAll) != null);
        clickRow(0);
        // The download ends by showing a confirmation dialog with a body text.
        waitFor(() -> dialog().findViewById(R.id.textBody) != null);
        dialog().findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals(string(R.string.message_information_02), text(dialog(), R.id.textLine1));
        assertEquals(3, movements());
    }

    @Test
    public void dropboxLinksThenBackupIsUploadedListedAndRestored() throws Exception {
        backup(0, DROPBOX);
        ActivityController<ActivityDropboxLogin> login =
                Robolectric.buildActivity(ActivityDropboxLogin.class, next(ActivityDropboxLogin.class)).setup();
        // Building the activity that authorizes Dropbox consumes its intent; its result comes back
        // through pause and resume.
        started(com.dropbox.core.android.AuthActivity.class);
        login.pause().resume();
        // On resume the login activity finishes and stores the link as dropbox 1.
        assertTrue(login.get().isFinishing());
        assertEquals(1, prefs.getInt("dropbox", 0));
        // Back on the database screen the upload goes on.
        screen.pause().resume();
        Dialog upload = dialog();
        // The result message is followed by a blank line and the file name.
        waitFor(() -> text(upload, R.id.textMessage).equals(string(R.string.message_file_uploaded) + "\n\ndatabase.sqlite"));
        assertEquals(GoogleSignIn.accountEmail(), text(upload, R.id.textEmail));
        assertTrue(new File(dropbox, "database.sqlite").length() > 0);

        emptyDatabase();
        backup(1, DROPBOX);
        waitFor(() -> dialog().findViewById(R.id.buttonDeleteAll) != null);
        clickRow(0);
        waitFor(() -> dialog().findViewById(R.id.textBody) != null);
        // The download dialog is second to last, under the confirmation dialog. After OK it
        // reports the restore result.
        Dialog download = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        dialog().findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals(string(R.string.message_information_02), text(download, R.id.textMessage));
        assertEquals(3, movements());
    }

    @Test
    public void driveListHoldsWhatIsLeftAndAFailedOverwriteKeepsTheRemoteCopy() throws Exception {
        String folder = driveCreate(string(R.string.app_folder), "application/vnd.google-apps.folder", "root");
        // Nine dated files plus database.sqlite make ten on Drive, and the list is asserted to
        // hold nine.
        for (int i = 1; i <= 9; i++) driveCreate("database-2020-01-0" + i + ".sqlite", "text/plain", folder);
        driveCreate("database.sqlite", "text/plain", folder);
        backup(1, DRIVE);
        startedAndSignedIn(DriveV3.class);
        waitFor(() -> dialog().findViewById(R.id.buttonDeleteAll) != null);
        assertEquals(9, ((ListView) dialog().findViewById(R.id.listBackups)).getAdapter().getCount());

        // The local copy to upload is missing: the backup already on Drive stays.
        Intent intent = new Intent(app, DriveV3.class).putExtra("drive_action", DriveV3.UPLOAD_FILE)
                .putExtra("file_drive", "database.sqlite").putExtra("file_path", new File(app.getFilesDir(), "none").getPath());
        DriveV3 upload = Robolectric.buildActivity(DriveV3.class, intent).setup().get();
        signIn(upload, true);
        waitFor(() -> upload.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        // The error text begins with the name of the step that failed.
        assertTrue(text(upload, R.id.textMessage).startsWith("overwriteFileInFolder(): "));
        assertTrue(driveFiles().contains("database.sqlite in Expenses"));
    }

    @Test
    public void dropboxListHoldsWhatIsLeftAndAFailedDownloadOffersNoRestore() throws Exception {
        assertTrue(dropbox.mkdirs());
        // The same nine dated files in the Dropbox folder give a list of eight.
        for (int i = 1; i <= 9; i++) assertTrue(new File(dropbox, "database-2020-01-0" + i + ".sqlite").createNewFile());
        linkDropbox();
        backup(1, DROPBOX);
        waitFor(() -> dialog().findViewById(R.id.buttonDeleteAll) != null);
        assertEquals(8, ((ListView) dialog().findViewById(R.id.listBackups)).getAdapter().getCount());

        // The picked backup is gone by the time it is downloaded.
        assertTrue(new File(dropbox, "database-2020-01-09.sqlite").delete());
        // The count is taken before the click, so the next shown dialog is the download dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        clickRow(0);
        Dialog download = ShadowDialog.getShownDialogs().get(shown);
        waitFor(() -> download.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        assertTrue(text(download, R.id.textMessage).startsWith(string(R.string.message_error_try_again)));
        // Exactly one new dialog means that no restore confirmation followed the failed download.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void automaticBackupsGoToEachRemotePlaceAndPruneOldOnes() throws Exception {
        // With a period and connection 1 set, just opening the screen starts the automatic backup
        // to the server.
        prefs.edit().putInt("backup_period", 1).putInt("backup_connection", 1).putInt("backup_send_to", SERVER).commit();
        open();
        ServerApi server = startedAndSignedIn(ServerApi.class);
        waitFor(server::isFinishing);
        assertEquals(1, serverBackups().length());

        String[] date = new Functions(app).getDate().split("/");
        // Built from the reversed date parts, as the app names automatic copies.
        String today = "database-" + date[2] + "-" + date[1] + "-" + date[0] + ".sqlite";
        String folder = driveCreate(string(R.string.app_folder), "application/vnd.google-apps.folder", "root");
        for (int i = 1; i <= 9; i++) driveCreate("database-2020-01-0" + i + ".sqlite", "text/plain", folder);
        // Clearing the daily marker allows another automatic backup on the same day.
        prefs.edit().putString("automatic_backup_daily", "").putInt("backup_send_to", DRIVE).commit();
        open();
        DriveV3 drive = startedAndSignedIn(DriveV3.class);
        waitFor(drive::isFinishing);
        // The lambda cannot throw checked exceptions, so an HTTP failure is rethrown as an
        // AssertionError.
        waitFor(() -> {
            try {
                List<String> files = driveFiles();
                return files.contains(today + " in Expenses") && !files.contains("database-2020-01-01.sqlite in Expenses");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Folder, nine old files and today's copy, less the one pruned: 1 + 9 + 1 − 1 = 10.
        assertEquals(10, driveFiles().size());
        assertEquals(string(R.string.drive), prefs.getString("last_backup_place", ""));

        assertTrue(dropbox.mkdirs());
        for (int i = 1; i <= 9; i++) assertTrue(new File(dropbox, "database-2020-01-0" + i + ".sqlite").createNewFile());
        linkDropbox();
        prefs.edit().putString("automatic_backup_daily", "").putInt("backup_send_to", DROPBOX).commit();
        open();
        waitFor(() -> string(R.string.dropbox).equals(prefs.getString("last_backup_place", "")));
        // The automatic Dropbox upload shows a dialog; it has to close before the folder is read.
        waitFor(() -> !dialog().isShowing());
        List<String> names = Arrays.asList(dropbox.list());
        // Nine old files plus today's copy, less two, leave eight. The name ending 02 is asserted
        // to be gone.
        assertEquals(8, names.size());
        assertTrue(names.contains(today));
        assertFalse(names.contains("database-2020-01-02.sqlite"));
    }

    @Test
    public void pinRecoveryAndBackupMailsGoThroughTheServer() throws Exception {
        // A stored PIN and a recovery address let the recovery link send mail.
        prefs.edit().putString("password", "4321").putString("password_email", "me@example.com").commit();
        Activity password = Robolectric.buildActivity(ActivityPassword.class).setup().get();
        password.findViewById(R.id.textRecover).performClick();
        dialog().findViewById(R.id.buttonOk).performClick();
        // PIN recovery is sent through ServerApi without a sign-in step.
        ServerApi pin = started(ServerApi.class);
        waitFor(() -> text(pin, R.id.textMessage).equals(string(R.string.password_message) + "me@example.com"));
        File mails = new File(System.getProperty("gastos.mail.dir"));
        // Each sent mail is written as a numbered text file under the gastos.mail.dir directory.
        String mail = new String(Files.readAllBytes(new File(mails, "mail-1.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(mail.startsWith("To: me@example.com"));
        assertTrue(mail.contains("4321"));

        backup(0, EMAIL);
        ServerApi send = startedAndSignedIn(ServerApi.class);
        waitFor(() -> text(send, R.id.textMessage).equals(string(R.string.message_email_sent)));
        assertEquals(View.VISIBLE, send.findViewById(R.id.textMessage2).getVisibility());
        // The attachment is stored next to the mail text under the same number.
        byte[] sent = Files.readAllBytes(new File(mails, "mail-2-database.sqlite").toPath());
        // The attachment matches, byte for byte, the temporary copy made for sending.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(app.getExternalFilesDir(null), "temporary/database.sqlite").toPath()), sent));
        assertTrue(new String(Files.readAllBytes(new File(mails, "mail-2.txt").toPath())).startsWith("To: " + GoogleSignIn.accountEmail()));
    }

    @Test
    public void movementListExportGoesToDropbox() throws Exception {
        linkDropbox();
        // A movement dated today makes sure the exported list is not empty.
        database.writeMovement(0, "Cash", "Food", "7", "-", "today", new Functions(app).getDate(), "10:00 am", "");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Item 2 of the slider menu opens the movements list, whose action button offers the
        // export.
        shadowOf((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(2);
        idle();
        ActivityMain.actionButtonMenu.performClick();
        idle();
        ListView popup = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        shadowOf(popup).populateItems();
        shadowOf(popup).performItemClick(0);
        idle();
        // Row 2 of the destination dialog sends the export to Dropbox.
        clickRow(2);
        Dialog upload = dialog();
        waitFor(() -> text(upload, R.id.textMessage).startsWith(string(R.string.message_file_uploaded)));
        String[] files = dropbox.list();
        assertEquals(1, files.length);
        // One .xls file holding the new movement's detail shows that the export reached the
        // folder.
        assertTrue(files[0].endsWith(".xls"));
        assertTrue(new String(Files.readAllBytes(new File(dropbox, files[0]).toPath())).contains("today"));
    }

    @Test
    public void noConnectionIsReported() throws Exception {
        // The current URLs are saved so that the finally block can restore them for later tests.
        String server = System.getProperty("gastos.url.server"), drive = System.getProperty("gastos.url.drive");
        // Nothing is expected to listen on port 9 of the loopback address, so each connection
        // fails.
        System.setProperty("gastos.url.server", "http://127.0.0.1:9");
        System.setProperty("gastos.url.drive", "http://127.0.0.1:9/");
        try {
            backup(0, SERVER);
            ServerApi api = startedAndSignedIn(ServerApi.class);
            waitFor(() -> api.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
            // The server client shows the failure message followed by a code.
            assertEquals(string(R.string.message_failed_connection) + "\n\ncode = 5002", text(api, R.id.textMessage));

            backup(0, DRIVE);
            DriveV3 drive3 = startedAndSignedIn(DriveV3.class);
            waitFor(() -> drive3.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
            // The Drive client reports the first step it could not complete.
            assertTrue(text(drive3, R.id.textMessage).startsWith("searchAppFolder(): "));
        } finally {
            System.setProperty("gastos.url.server", server);
            System.setProperty("gastos.url.drive", drive);
        }
    }

    @Test
    public void failedSignInStopsEachService() throws Exception {
        backup(0, SERVER);
        ServerApi api = started(ServerApi.class);
        signIn(api, false);
        // A cancelled sign-in shows the authentication error and offers Close.
        assertEquals(string(R.string.message_authentication_error), text(api, R.id.textMessage));
        assertEquals(View.VISIBLE, api.findViewById(R.id.buttonClose).getVisibility());

        backup(1, DRIVE);
        DriveV3 drive = started(DriveV3.class);
        signIn(drive, false);
        assertEquals(string(R.string.message_authentication_error), text(drive, R.id.textMessage));
        // The cancelled Drive sign-in left nothing on the Drive server.
        assertEquals(0, driveFiles().size());

        // Dropbox: the user leaves its sign-in screen without linking.
        backup(0, DROPBOX);
        ActivityController<ActivityDropboxLogin> login =
                Robolectric.buildActivity(ActivityDropboxLogin.class, next(ActivityDropboxLogin.class)).setup();
        // Pausing and resuming without going through the authorization activity counts as leaving
        // without linking.
        login.pause().resume();
        assertEquals(string(R.string.message_dropbox_03), text(login.get(), R.id.textMessage));
        // Each default is the opposite of the expected value, so every assertion proves that the
        // value was actually stored or removed.
        assertEquals(0, prefs.getInt("dropbox", 1));
        assertFalse(prefs.getBoolean("dropbox_continue", true));
        assertNull(prefs.getString("ACCESS_KEY", null));
    }

    @Test
    public void emptyListsOfferNoBackup() throws Exception {
        backup(1, SERVER);
        startedAndSignedIn(ServerApi.class);
        waitFor(() -> dialog().findViewById(R.id.buttonDeleteAll) != null);
        assertEquals(0, ((ListView) dialog().findViewById(R.id.listBackups)).getAdapter().getCount());
        // An empty server list disables Delete all.
        assertFalse(dialog().findViewById(R.id.buttonDeleteAll).isEnabled());

        backup(1, DRIVE);
        DriveV3 drive = startedAndSignedIn(DriveV3.class);
        // Drive reports an empty folder with its own message instead of a list.
        waitFor(() -> text(drive, R.id.textMessage).equals(string(R.string.message_drive_10)));

        linkDropbox();
        backup(1, DROPBOX);
        Dialog list = dialog();
        waitFor(() -> text(list, R.id.textMessage).equals(string(R.string.message_dropbox_05)));
        // The Dropbox list dialog shows the empty message and offers only Close.
        assertEquals(View.VISIBLE, list.findViewById(R.id.buttonClose).getVisibility());
    }
}

/*
 * Runs one server or email operation, chosen by the "server_action" intent extra, inside a
 * dialog-styled activity that shows progress and a final message. On the first resume, the upload,
 * list and email-file actions start Google sign-in, and the password action posts straight away.
 * When sign-in returns, the handler either mails a file or looks the user up by email. A failed
 * lookup creates the account, then execute dispatches to backup creation or listing. An upload
 * takes two chained requests: one creates a backup record, and the next posts every table under
 * the returned id. Listed backups fill listFiles, which the list, restore and delete-all dialogs
 * then read.
 */
package mic.app.gastosdiarios.server;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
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

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mic.app.gastosdiarios.AppController;
import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterFileBackup;
import mic.app.gastosdiarios.files.FileManager;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The views held in textMessage, progressAction and buttonClose are the ones showMessageFinal
 * updates; showDialogProgress later re-points these fields at a newly shown dialog.
 */
@SuppressWarnings("ConstantConditions")
public class ServerApi extends Activity {

    /**
     * Shared tag for both Log and VolleyLog output, so every request's trace can be filtered
     * together.
     */
    private static final String TAG = "SERVER_RESPONSE";

    /**
     * Each FUNC_ value is appended by getUrlServer as the apicall query parameter of the database
     * endpoint.
     */
    private static final String FUNC_SEARCH_USER = "search_user";
    private static final String FUNC_CREATE_USER = "create_user";
    private static final String FUNC_CREATE_BACKUP = "create_backup";
    private static final String FUNC_SAVE_ALL_TABLES = "save_all_tables";
    private static final String FUNC_GET_ALL_TABLES = "get_all_tables";
    private static final String FUNC_FORGOT_PASSWORD = "forgot_password";
    private static final String FUNC_GET_BACKUPS_FROM_USER = "get_backups_from_user";
    private static final String FUNC_DELETE_BACKUPS = "delete_backups";

    /**
     * Public JSON field names; this class sends or reads KEY_ID_USER, KEY_ID_BACKUP,
     * KEY_CREATED_IN, KEY_AUTOMATIC and KEY_DATE_CREATION.
     */
    public static final String KEY_ID_USER = "id_user";
    public static final String KEY_ID_BACKUP = "id_backup";
    public static final String KEY_ID_OPERATION = "id_operation";
    public static final String KEY_ID_CATEGORY = "id_category";
    public static final String KEY_ID_ACCOUNT = "id_account";
    public static final String KEY_ID_EXTRA = "id_extra";
    public static final String KEY_ICON = "icon_name";
    public static final String KEY_DATE = "date_record";
    public static final String KEY_TIME = "time_record";
    public static final String KEY_CREATED_IN = "created_in";
    public static final String KEY_DATE_CREATION = "date_creation";
    public static final String KEY_DATE_NEXT = "next_date";
    public static final String KEY_DATE_INITIAL = "initial_date";
    public static final String KEY_DATE_FINAL = "final_date";
    public static final String KEY_POSITIVE = "positive_limit";
    public static final String KEY_NEGATIVE = "negative_limit";
    public static final String KEY_BALANCE_FINAL = "final_balance";
    public static final String KEY_CODE = "operation_code";
    public static final String KEY_REPEAT = "repeat_number";
    public static final String KEY_EACH = "each_number";
    public static final String KEY_NAME = "name";
    public static final String KEY_AUTOMATIC = "automatic";
    public static final String KEY_SHOW = "show_card";
    public static final String KEY_NAME2 = "key_name";

    public static final String BACKUP_MOVEMENTS = "backup_movements";
    public static final String BACKUP_CATEGORIES = "backup_categories";
    public static final String BACKUP_CURRENCIES = "backup_currencies";
    public static final String BACKUP_BUDGETS = "backup_budgets";
    public static final String BACKUP_PREFERENCES = "backup_preferences";
    public static final String BACKUP_ACCOUNTS = "backup_accounts";
    public static final String BACKUP_EXTRAS = "backup_extras";
    public static final String BACKUP_CARDVIEWS = "backup_cardviews";
    public static final String BACKUP_AUTOMATICS = "backup_automatics";

    /**
     * Values of the "server_action" extra; a missing extra reads as 0, which is UPLOAD_FILE.
     */
    public static final int UPLOAD_FILE = 0;
    public static final int GET_FILE_LIST = 2;
    public static final int UPLOAD_AUTOMATIC_BACKUP = 3;
    public static final int SEND_EMAIL_PASSWORD = 4;
    public static final int SEND_EMAIL_FILE = 5;

    /**
     * Passed to startActivityForResult in signIn and matched in onActivityResult, so other results
     * are ignored.
     */
    public static final int REQUEST_CODE_SIGN_IN = 1001;

    /**
     * Fixed once in onCreate; it picks the header texts, the onResume branch and the execute case.
     */
    private int action;
    private SharedPreferences preferences;
    private Context context;
    private Functions functions;
    private Dialog dlgProgress;
    private Button buttonClose;
    private ProgressBar progressAction;
    private TextView textEmail, textMessage;
    private CustomDialog customDialog;

    /**
     * Filled by processList from the server reply; the backups dialog adapter, item taps and
     * deleteBackups all read this same list.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList<>();
    /**
     * Set after a successful sign-in and shown in the backups dialog.
     */
    private String email;
    /**
     * onResume runs again when the sign-in activity returns, so without this flag sign-in would
     * relaunch in a loop.
     */
    private boolean isFirstOpen = true;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connection);
        context = ServerApi.this;
        customDialog = new CustomDialog(ServerApi.this);
        functions = new Functions(context);

        preferences = functions.getSharedPreferences();
        // With no extra this yields 0, so the activity behaves as UPLOAD_FILE.
        action = getIntent().getIntExtra("server_action", 0);

        progressAction = findViewById(R.id.progressAction);
        textEmail = findViewById(R.id.textEmail);
        textMessage = findViewById(R.id.textMessage);

        buttonClose = findViewById(R.id.buttonClose);
        // Hidden until showMessageFinal reveals it, so the close button only appears once an
        // operation has ended.
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(v -> onBackPressed());

        ImageView imageLogo = findViewById(R.id.imageLogo);
        TextView textTitle = findViewById(R.id.textTitle);

        // The email actions get the email logo and sending text; all others get the server logo,
        // with an upload or a loading message.
        if (action == SEND_EMAIL_FILE || action == SEND_EMAIL_PASSWORD){
            imageLogo.setImageResource(R.drawable.email_big);
            textTitle.setText(R.string.email);
            textMessage.setText(R.string.message_email_sending);
        } else {
            imageLogo.setImageResource(R.drawable.server);
            textTitle.setText(R.string.server);
            if (action == UPLOAD_FILE || action == UPLOAD_AUTOMATIC_BACKUP)
                textMessage.setText(R.string.message_dropbox_01);
            else
                textMessage.setText(R.string.message_progress_07);
        }

        // Left empty until onActivityResult writes the signed-in address.
        textEmail.setText("");
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes the activity; the fade animation then replaces the normal
        // exit transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the back key through onBackPressed so the fade transition also applies to
        // hardware back.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            onBackPressed();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume starts the chosen operation and later resumes do nothing.
        if (isFirstOpen){
            // Upload, automatic upload and listing need the account email from Google sign-in; the
            // password action instead reads its address from preferences.
            if (action == UPLOAD_FILE || action == UPLOAD_AUTOMATIC_BACKUP || action == GET_FILE_LIST) {
                signIn();
            } else if (action == SEND_EMAIL_PASSWORD){
                requestSendMailPassword();
            } else if (action == SEND_EMAIL_FILE) {
                signIn();
            }
            isFirstOpen = false;
        }
    }

    /**
     * Looks the account up by email; a success reply carries id_user and goes to execute, and any
     * non-success reply is treated as an unknown user and leads to createUser.
     */
    private void searchUser(String email){
        String url = getUrlServer(FUNC_SEARCH_USER);
        // An empty URL ends with a failed-connection message tagged code 5001 and sends no
        // request.
        if (!url.isEmpty()){
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
                    getUserObject(email),
                    response -> {
                        logMessage("searchUser(): " + response.toString());
                        if (isSuccess(response)) {
                            String idUser = getString(KEY_ID_USER, response);
                            execute(email, idUser);
                        } else {
                            // create new user
                            createUser(email);
                        }
                    },
                    error -> {
                        String message = "searchUser(): " + error.getMessage();
                        VolleyLog.d(TAG, message);
                        // Volley's error text is searched for the connection exception name; a
                        // match shows the localized failure with code 5002, and any other error
                        // shows the raw text.
                        if (message.contains("java.net.ConnectException")){
                            showMessageFinal(context.getString(R.string.message_failed_connection) + "\n\ncode = 5002");
                        } else {
                            showMessageFinal(message);
                        }
                    }
            );
            AppController.getInstance().addToRequestQueue(request, "searching_user");
        } else {
            showMessageFinal(context.getString(R.string.message_failed_connection) + "\n\ncode = 5001");
        }
    }

    /**
     * Takes the flow on once a user id is known; uploads need only idUser and listing needs only
     * email. SEND_EMAIL_FILE and SEND_EMAIL_PASSWORD have no case, because their paths never reach
     * here.
     */
    private void execute(String email, String idUser){
        switch (action){
            case UPLOAD_FILE:
                createBackup(idUser, false);
                break;
            case UPLOAD_AUTOMATIC_BACKUP:
                createBackup(idUser, true);
                break;
            case GET_FILE_LIST:
                getBackups(email);
                break;
        }
    }

    /**
     * Posts the flat createUserObject body; a success reply returns the new id_user and continues
     * exactly as a found user would, and a failure shows the server's "message" field.
     */
    private void createUser(String email){
        String url = getUrlServer(FUNC_CREATE_USER);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, url,
                createUserObject(email),
                response -> {
                    Log.i(TAG, "createUser(): " + response.toString());
                    if (isSuccess(response)) {
                        String idUser = getString(KEY_ID_USER, response);
                        execute(email, idUser);
                    } else
                        showMessageFinal(getString("message", response));
                },
                error -> {
                    VolleyLog.d(TAG, "createUser(): " + error.getMessage());
                    showMessageFinal("createUser(): " + error.getMessage());
                }
        );
        AppController.getInstance().addToRequestQueue(request, "searching_user");
    }

    /**
     * Asks the server for a new backup record, e.g. {id_user, created_in "V3", automatic "1"} for
     * an automatic upload. The id_backup in the reply is required before sendTables can post the
     * data.
     */
    private void createBackup(String idUser, boolean isAutomatic){
        JSONObject json = new JSONObject();
        insert(KEY_ID_USER, idUser, json);
        insert(KEY_CREATED_IN, "V3", json);
        insert(KEY_AUTOMATIC, isAutomatic ? "1" : "0", json);
        String url = getUrlServer(FUNC_CREATE_BACKUP);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json,
                response -> {
                    Log.d(TAG, "createBackup(): " + response.toString());
                    if (isSuccess(response)){
                        String idBackup = getString(KEY_ID_BACKUP, response);
                        sendTables(idBackup, isAutomatic);
                    } else
                        showMessageFinal(getString("message", response));
                },
                error -> {
                    VolleyLog.d(TAG, "createBackup(): " + error.getMessage());
                    showMessageFinal("createBackup(): " + error.getMessage());
                }
        );
        AppController.getInstance().addToRequestQueue(request, "creating_backup");
    }

    /**
     * Second upload step: wraps all local tables, serialized by CreateJsonFromTables for this
     * idBackup, under "content" and posts them to save_all_tables.
     */
    private void sendTables(String idBackup, boolean isAutomatic){
        Log.i(TAG, "sendTables()");
        JsonObjectRequest request;
        JSONObject json;

        // set id backup
        json = new JSONObject();
        insert(KEY_ID_BACKUP, idBackup, json);

        // set database
        try {
            // If serialization throws, the error is recorded and shown, and the method returns
            // before any network request.
            json.put("content", new CreateJsonFromTables(context, idBackup).build());
        } catch (JSONException e) {
            captureException("Failed to create json tables: ", e);
            showMessageFinal("Failed to create json tables: " + e.getMessage());
            return;
        }

        // to debug code
        writeToFile("jsonDatabase.txt", json.toString().getBytes());

        // send json
        String url = getUrlServer(FUNC_SAVE_ALL_TABLES);
        request = new JsonObjectRequest(Request.Method.POST, url, json,
                response -> {
                    Log.d(TAG, "sendTables(): " + response.toString());
                    if (isSuccess(response)) {
                        String message = context.getString(R.string.message_saved_backup);
                        // An automatic upload closes the activity silently on success; a manual
                        // one stays open showing the saved message and the close button.
                        if (isAutomatic)
                            onBackPressed();
                        else
                            showMessageFinal(message);
                    } else {
                        // On failure the server's "message" array is joined into one multi-line
                        // text by getMessageError.
                        showMessageFinal(getMessageError(response));
                    }
                },
                error -> {
                    VolleyLog.d(TAG, "sendTables(): " + error.getMessage());
                    showMessageFinal("sendTables(): " + error.getMessage());
                }
        );
        AppController.getInstance().addToRequestQueue(request, "sending_tables");
    }

    /**
     * Fetches one backup's tables by id; the progress dialog is opened first so that later
     * showMessageFinal calls write into it.
     */
    private void restore(String idBackup){
        showDialogProgress(R.string.message_dropbox_02);
        JsonObjectRequest request;
        JSONObject json;

        // set id backup
        json = new JSONObject();
        insert(KEY_ID_BACKUP, idBackup, json);

        // get database
        String url = getUrlServer(FUNC_GET_ALL_TABLES);
        request = new JsonObjectRequest(Request.Method.POST, url, json,
                response -> {
                    Log.i(TAG, "restore(): " + response.toString());
                    if (isSuccess(response)) {
                        // The reply and the progress dialog are handed to RestoreBackupFromJson,
                        // which runs in the background; this method shows no completion message
                        // itself.
                        new RestoreBackupFromJson(context, response, dlgProgress).executeOnBackground();
                        writeToFile("jsonResponse.txt", response.toString().getBytes());
                    } else {
                        showMessageFinal(getString("message", response));
                    }
                },
                error -> {
                    VolleyLog.d(TAG, "restore(): " + error.getMessage());
                    showMessageFinal("restore(): " + error.getMessage());
                }
        );
        AppController.getInstance().addToRequestQueue(request, "getting_backup_by_id");
    }

    /**
     * Sends the same user object as searchUser to get that user's backup list.
     */
    private void getBackups(String email){
        JsonObjectRequest request;
        JSONObject json;
        String url;

        // get list files
        url = getUrlServer(FUNC_GET_BACKUPS_FROM_USER);
        json = getUserObject(email);
        request = new JsonObjectRequest(Request.Method.POST, url, json,
                response -> {
                    Log.i(TAG, "getBackups(): " + response.toString());
                    // The reply goes to processList without a success check; a missing "content"
                    // array yields an empty list rather than an error.
                    processList(response);
                },
                error -> {
                    VolleyLog.d(TAG, "getBackups(): " + error.getMessage());
                    showMessageFinal("getBackups(): " + error.getMessage());
                }
        );
        AppController.getInstance().addToRequestQueue(request, "searching_backups_from_user");
    }

    /**
     * Rebuilds listFiles from the reply and then opens the list dialog. For example, a content
     * array of two objects produces two ModelFileBackup entries, built from each object's
     * id_backup, date_creation and created_in.
     */
    private void processList(JSONObject json) {
        JSONArray content = getContent(json);
        // Cleared first so that a repeated call cannot leave stale entries beside the new ones.
        listFiles.clear();
        for (int i=0; i<content.length(); i++){
            // The parameter variable is reused for each array element; an unreadable element
            // becomes an empty object, and its fields read as empty strings.
            json = getJSON(i, content);
            String idBackup = getString(KEY_ID_BACKUP, json);
            String dateCreation = getString(KEY_DATE_CREATION, json);
            String version = getString(KEY_CREATED_IN, json);
            listFiles.add(new ModelFileBackup(idBackup, dateCreation, version));
        }
        showDialogBackups();
    }

    /**
     * Reads the stored password and its recovery address from preferences and asks the server to
     * email them.
     */
    private void requestSendMailPassword(){
        Log.i(TAG, "requestSendMailPassword()");
        String url = getUrlServer(FUNC_FORGOT_PASSWORD);
        String password = preferences.getString("password", "");
        String email = preferences.getString("password_email", "");
        // With no stored address, the method ends with a message before building any request.
        if (email.isEmpty()){
            showMessageFinal("requestSendMailPassword(): " + context.getString(R.string.message_email_empty));
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
                getPasswordParams(email, password),
                response -> {
                    Log.i(TAG, "requestSendMailPassword(): " + response.toString());
                    if (isSuccess(response)) {
                        // The confirmation text has the destination address appended directly to
                        // it.
                        showMessageFinal(context.getString(R.string.password_message) + email);
                    } else
                        showMessageFinal(context.getString(R.string.message_error_try_again));
                },
                error -> {
                    VolleyLog.d(TAG, "requestSendMailPassword(): " + error.getMessage());
                    showMessageFinal("requestSendMailPassword(): " + error.getMessage());
                }
        );
        AppController.getInstance().addToRequestQueue(request, "sending_email_to_recover_password");
    }

    /**
     * Sends the ids of every entry in listFiles, not a selection. For example, entries with ids 7
     * and 9 give {"content": ["7","9"]}.
     */
    private void deleteBackups(){
        // Opens the progress dialog first, so that the views used by showMessageFinal are the
        // dialog's.
        showDialogProgress(R.string.message_deleting_backups);
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (ModelFileBackup file : listFiles)
                array.put(file.getIdBackup());
            json.put("content", array);
        } catch (JSONException e) {
            captureException("Failed to create json list: ", e);
            showMessageFinal("Failed to create json list: " + e.getMessage());
            return;
        }
        String url = getUrlServer(FUNC_DELETE_BACKUPS);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json,
                response -> {
                    Log.i(TAG, "deleteBackups(): " + response.toString());
                    if (!isSuccess(response)) {
                        showMessageFinal(context.getString(R.string.message_error_try_again));
                        return;
                    }
                    // On success the user gets a toast and the activity closes, skipping the
                    // final-message state.
                    functions.toast(R.string.message_deleted_backups);
                    onBackPressed();
                },
                error -> {
                    VolleyLog.d(TAG, "deleteBackups(): " + error.getMessage());
                    showMessageFinal("deleteBackups(): " + error.getMessage());
                }
        );
        AppController.getInstance().addToRequestQueue(request, "deleting_backup_by_id");
    }

    // used by requestSendMailFile
    private byte[] getFileBytes(File file) {
        // Sizes the buffer from file.length() cast to int and fills it with a single read call. On
        // IOException the failure is recorded and the array is returned as allocated.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            fileInputStream.read(bytes);
        } catch (IOException ex) {
            captureException("getBody()", ex);
        }
        return bytes;
    }

    private void logMessage(String message){
        Log.i(TAG, message);
    }

    /**
     * Writes the message to the log and sends the exception to Crashlytics; it never rethrows, so
     * callers must choose their own fallback.
     */
    private void captureException(String message, Exception e){
        Log.e(TAG, message);
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Emails a local file via a multipart upload; the path comes from the "server_file_path"
     * extra.
     */
    private void requestSendMailFile(final String email){
        Log.i(TAG, "requestSendMailFile()");
        String filePath = getIntent().getStringExtra("server_file_path");
        File file;
        // A null path and a path to a missing file both end in the same message, and the path is
        // appended when it is known.
        if (filePath != null){
            file = new File(filePath);
            if (!file.exists()){
                showMessageFinal("requestSendMailFile(): " + context.getString(R.string.message_attention_13)
                        + "\n" + filePath);
                return;
            } else {
                Log.i(TAG, "file exist: " + filePath);
            }
        } else {
            showMessageFinal("requestSendMailFile(): " + context.getString(R.string.message_attention_13));
            return;
        }

        // The base address comes from the "gastos.url.server" system property, with a built-in
        // default, but this request uses the mail script instead of the apicall endpoint.
        String url = System.getProperty("gastos.url.server", "https://backup-server.example") + "/api-db/requestMail.php";
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, url,
                response -> {
                    try {
                        // The multipart reply arrives as raw bytes and is decoded to a string
                        // before being parsed as JSON; a parse failure is recorded and its text
                        // shown.
                        JSONObject json = new JSONObject(new String(response.data));
                        if (isSuccess(json)){
                            showMessageFinal(context.getString(R.string.message_email_sent));
                            // A second message view is revealed only after a successful send.
                            findViewById(R.id.textMessage2).setVisibility(View.VISIBLE);
                        } else {
                            showMessageFinal(context.getString(R.string.message_email_fail));
                        }
                    } catch (JSONException e) {
                        captureException("requestSendMailFile(): ", e);
                        showMessageFinal("requestSendMailFile(): " + e.getMessage());
                    }
                },
                error -> {
                    VolleyLog.d(TAG, "requestSendMailFile(): " + error.getMessage());
                    showMessageFinal("requestSendMailFile(): " + error.getMessage());
                }) {
            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
                params.put("file", new VolleyMultipartRequest.DataPart(file.getName(), getFileBytes(file),
                        "text/plain"));
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("subject", file.getName());
                params.put("message", context.getString(R.string.message_email_body));
                params.put("footer", context.getString(R.string.message_email_footer));
                params.put("support_email", context.getString(R.string.support_email));
                params.put("app_name", context.getString(R.string.app_name));
                params.put("icon_name", "daily_expenses_3");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "sending_file_to_server");
    }

    // Google sign-in
    /////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the sign-in request code is handled; any result other than RESULT_OK shows the
        // authentication error.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // Google Sign In was successful
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    // Stored in the field so that showDialogBackups can display it later.
                    email = Objects.requireNonNull(account).getEmail();
                    textEmail.setText(email);
                    // Emailing a file needs only the address; every other signed-in action first
                    // resolves the server user id through searchUser.
                    if (action == SEND_EMAIL_FILE)
                        requestSendMailFile(email);
                    else
                        searchUser(email);
                    logMessage("Signed in successfully: " + email);
                } catch (ApiException e) {
                    captureException("signInResult failed code:", e);
                    showMessageFinal(context.getString(R.string.message_authentication_error));
                }
            } else {
                showMessageFinal(context.getString(R.string.message_authentication_error));
            }
        }
    }

    /**
     * Requests the default sign-in with email scope and launches the account picker; the outcome
     * returns asynchronously to onActivityResult under REQUEST_CODE_SIGN_IN.
     */
    private void signIn() {
        logMessage("signIn()");
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);
        Intent signInIntent = signInClient.getSignInIntent();
        startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
    }

    // Functions
    ////////////

    private void showMessageFinal(String message){
        logMessage(message);
        textMessage.setText(message);
        buttonClose.setVisibility(View.VISIBLE);
        progressAction.setVisibility(View.GONE);
    }

    @SuppressLint("SetTextI18n")
    private void showDialogBackups(){
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_backups, true);
        TextView titleDialog = customDialog.setTitleDialog(R.id.titleDialog);
        TextView textEmail = customDialog.setTextDialog(R.id.textEmail);
        ListView listBackups = customDialog.setListViewDialog(R.id.listBackups, 1);
        Button buttonDeleteAll = customDialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        if (listFiles.isEmpty())
            buttonDeleteAll.setEnabled(false);

        titleDialog.setText(R.string.server);
        textEmail.setText(email);
        listBackups.setAdapter(new AdapterFileBackup(context, listFiles, 1));
        listBackups.setOnItemClickListener(
                (parent, view, position, id) -> showDialogRestoreBackup(listFiles.get(position).getIdBackup()));
        buttonDeleteAll.setOnClickListener(v -> showDialogDeleteBackups());
        // Closing the dialog, by its button or by any dismissal, also finishes the activity.
        buttonClose.setOnClickListener(v -> {
            dialog.dismiss();
            onBackPressed();
        });
        dialog.setOnDismissListener(dialog1 -> {
            dialog1.dismiss();
            onBackPressed();
        });
    }

    /**
     * Confirmation for deleting every listed backup; choosing yes starts deleteBackups before this
     * dialog is dismissed.
     */
    private void showDialogDeleteBackups(){
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textBody.setText(R.string.message_question_10);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);
        buttonOk.setOnClickListener(v -> {
            deleteBackups();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Asks for confirmation before restoring the given backup; the dialog is dismissed first, then
     * restore opens its own progress dialog.
     */
    private void showDialogRestoreBackup(String idBackup) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textBody.setText(R.string.message_question_04);
        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            restore(idBackup);
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    @SuppressLint("InflateParams")
    private void showDialogProgress(int message){
        dlgProgress = new Dialog(context);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        dlgProgress.setCancelable(true);
        dlgProgress.show();

        ImageView imageLogo = dlgProgress.findViewById(R.id.imageLogo);
        TextView textTitle = dlgProgress.findViewById(R.id.textTitle);
        imageLogo.setImageResource(R.drawable.server);
        textTitle.setText(R.string.server);

        progressAction = dlgProgress.findViewById(R.id.progressAction);
        textMessage = dlgProgress.findViewById(R.id.textMessage);
        TextView textFileName = dlgProgress.findViewById(R.id.textFileName);
        textFileName.setVisibility(View.GONE);

        textMessage.setText(message);

        buttonClose = dlgProgress.findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(v -> dlgProgress.dismiss());
    }

    // JSON
    ///////

    private JSONObject getPasswordParams(String email, String password){
        Log.i(TAG, "getPasswordParams()");
        JSONObject json = new JSONObject();
        try {
            String title = context.getString(R.string.app_name);
            String textSubject = context.getString(R.string.password_recover);
            String message = context.getString(R.string.password_text_2);
            json.put("email", email);
            json.put("password", password);
            json.put("subject", title + ": " + textSubject);
            json.put("message", message + " " + password);
        } catch (JSONException e) {
            captureException("Failed to get json password: ", e);
        }
        Log.i(TAG, "json: password params created");
        return json;
    }

    /**
     * A missing or non-array "content" gives an empty array, so loops over it run zero times.
     */
    private JSONArray getContent(JSONObject json){
        JSONArray content;
        try {
            content = json.getJSONArray("content");
        } catch (JSONException e) {
            captureException("getContent(): ", e);
            content = new JSONArray();
        }
        return content;
    }

    /**
     * An element that is absent or not an object is replaced by an empty JSONObject after being
     * recorded.
     */
    private JSONObject getJSON(int position, JSONArray array){
        JSONObject json;
        try {
            json = array.getJSONObject(position);
        } catch (JSONException e) {
            captureException("getJSON(): ", e);
            json = new JSONObject();
        }
        return json;
    }

    /**
     * A missing key reads as an empty string, and the failure is recorded instead of being thrown.
     */
    private String getString(String key, JSONObject json){
        String value;
        try {
            value = json.getString(key);
        } catch (JSONException e) {
            value = "";
            captureException("getString(): ", e);
        }
        return value;
    }

    /**
     * A missing or non-boolean "success" counts as false, so malformed replies take each caller's
     * failure branch.
     */
    private boolean isSuccess(JSONObject json){
        boolean success;
        try {
            success = json.getBoolean("success");
        } catch (JSONException e) {
            success = false;
            captureException("isSuccess(): ", e);
        }
        return success;
    }

    /**
     * A put that throws is recorded and the key is simply left out of the object.
     */
    private void insert(String key, String value, JSONObject json){
        try {
            json.put(key, value);
        } catch (JSONException e) {
            captureException("Failed to insert: " + value + " in key: " + key, e);
        }
    }

    // Preferences, JSON
    ////////////////////

    private String getUrlServer(String func){
        return System.getProperty("gastos.url.server", "https://backup-server.example") + "/api-db/dbAPI.php?apicall=" + func;
    }

    /**
     * Nests licence state, app version, the stored country and city and the device identifiers
     * under "content", beside the top-level email and the version "V3".
     */
    private JSONObject getUserObject(String email){
        JSONObject json = new JSONObject();
        JSONObject content = new JSONObject();

        try {
            content.put("license", new PurchaseManager(context).isLicensed() ? "1" : "0");
            content.put("android_v3", "1");
            content.put("version_v3", functions.getAppVersion());
            content.put("country_code", preferences.getString("user_country_code", ""));
            content.put("city", preferences.getString("user_city", ""));
            content.put("device_name", Build.DEVICE);
            content.put("device_model", Build.MODEL);
            content.put("device_os_version", Build.VERSION.RELEASE);

            json.put("email", email);
            json.put("version", "V3");
            json.put("content", content);
        } catch (JSONException e) {
            captureException("Failed to get json user: ", e);
        }
        return json;
    }

    /**
     * Flat registration body: the platform flags mark Android v3 as "1" and the other platforms as
     * "0" or empty, and the password is sent empty.
     */
    private JSONObject createUserObject(String email){
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("password", "");
            json.put("license", new PurchaseManager(context).isLicensed() ? "1" : "0");
            json.put("android_v2", "0");
            json.put("android_v3", "1");
            json.put("ios", "0");
            json.put("version_v2", "");
            json.put("version_v3", functions.getAppVersion());
            json.put("version_ios", "");
            json.put("country_code", preferences.getString("user_country_code", ""));
            json.put("city", preferences.getString("user_city", ""));
            json.put("device_name", Build.DEVICE);
            json.put("device_model", Build.MODEL);
            json.put("device_os_version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            captureException("Failed to create json user: ", e);
        }
        return json;
    }

    /**
     * Joins the reply's "message" array after a fixed header. For example, ["a","b"] gives the
     * header, then "a\nb" with no trailing newline. If "message" is not an array, only the header
     * is returned.
     */
    private String getMessageError(JSONObject json){
        StringBuilder result = new StringBuilder("The server reports some errors:\n");
        try {
            JSONArray array = json.getJSONArray("message");
            for (int i=0; i<array.length(); i++){
                result.append(array.get(i));
                if (i<array.length()-1)
                    result.append("\n");
            }
        } catch (JSONException e) {
            captureException("Failed to get message error: ", e);
        }
        return result.toString();
    }

    /**
     * Writes the bytes to a file of this name in the FileManager temporary folder, replacing any
     * earlier file of that name; an IOException is only recorded.
     */
    private void writeToFile(String fileName, byte[] body){
        Log.i(TAG, "writeToFile()");
        File folderTemp, file;
        FileOutputStream fos;
        try {
            folderTemp = new FileManager(context).getFolderTemporary();
            file = new File(folderTemp, fileName);
            fos = new FileOutputStream(file);
            fos.write(body);
            fos.close();
        } catch (IOException e) {
            captureException("File write failed: ", e);
        }
    }

}

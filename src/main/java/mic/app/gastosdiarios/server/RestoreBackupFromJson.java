/*
 * Writes a downloaded backup JSON back into the local tables on a worker thread, then reports the
 * outcome in the progress dialog on the main thread. restore() walks the same SECTIONS map used to
 * build the backup, and each table present in the JSON is cleared and refilled. Everything runs in
 * one transaction, so a single bad row leaves all tables as they were. The dialog must already
 * contain textMessage, progressAction and buttonClose.
 */
package mic.app.gastosdiarios.server;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RestoreBackupFromJson {

    private static final String TAG = "RESTORE_JSON_TABLES";

    private final Context context;
    private final JSONObject json;
    private final Dialog dlgProgress;

    RestoreBackupFromJson(Context context, JSONObject json, Dialog dlgProgress) {
        this.context = context;
        this.json = json;
        this.dlgProgress = dlgProgress;
    }

    void executeOnBackground() {
        // Each call makes a new single-thread executor and runs one restore on it.
        Executors.newSingleThreadExecutor().execute(() -> {
            boolean success = restore();
            // showResult touches views, so it is posted to the main looper rather than run on the
            // worker thread.
            new Handler(Looper.getMainLooper()).post(() -> showResult(success));
        });
    }

    // Each table the backup holds is emptied and refilled with its rows, all in one transaction.
    private boolean restore() {
        Database database = new Database(context);
        SQLiteDatabase db = database.getWritableDatabase();
        // One transaction covers every section; unless it is marked successful, the deletes and
        // inserts are undone.
        db.beginTransaction();
        try {
            for (String[] section : CreateJsonFromTables.SECTIONS) {
                JSONArray rows = json.optJSONArray(section[0]);
                // A section missing from the JSON leaves its table untouched rather than empty.
                if (rows == null) continue;
                List<String> columns;
                // A limit of "0" returns no rows but still gives the table's column names, which
                // are used to filter the JSON keys.
                try (Cursor cursor = db.query(section[1], null, null, null, null, null, null, "0")) {
                    columns = Arrays.asList(cursor.getColumnNames());
                }
                // The old rows are deleted only after the column list has been read, and inside
                // the transaction, so a later failure brings them back.
                db.delete(section[1], null, null);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Keys with no matching column are skipped, so a backup with extra fields
                        // still inserts its known columns.
                        if (!columns.contains(key)) continue;
                        Object value = row.get(key);
                        // Double or Float JSON values are stored as REAL and other Numbers as
                        // INTEGER. Everything else, booleans included, is stored as text through
                        // toString().
                        if (value instanceof Double || value instanceof Float) values.put(key, ((Number) value).doubleValue());
                        else if (value instanceof Number) values.put(key, ((Number) value).longValue());
                        else values.put(key, value.toString());
                    }
                    // insertOrThrow raises SQLException on a constraint failure, which jumps to
                    // the catch and abandons the whole restore.
                    db.insertOrThrow(section[1], null, values);
                }
                Log.i(TAG, section[1] + ": " + rows.length() + " rows restored");
            }
            // Only reached when every section went through, so the commit is all or nothing.
            db.setTransactionSuccessful();
            return true;
        } catch (JSONException | SQLException e) {
            // A malformed row or failed insert ends as false, after the error is logged and sent
            // to Crashlytics.
            Log.e(TAG, "restore(): " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } finally {
            // Commits if marked successful and rolls back otherwise, then closes the database in
            // both cases.
            db.endTransaction();
            database.closeDatabase();
        }
    }

    private void showResult(boolean success) {
        TextView textMessage = dlgProgress.findViewById(R.id.textMessage);
        // Shows the success or failure message, then hides the spinner and shows the close button
        // so the user can dismiss the dialog.
        textMessage.setText(success ? R.string.message_information_02 : R.string.message_attention_04);
        dlgProgress.findViewById(R.id.progressAction).setVisibility(View.GONE);
        dlgProgress.findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
    }
}

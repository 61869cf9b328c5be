/*
 * Serializes the local backup tables into one JSONObject for upload. The object holds the backup
 * id and, for each section in SECTIONS, an array with one JSON object per table row. SECTIONS is
 * also read by RestoreBackupFromJson, so the same key-to-table map drives both backup and restore.
 */
package mic.app.gastosdiarios.server;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import mic.app.gastosdiarios.files.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CreateJsonFromTables {

    private static final String TAG = "CREATE_JSON_TABLES";

    // Backup section on the server -> local table
    static final String[][] SECTIONS = {
            {ServerApi.BACKUP_MOVEMENTS, "table_movements"},
            {ServerApi.BACKUP_CATEGORIES, "table_categories"},
            {ServerApi.BACKUP_CURRENCIES, "table_currencies"},
            {ServerApi.BACKUP_BUDGETS, "table_budgets"},
            {ServerApi.BACKUP_PREFERENCES, "table_preferences"},
            {ServerApi.BACKUP_ACCOUNTS, "table_accounts"},
            {ServerApi.BACKUP_EXTRAS, "table_records"},
            {ServerApi.BACKUP_CARDVIEWS, "table_cardviews"},
            {ServerApi.BACKUP_AUTOMATICS, "table_automatics"}
    };

    /**
     * Used only to open the Database inside build().
     */
    private final Context context;
    /**
     * Written under KEY_ID_BACKUP so that the server can identify this backup.
     */
    private final String idBackup;

    CreateJsonFromTables(Context context, String idBackup) {
        this.context = context;
        this.idBackup = idBackup;
    }

    // Every row of every backed-up table, as {column: value}; NULL values are left out.
    JSONObject build() throws JSONException {
        JSONObject content = new JSONObject();
        // The id goes in first, so it is present even when every table fails.
        content.put(ServerApi.KEY_ID_BACKUP, idBackup);
        Database database = new Database(context);
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            // Tables are read one at a time in SECTIONS order, and each one gets its own row
            // array.
            for (String[] section : SECTIONS) {
                JSONArray rows = new JSONArray();
                // Passing null for every argument reads all columns of all rows;
                // try-with-resources closes the cursor even when a JSON put fails.
                try (Cursor cursor = db.query(section[1], null, null, null, null, null, null)) {
                    while (cursor.moveToNext()) {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String column = cursor.getColumnName(i);
                            // Only INTEGER, FLOAT and STRING cells are copied, so BLOB columns are
                            // dropped along with NULLs.
                            switch (cursor.getType(i)) {
                                case Cursor.FIELD_TYPE_INTEGER:
                                    // Integers are read as long, so values past the int range keep
                                    // their full size.
                                    row.put(column, cursor.getLong(i));
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    row.put(column, cursor.getDouble(i));
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    row.put(column, cursor.getString(i));
                                    break;
                            }
                        }
                        rows.put(row);
                    }
                } catch (SQLiteException e) {
                    Log.i(TAG, "table not backed up: " + section[1] + " (" + e.getMessage() + ")");
                    continue;
                }
                // Reached only after the whole table was read, so the output never holds a partial
                // array.
                content.put(section[0], rows);
            }
        } finally {
            // Runs on success and on JSONException alike, so the database is always closed.
            database.closeDatabase();
        }
        return content;
    }
}

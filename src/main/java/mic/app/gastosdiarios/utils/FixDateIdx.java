/*
 * Rewrites the time and date_idx columns of table_movements rows whose year is '2020' on a
 * background thread. A non-cancelable progress dialog covers the screen meanwhile. When the loop
 * ends, a task on the main thread shows a toast and closes the dialog.
 */
package mic.app.gastosdiarios.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;

public class FixDateIdx {

    private static final String TAG = "FIX_DATE_IDX";
    private final Context context;
    private final Functions functions;
    private final Database database;
    /**
     * Kept as a field so the background task can reach it and dismiss it from the main thread.
     */
    private ProgressDialog progressDialog;

    public FixDateIdx(Context context) {
        Log.i(TAG, "FixDateIdx()");

        this.context = context;
        functions = new Functions(context);
        database = new Database(context);
    }

    public void executeOnBackground() {
        Log.i(TAG, "executeOnBackground()");

        // The dialog is created and shown here, so this method must be called on the UI thread.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.dialog_progress));
        progressDialog.setMessage(context.getString(R.string.message_progress_05));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // shutdown() right after execute() still lets the queued task run to the end; after that,
        // the thread stops.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            int total = 0;
            String query = "SELECT * FROM table_movements WHERE year = '2020'";
            Cursor cursor = database.getCursor(query);
            Log.i(TAG, "query(): " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    int id = database.getInteger(cursor, "_id");
                    String time = database.getString(cursor, "time");
                    String date = database.getString(cursor, "date");

                    // Revisar el campo tiempo que se actualizo con el formato 12:22 PM.
                    if (time.length() == 14) {
                        String newTime = "12:22:22";
                        String dateIdx = functions.getDateIdx(date, newTime);
                        database.update("table_movements", "time",
                                "12:22 pm", "_id ='" + id + "'");
                        database.update("table_movements", "date_idx",
                                dateIdx, "_id ='" + id + "'");
                        total++;
                    }
                    // 12:22 pm
                    if (time.contains("pm")) {
                        String dateIdx = functions.getDateIdx(date, time);
                        database.update("table_movements", "date_idx",
                                dateIdx, "_id ='" + id + "'");
                        total++;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            Log.i(TAG, "updated records: " + total);
            // Toasts and dialogs must be handled on the main thread, so this work is posted to the
            // main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                functions.toast(R.string.message_toast_01);
                progressDialog.dismiss();
            });
        });
        executor.shutdown();
    }
}

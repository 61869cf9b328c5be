/*
 * On a single background thread, reads every movement's id and date, computes the week with
 * Functions.getWeekInteger and writes it back row by row, while a progress dialog that can't be
 * cancelled covers the screen. When the loop ends or throws, the main thread closes the dialog,
 * starts the main screen if the extra asked for it, and finishes.
 */
package mic.app.gastosdiarios.activities;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Functions;

/**
 * One-time update: recomputes the week number stored with each movement from its date. With the
 * extra "start_activity_main" it opens the main screen when it ends.
 */
public class ActivityUpdateWeeks extends AppCompatActivity {

    private static final String TAG = "UPDATE_WEEKS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean startActivityMain = getIntent().getBooleanExtra("start_activity_main", false);

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.dialog_progress));
        // It can't be cancelled, so the user can't leave while rows are being rewritten.
        progressDialog.setCancelable(false);
        progressDialog.show();

        Functions functions = new Functions(this);
        Database database = new Database(this);
        // The database work runs off the main thread so the progress dialog stays responsive.
        Executors.newSingleThreadExecutor().execute(() -> {
            SQLiteDatabase db = database.getWritableDatabase();
            try (Cursor cursor = db.rawQuery("SELECT _id, date FROM table_movements", null)) {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("week", functions.getWeekInteger(cursor.getString(1)));
                    // Each row is updated separately by _id, so a failure part-way leaves the rows
                    // before it already rewritten.
                    db.update("table_movements", values, "_id = ?", new String[]{cursor.getString(0)});
                }
            } catch (RuntimeException e) {
                // A failure is only logged, and the screen still closes the same way as on
                // success.
                Log.i(TAG, "Error: " + e.getMessage());
            }
            // The dialog and activity calls must run on the main thread, hence the post from the
            // worker.
            new Handler(Looper.getMainLooper()).post(() -> {
                progressDialog.dismiss();
                if (startActivityMain) {
                    Intent intent = new Intent(this, ActivityMain.class);
                    // CLEAR_TOP brings an existing main screen forward and closes the activities
                    // above it instead of stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            });
        });
    }
}

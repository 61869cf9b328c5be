/*
 * Fills the database with a year of generated movements for the first selected account while a
 * non-cancelable progress dialog is shown. The work runs on a fresh single-thread executor, which
 * reads the account and its income and expense categories and then walks back one day at a time
 * from today for 365 days. For each day it writes through `write`, inside one SQLite transaction.
 * `write` picks the category, amount and time of one movement at random. When the loop ends, the
 * toast and the dialog dismissal are posted back to the main thread.
 */
package mic.app.gastosdiarios.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Functions;

/**
 * Test mode: fills an empty movement table with a year of random movements of the first
 * selected account, one income on each first of month and up to two expenses a day.
 */
public class FillDatabase {

    private static final String TAG = "FILL_DATABASE";
    private final Context context;

    public FillDatabase(Context context) {
        this.context = context;
    }

    public void executeOnBackground() {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.dialog_progress));
        progressDialog.setMessage(context.getString(R.string.message_progress_02));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // A new executor is created on each call; the lambda captures `progressDialog` so the
        // main-thread post at the end can dismiss it.
        Executors.newSingleThreadExecutor().execute(() -> {
            Database database = new Database(context);
            Functions functions = new Functions(context);
            String account = database.getFirstSelectedAccount();
            // The category lists are read only after `createCategories`, since `write` calls
            // `random.nextInt(categories.size())`, which throws IllegalArgumentException on an
            // empty list.
            database.createCategories(account);
            List<String> incomes = database.getCategories(account, "+");
            List<String> expenses = database.getCategories(account, "-");
            Random random = new Random();
            Calendar calendar = Calendar.getInstance();
            int total = 0;
            SQLiteDatabase db = database.getWritableDatabase();
            // All inserts share one transaction. If any write throws, `endTransaction` runs
            // without `setTransactionSuccessful` and the whole batch is rolled back instead of
            // leaving a partial year.
            db.beginTransaction();
            try {
                // The calendar starts at the current day and is moved back at the end of each
                // pass, so the dates covered are today and the 364 days before it.
                for (int day = 0; day < 365; day++) {
                    // `Calendar.MONTH` is zero-based, hence the +1. The fields are zero-padded to
                    // two, two and four digits in day/month/year order, with `Locale.US` keeping
                    // the digits ASCII.
                    String date = String.format(Locale.US, "%02d/%02d/%04d", calendar.get(Calendar.DAY_OF_MONTH),
                            calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
                    // One income is written on each first day of a month, so the 365 days hold 12
                    // or 13 incomes depending on where today falls.
                    if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
                        write(database, functions, random, account, incomes, "+", 3000, date);
                        total++;
                    }
                    // `nextInt(3)` yields 0, 1 or 2, so each day gets at most two expenses and may
                    // get none.
                    for (int i = random.nextInt(3); i > 0; i--) {
                        write(database, functions, random, account, expenses, "-", 100, date);
                        total++;
                    }
                    calendar.add(Calendar.DAY_OF_YEAR, -1);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // `total` counts every `write` call made, incomes plus expenses.
            Log.i(TAG, "records: " + total);
            // Toasts and dialogs must be touched on the UI thread, so the finish is posted to the
            // main looper rather than run on the executor thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                functions.toast(R.string.message_toast_01);
                progressDialog.dismiss();
            });
        });
    }

    private void write(Database database, Functions functions, Random random, String account, List<String> categories,
                       String sign, int maximum, String date) {
        // `nextDouble()` is in [0, 1), so the amount lies in [1, maximum + 1). For example, with
        // `maximum` 100 and a draw of 0.5 it is 1 + 50 = "51.00". `Locale.US` forces a dot as the
        // decimal separator.
        String category = categories.get(random.nextInt(categories.size()));
        String amount = String.format(Locale.US, "%.2f", 1 + random.nextDouble() * maximum);
        // The hour is 0 to 23 and the minute 0 to 59. The AM/PM marker is derived from the same
        // hour so the formatted time stays consistent.
        int hour = random.nextInt(24);
        String time = functions.getTime(hour, random.nextInt(60), functions.getAmPm(hour));
        database.writeMovement(0, account, category, amount, sign, "test", date, time, "", "", true, false);
    }
}

/*
 * Resets the database to its default contents while keeping the currency code. On a background
 * thread it reads the stored ISO code, using USD if none is stored. Inside one transaction it then
 * empties every table in `TABLES` and recreates the default categories, accounts, budgets, card
 * views and currencies before applying the kept code. The progress dialog is dismissed and a toast
 * shown on the main thread afterwards.
 */
package mic.app.gastosdiarios.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Functions;

/**
 * Deletes all data and creates the default data again, keeping the app currency.
 */
public class ResetDatabase {

    /**
     * The tables emptied by the reset, including the preferences table, are listed here. A table
     * left out of this array keeps its rows through the reset.
     */
    private static final String[] TABLES = {"table_movements", "table_categories", "table_accounts", "table_budgets",
            "table_automatics", "table_cardviews", "table_currencies", "table_preferences", "table_records"};
    private final Context context;

    public ResetDatabase(Context context) {
        this.context = context;
    }

    public void executeOnBackground() {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.dialog_progress));
        progressDialog.setMessage(context.getString(R.string.message_progress_05));
        progressDialog.setCancelable(false);
        progressDialog.show();
        Executors.newSingleThreadExecutor().execute(() -> {
            Database database = new Database(context);
            // The code is read before any table is reset, because afterwards the stored value may
            // no longer be there.
            String isoCode = database.getISOCode();
            if (isoCode.isEmpty()) isoCode = "USD";
            SQLiteDatabase db = database.getWritableDatabase();
            db.beginTransaction();
            try {
                // If any reset or create call throws, the transaction ends unsuccessful and
                // everything is rolled back, so the user never sees half-emptied tables.
                for (String table : TABLES) database.resetTable(table);
                database.createCategories(context.getString(R.string.cash));
                database.createAccounts(true);
                database.createBudgets();
                database.createCardviews();
                database.createCurrencies();
                // The currency is applied only after the accounts and currencies have been
                // recreated in this transaction.
                database.updateCurrencyAccounts(isoCode);
                database.setISOCode(isoCode);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // The UI feedback is posted to the main looper because this lambda runs on the
            // executor thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                new Functions(context).toast(R.string.message_toast_03);
                progressDialog.dismiss();
            });
        });
    }
}

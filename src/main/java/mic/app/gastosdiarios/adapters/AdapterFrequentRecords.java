/*
 * Binds rows of a frequent-operations cursor to row_detail views. bindRow gets a category icon
 * looked up by category, sign and account, the title, and the account joined to the frequency
 * name. bindView then adds the amount with an income or expense sign icon, and either the next
 * date or the inactive text.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Rows of table_automatics: category icon, title, account and frequency, the amount with its
 * sign, and the next date (or "inactive" when the operation is off).
 */
public class AdapterFrequentRecords extends AdapterBaseCursor {
    private final Database database;
    private final Functions functions;
    private final Currency currency;
    private final List<String> listFrequencies;

    public AdapterFrequentRecords(Context context, Cursor cursor, Database database, Functions functions) {
        super(context, cursor);
        this.database = database;
        this.functions = functions;
        this.currency = new Currency(context);
        // The period column indexes this list directly; for example, period 0 shows its first
        // entry.
        this.listFrequencies = functions.getListFromResource(R.array.frequent_list);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        String account = database.getString(cursor, "account");
        String sign = database.getString(cursor, "sign");
        // The last argument is false here, while AdapterList passes the row's transfer flag.
        int icon = database.getCategoryIcon(database.getString(cursor, "category"), sign, account, false);
        bindRow(view, theme, icon, database.getString(cursor, "title"),
                account + " - " + listFrequencies.get(database.getInteger(cursor, "period")));

        TextView textAmount = view.findViewById(R.id.textAmount);
        textAmount.setText(currency.format(database.getDouble(cursor, "amount")));
        textAmount.setTextColor(theme.getTextColor());
        // Any sign other than "+" gets the expense icon.
        int signIcon = sign.equals("+") ? R.drawable.sign_xsmall_income : R.drawable.sign_xsmall_expense;
        // The sign icon sits at the right of the amount text; the zeros leave the other sides
        // empty.
        textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, signIcon, 0);

        TextView textNext = view.findViewById(R.id.textInfo);
        // Only enabled operations show a date, converted by getDateToDisplay from the stored
        // next_date.
        if (database.getBoolean(cursor, "enabled")) {
            textNext.setText(functions.getDateToDisplay(database.getString(cursor, "next_date")));
        } else {
            textNext.setText(R.string.operations_inactive);
        }
        textNext.setTextColor(theme.getRowTextDiscreteColor());
    }
}

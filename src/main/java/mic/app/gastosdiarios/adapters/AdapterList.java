/*
 * Binds rows of a movements cursor to row_detail views. newView shrinks the title and amount text
 * once when textSize is TEXT_SMALL. bindView fills icon, category and detail through bindRow, then
 * decides which currency formats the amount, picks a sign icon sized for tablet or phone, and
 * writes the date and time.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Rows of table_movements: category icon, category, detail (after the account when showAccount),
 * the amount in the movement's currency with its sign, and date and time. textSize 0 is small
 * text, any other value normal text.
 */
public class AdapterList extends AdapterBaseCursor {
    private static final int TEXT_SMALL = 0;
    private final Database database;
    private final Functions functions;
    private final Currency currency;
    private final int textSize;
    private final boolean showAccount;
    private final boolean isTablet;

    public AdapterList(Context context, Cursor cursor, Database database, Functions functions,
                       Currency currency, int textSize, boolean showAccount) {
        super(context, cursor);
        this.database = database;
        this.functions = functions;
        this.currency = currency;
        this.textSize = textSize;
        this.showAccount = showAccount;
        // Read once here, so each bind uses the stored value instead of asking functions again.
        this.isTablet = functions.isTablet();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        // Only the small case changes sizes; other values keep the layout's own sizes. Because
        // newView runs only for fresh views, the change lasts as long as the view does.
        if (textSize == TEXT_SMALL) {
            ((TextView) view.findViewById(R.id.textRow)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            ((TextView) view.findViewById(R.id.textAmount)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        String account = database.getString(cursor, "account");
        String category = database.getString(cursor, "category");
        String sign = database.getString(cursor, "sign");
        String detail = database.getString(cursor, "detail");
        String isoCode = database.getString(cursor, "iso_code");
        boolean isTransfer = database.getBoolean(cursor, "transfer");

        int icon = database.getCategoryIcon(category, sign, account, isTransfer);
        // For example, account Cash with detail Lunch shows "Cash  Lunch" when showAccount is set,
        // and just "Lunch" otherwise.
        bindRow(view, theme, icon, category, showAccount ? account + "  " + detail : detail);

        // An empty iso_code means the account's currency; another currency than the one in use is
        // shown with its own code and symbol.
        if (isoCode.isEmpty()) {
            isoCode = database.getISOCodeFromAccount(account);
        }
        double amount = database.getDouble(cursor, "amount");
        TextView textAmount = view.findViewById(R.id.textAmount);
        // Default formatting is used when the account gives no code either, or when the code
        // matches the current currency. For example, a USD movement while the currency in use is
        // EUR is formatted with USD and the symbol looked up for it.
        if (isoCode.isEmpty() || isoCode.equals(currency.getIsoCode())) {
            textAmount.setText(currency.format(amount));
        } else {
            textAmount.setText(currency.format(amount, isoCode, database.getSymbolFromIsoCode(isoCode)));
        }
        textAmount.setTextColor(theme.getTextColor());
        int signIcon;
        // Tablets get the small sign drawables and phones the extra-small ones. Either way, any
        // sign other than "+" counts as an expense.
        if (isTablet) {
            signIcon = sign.equals("+") ? R.drawable.sign_small_income : R.drawable.sign_small_expense;
        } else {
            signIcon = sign.equals("+") ? R.drawable.sign_xsmall_income : R.drawable.sign_xsmall_expense;
        }
        textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, signIcon, 0);

        TextView textDate = view.findViewById(R.id.textInfo);
        // The date and the time are each converted for display and joined by one space.
        textDate.setText(functions.getDateToDisplay(database.getString(cursor, "date")) + " "
                + functions.getTimeToDisplay(database.getString(cursor, "time")));
        textDate.setTextColor(theme.getRowTextDiscreteColor());
    }
}

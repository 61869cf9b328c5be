/*
 * Binds each account row from a cursor. The shared row helper fills the icon, name and detail,
 * then the balance is formatted in either the app's currency or the account's own. A Theme is
 * created for each bound row and used to colour the balance text.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Rows of table_accounts: icon, name, description and the stored balance in the account's own
 * currency.
 */
public class AdapterAccounts extends AdapterBaseCursor {
    private final Database database;
    private final Currency currency;
    private final IconFactory iconFactory;

    public AdapterAccounts(Context context, Cursor cursor, Database database, Currency currency,
                           SharedPreferences preferences, IconFactory iconFactory) {
        super(context, cursor);
        this.database = database;
        this.currency = currency;
        this.iconFactory = iconFactory;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        bindRow(view, theme, iconFactory.getAccountResource(database.getString(cursor, "icon")),
                database.getString(cursor, "account"), database.getString(cursor, "detail"));

        // Accounts in another currency show their balance with that currency's code and symbol.
        String isoCode = database.getString(cursor, "iso_code");
        double balance = database.getDouble(cursor, "balance");
        TextView textBalance = view.findViewById(R.id.textAmount);
        // Example: a row whose code is empty or equals the app's code uses the default format; a
        // row with a different code shows that code with the symbol the database stores for it.
        if (isoCode.isEmpty() || isoCode.equals(currency.getIsoCode())) {
            textBalance.setText(currency.format(balance));
        } else {
            textBalance.setText(currency.format(balance, isoCode, database.getSymbolFromIsoCode(isoCode)));
        }
        textBalance.setTextColor(theme.getTextColor());
    }
}

package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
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
public class AdapterAccounts extends CursorAdapter {
    private final Database database;
    private final Currency currency;
    private final IconFactory iconFactory;

    public AdapterAccounts(Context context, Cursor cursor, Database database, Currency currency,
                           SharedPreferences preferences, IconFactory iconFactory) {
        super(context, cursor, 0);
        this.database = database;
        this.currency = currency;
        this.iconFactory = iconFactory;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_detail, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        ImageView image = view.findViewById(R.id.imageRow);
        image.setImageResource(iconFactory.getAccountResource(database.getString(cursor, "icon")));

        TextView textAccount = view.findViewById(R.id.textRow);
        textAccount.setText(database.getString(cursor, "account"));
        textAccount.setTextColor(theme.getTextColor());

        TextView textDetail = view.findViewById(R.id.textDetail);
        textDetail.setText(database.getString(cursor, "detail"));
        textDetail.setTextColor(theme.getRowTextDiscreteColor());

        // Accounts in another currency show their balance with that currency's code and symbol.
        String isoCode = database.getString(cursor, "iso_code");
        double balance = database.getDouble(cursor, "balance");
        TextView textBalance = view.findViewById(R.id.textAmount);
        if (isoCode.isEmpty() || isoCode.equals(currency.getIsoCode())) {
            textBalance.setText(currency.format(balance));
        } else {
            textBalance.setText(currency.format(balance, isoCode, database.getSymbolFromIsoCode(isoCode)));
        }
        textBalance.setTextColor(theme.getTextColor());
    }
}

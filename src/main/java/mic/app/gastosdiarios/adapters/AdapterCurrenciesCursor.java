/*
 * Binds each row of a currency cursor to a row_image_text view. newView inflates the view once
 * with its image hidden. bindView sets the text from iso_code and symbol, the theme text colour,
 * and the check mark from the selected column.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Rows of table_currencies: ISO code and symbol, with a mark on the selected currency.
 */
public class AdapterCurrenciesCursor extends CursorAdapter {
    private final Database database;

    public AdapterCurrenciesCursor(Context context, Cursor cursor, Database database) {
        // Flags 0 means the list follows data changes only when a new cursor is swapped in.
        super(context, cursor, 0);
        this.database = database;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_image_text, parent, false);
        // The image is hidden here, not in bindView, because no row of this adapter shows an icon
        // and a reused view keeps the setting.
        view.findViewById(R.id.imageRow).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView text = view.findViewById(R.id.textRow);
        text.setText(database.getString(cursor, "iso_code") + "  " + database.getString(cursor, "symbol"));
        text.setTextColor(new Theme(context, view).getTextColor());
        boolean selected = database.getBoolean(cursor, "selected");
        // Both states are set because a view bound to a selected row may be reused for an
        // unselected one.
        view.findViewById(R.id.imageCheck).setVisibility(selected ? View.VISIBLE : View.GONE);
    }
}

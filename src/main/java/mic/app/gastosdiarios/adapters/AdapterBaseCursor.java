/*
 * Base for the cursor adapters whose rows use the row_detail layout. newView inflates that layout
 * for each new row, and subclasses fill it in bindView, calling bindRow for the shared icon, title
 * and detail texts.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Table rows shown in row_detail rows.
 */
public abstract class AdapterBaseCursor extends CursorAdapter {

    AdapterBaseCursor(Context context, Cursor cursor) {
        // Flags 0 sets neither auto-requery nor a content observer, so a changed table shows only
        // when the owner swaps in a new cursor.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_detail, parent, false);
    }

    /**
     * Icon, title and detail of the row; returns the detail.
     */
    TextView bindRow(View view, Theme theme, int icon, String title, String detail) {
        ((ImageView) view.findViewById(R.id.imageRow)).setImageResource(icon);

        // The title takes the theme text colour and the detail the discreter row colour.
        TextView textRow = view.findViewById(R.id.textRow);
        textRow.setText(title);
        textRow.setTextColor(theme.getTextColor());

        TextView textDetail = view.findViewById(R.id.textDetail);
        textDetail.setText(detail);
        textDetail.setTextColor(theme.getRowTextDiscreteColor());
        // The detail view is returned so a subclass can style it further, as AdapterEditCategories
        // does with its visibility.
        return textDetail;
    }
}

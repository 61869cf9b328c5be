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
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Rows of table_categories: icon, name, the account when all accounts are listed, and a mark on
 * the rows selected for a group action.
 */
public class AdapterEditCategories extends CursorAdapter {
    private final Database database;
    private final IconFactory iconFactory;
    private boolean allAccounts;

    public AdapterEditCategories(Context context, Cursor cursor, Database database, IconFactory iconFactory) {
        super(context, cursor, 0);
        this.database = database;
        this.iconFactory = iconFactory;
    }

    public void setAllAccounts(boolean allAccounts) {
        this.allAccounts = allAccounts;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_detail, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        ImageView image = view.findViewById(R.id.imageRow);
        image.setImageResource(iconFactory.getCategoryResource(database.getString(cursor, "icon")));

        TextView textCategory = view.findViewById(R.id.textRow);
        textCategory.setText(database.getString(cursor, "category"));
        textCategory.setTextColor(theme.getTextColor());

        TextView textAccount = view.findViewById(R.id.textDetail);
        textAccount.setText(database.getString(cursor, "account"));
        textAccount.setTextColor(theme.getRowTextDiscreteColor());
        textAccount.setVisibility(allAccounts ? View.VISIBLE : View.GONE);

        boolean selected = database.getBoolean(cursor, "selected");
        view.findViewById(R.id.imageCheck).setVisibility(selected ? View.VISIBLE : View.GONE);
    }
}

/*
 * Fills row_detail rows from a category cursor. The icon column holds a name that IconFactory
 * turns into a drawable, and bindRow sets the icon, the category and the account. setAllAccounts
 * controls whether the account text shows, but rows apply it only when they are bound again, so
 * the owner must refresh the list after calling it.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Rows of table_categories: icon, name, the account when all accounts are listed, and a mark on
 * the rows selected for a group action.
 */
public class AdapterEditCategories extends AdapterBaseCursor {
    private final Database database;
    private final IconFactory iconFactory;
    /**
     * False until setAllAccounts is called, which keeps the account text hidden.
     */
    private boolean allAccounts;

    public AdapterEditCategories(Context context, Cursor cursor, Database database, IconFactory iconFactory) {
        super(context, cursor);
        this.database = database;
        this.iconFactory = iconFactory;
    }

    public void setAllAccounts(boolean allAccounts) {
        this.allAccounts = allAccounts;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        // bindRow returns the detail view holding the account, so its visibility is set in the
        // same statement.
        bindRow(view, theme, iconFactory.getCategoryResource(database.getString(cursor, "icon")),
                database.getString(cursor, "category"), database.getString(cursor, "account"))
                .setVisibility(allAccounts ? View.VISIBLE : View.GONE);

        boolean selected = database.getBoolean(cursor, "selected");
        // Both states are set because rows are reused between selected and unselected categories.
        view.findViewById(R.id.imageCheck).setVisibility(selected ? View.VISIBLE : View.GONE);
    }
}

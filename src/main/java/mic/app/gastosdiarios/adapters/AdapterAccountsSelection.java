/*
 * Draws each account choice with the base list's image-and-text row, passing the account's icon
 * resource, name and selected state.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mic.app.gastosdiarios.models.ModelAccounts;

/**
 * Account choices: icon, name and a mark on the selected ones.
 */
public class AdapterAccountsSelection extends AdapterBaseList<ModelAccounts> {

    public AdapterAccountsSelection(Context context, boolean isTablet, List<ModelAccounts> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ModelAccounts item = list.get(position);
        // The selected state is read from the model on every bind, so a changed flag shows once
        // the list is redrawn.
        return imageTextRow(view, parent, item.getResource(), item.getAccount(), item.isSelected(), false);
    }
}

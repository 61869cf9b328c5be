/*
 * Builds each ModelCurrency row from its ISO code and symbol joined by two spaces, with a check
 * mark when the item is selected.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mic.app.gastosdiarios.models.ModelCurrency;

/**
 * Currencies: ISO code and symbol, with a mark on the selected one.
 */
public class AdapterCurrencies extends AdapterBaseList<ModelCurrency> {

    public AdapterCurrencies(Context context, List<ModelCurrency> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ModelCurrency item = list.get(position);
        // For example, code EUR with symbol € gives the text "EUR  €". Icon 0 hides the image.
        return imageTextRow(view, parent, 0, item.getIsoCode() + "  " + item.getSymbol(), item.isSelected(), false);
    }
}

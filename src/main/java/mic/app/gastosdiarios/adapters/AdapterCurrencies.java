package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Currencies: ISO code and symbol, with a mark on the selected one.
 */
public class AdapterCurrencies extends BaseAdapter {
    private final Context context;
    private final List<ModelCurrency> list;

    public AdapterCurrencies(Context context, List<ModelCurrency> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_image_text, parent, false);
        }
        ModelCurrency item = list.get(position);
        Theme theme = new Theme(context, view);

        view.findViewById(R.id.imageRow).setVisibility(View.GONE);
        TextView text = view.findViewById(R.id.textRow);
        text.setText(item.getIsoCode() + "  " + item.getSymbol());
        text.setTextColor(theme.getTextColor());
        view.findViewById(R.id.imageCheck).setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        return view;
    }
}

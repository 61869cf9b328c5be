/*
 * Binds settings rows as two view types, headers and options, so that ListView recycles a row only
 * into the same layout. Headers are bound as a bare TextView in the accent colour. Options fill
 * the icon, title and description of row_detail.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelSettings;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Settings list: section headers and options (icon, title, description). Texts and theme colours
 * are read on every bind, so notifyDataSetChanged shows a new language or theme.
 */
public class AdapterSettings extends AdapterBaseList<ModelSettings> {
    /**
     * ListView requires type ids from 0 to getViewTypeCount()-1.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_OPTION = 1;

    public AdapterSettings(Context context, List<ModelSettings> list) {
        super(context, list);
    }

    @Override
    public int getViewTypeCount() {
        // Two types: TYPE_HEADER and TYPE_OPTION.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // This must match the layout that getView picks. Otherwise a header view could be recycled
        // into an option row, and the cast and view lookups in getView would fail.
        return list.get(position).isHeader() ? TYPE_HEADER : TYPE_OPTION;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ModelSettings item = list.get(position);
        view = inflate(view, item.isHeader() ? R.layout.row_header : R.layout.row_detail, parent);
        Theme theme = new Theme(context, view);
        if (item.isHeader()) {
            // The cast needs the root of row_header to be a TextView.
            TextView text = (TextView) view;
            text.setText(item.getTitle());
            text.setTextColor(theme.getAccentColor());
            return view;
        }
        ((ImageView) view.findViewById(R.id.imageRow)).setImageResource(item.getImage());

        TextView textTitle = view.findViewById(R.id.textRow);
        textTitle.setText(item.getTitle());
        textTitle.setTextColor(theme.getTextColor());
        TextView textDescription = view.findViewById(R.id.textDetail);
        textDescription.setText(item.getDescription());
        textDescription.setTextColor(theme.getRowTextDiscreteColor());
        return view;
    }
}

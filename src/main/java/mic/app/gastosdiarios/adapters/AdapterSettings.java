package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
public class AdapterSettings extends BaseAdapter {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_OPTION = 1;
    private final Context context;
    private final List<ModelSettings> list;

    public AdapterSettings(Context context, List<ModelSettings> list) {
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
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).isHeader() ? TYPE_HEADER : TYPE_OPTION;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ModelSettings item = list.get(position);
        if (view == null) {
            int layout = item.isHeader() ? R.layout.row_header : R.layout.row_detail;
            view = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        Theme theme = new Theme(context, view);
        if (item.isHeader()) {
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

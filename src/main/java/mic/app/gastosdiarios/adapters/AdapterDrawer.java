package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelDrawer;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Navigation drawer: "line" rows are separators; item rows show icon and title, the checked one
 * highlighted, and a PRO mark on the screens that need the licence. Theme colours are read on
 * every bind, so notifyDataSetChanged applies a new theme.
 */
public class AdapterDrawer extends AdapterBaseList<ModelDrawer> {
    private static final int TYPE_LINE = 0;
    private static final int TYPE_ITEM = 1;

    public AdapterDrawer(Context context, ArrayList<ModelDrawer> list) {
        super(context, list);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).isLine() ? TYPE_LINE : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ModelDrawer item = list.get(position);
        view = inflate(view, item.isLine() ? R.layout.row_line : R.layout.row_image_text, parent);
        if (item.isLine()) {
            return view;
        }
        Theme theme = new Theme(context, view);
        ((ImageView) view.findViewById(R.id.imageRow)).setImageResource(item.getIcon());
        TextView text = theme.setTextDrawer(R.id.textRow);
        text.setText(item.getItem());

        TextView textPro = view.findViewById(R.id.textPro);
        textPro.setVisibility(item.isPro() ? View.VISIBLE : View.GONE);
        textPro.setTextColor(theme.getAccentColor());

        // The accent colour at a quarter of its opacity marks the current screen.
        int highlight = (theme.getAccentColor() & 0x00FFFFFF) | 0x40000000;
        view.setBackgroundColor(item.isChecked() ? highlight : Color.TRANSPARENT);
        return view;
    }
}

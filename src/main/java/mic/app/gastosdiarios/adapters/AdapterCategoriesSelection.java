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
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Category choices: icon, name and a mark on the current one.
 */
public class AdapterCategoriesSelection extends BaseAdapter {
    private final Context context;
    private final List<ModelCategories> list;

    public AdapterCategoriesSelection(Context context, boolean isTablet, List<ModelCategories> list) {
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
        ModelCategories item = list.get(position);
        Theme theme = new Theme(context, view);

        ImageView image = view.findViewById(R.id.imageRow);
        image.setImageResource(item.getResource());
        TextView text = view.findViewById(R.id.textRow);
        text.setText(item.getCategory());
        text.setTextColor(theme.getTextColor());
        view.findViewById(R.id.imageCheck).setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        return view;
    }
}

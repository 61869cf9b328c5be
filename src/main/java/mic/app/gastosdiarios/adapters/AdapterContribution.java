package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelContribution;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Contributors and translators, one text row each.
 */
public class AdapterContribution extends BaseAdapter {
    private final Context context;
    private final List<ModelContribution> list;

    public AdapterContribution(Context context, List<ModelContribution> list) {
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
            view.findViewById(R.id.imageRow).setVisibility(View.GONE);
        }
        TextView text = view.findViewById(R.id.textRow);
        text.setText(list.get(position).getText());
        text.setTextColor(new Theme(context, view).getTextColor());
        return view;
    }
}

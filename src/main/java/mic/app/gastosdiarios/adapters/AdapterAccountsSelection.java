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
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Account choices: icon, name and a mark on the selected ones.
 */
public class AdapterAccountsSelection extends BaseAdapter {
    private final Context context;
    private final List<ModelAccounts> list;

    public AdapterAccountsSelection(Context context, boolean isTablet, List<ModelAccounts> list) {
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
        ModelAccounts item = list.get(position);
        Theme theme = new Theme(context, view);

        ImageView image = view.findViewById(R.id.imageRow);
        image.setImageResource(item.getResource());
        TextView text = view.findViewById(R.id.textRow);
        text.setText(item.getAccount());
        text.setTextColor(theme.getTextColor());
        view.findViewById(R.id.imageCheck).setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        return view;
    }
}

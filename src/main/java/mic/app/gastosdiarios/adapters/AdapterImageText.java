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
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Menu rows: icon (none when 0), text from a string resource or a plain text, and a mark on the
 * checked row. With tintIcons the icons take the theme text colour; brand icons keep theirs.
 */
public class AdapterImageText extends BaseAdapter {
    private final Context context;
    private final List<ModelImageText> list;
    private final boolean tintIcons;

    public AdapterImageText(Context context, boolean isTablet, List<ModelImageText> list, boolean tintIcons) {
        this.context = context;
        this.list = list;
        this.tintIcons = tintIcons;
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
        ModelImageText item = list.get(position);
        Theme theme = new Theme(context, view);

        ImageView image = view.findViewById(R.id.imageRow);
        image.setVisibility(item.getImage() == 0 ? View.GONE : View.VISIBLE);
        image.setImageResource(item.getImage());
        if (tintIcons) {
            theme.changeDrawableColor(image, theme.getTextColor());
        }

        TextView text = view.findViewById(R.id.textRow);
        text.setText(item.getText() != null ? item.getText() : context.getString(item.getString()));
        text.setTextColor(theme.getTextColor());
        view.findViewById(R.id.imageCheck).setVisibility(item.isChecked() ? View.VISIBLE : View.GONE);
        return view;
    }
}

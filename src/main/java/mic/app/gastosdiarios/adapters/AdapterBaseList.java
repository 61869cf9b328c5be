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
import mic.app.gastosdiarios.utils.Theme;

/**
 * A list of items, one row each, and the row binds shared by the list adapters.
 */
public abstract class AdapterBaseList<T> extends BaseAdapter {
    protected final Context context;
    protected final List<T> list;

    AdapterBaseList(Context context, List<T> list) {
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

    View inflate(View view, int layout, ViewGroup parent) {
        return view != null ? view : LayoutInflater.from(context).inflate(layout, parent, false);
    }

    /**
     * A row_image_text row: icon (none when 0, in the text colour with tint), text and a mark when
     * checked.
     */
    View imageTextRow(View view, ViewGroup parent, int icon, String text, boolean checked, boolean tint) {
        view = inflate(view, R.layout.row_image_text, parent);
        Theme theme = new Theme(context, view);

        ImageView image = view.findViewById(R.id.imageRow);
        image.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
        image.setImageResource(icon);
        if (tint) {
            theme.changeDrawableColor(image, theme.getTextColor());
        }

        TextView textRow = view.findViewById(R.id.textRow);
        textRow.setText(text);
        textRow.setTextColor(theme.getTextColor());
        view.findViewById(R.id.imageCheck).setVisibility(checked ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Ad rows of the reports show their banner instead of the row; true for them.
     */
    boolean showAd(View view, boolean isAd, View adView) {
        ViewGroup layoutAd = view.findViewById(R.id.layoutAd);
        layoutAd.removeAllViews();
        layoutAd.setVisibility(isAd ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.layoutRow).setVisibility(isAd ? View.GONE : View.VISIBLE);
        if (isAd) {
            // The fragment reuses its three banners, so one may still sit in another row.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            layoutAd.addView(adView);
        }
        return isAd;
    }
}

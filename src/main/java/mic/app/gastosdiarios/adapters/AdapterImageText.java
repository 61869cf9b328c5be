package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mic.app.gastosdiarios.models.ModelImageText;

/**
 * Menu rows: icon (none when 0), text from a string resource or a plain text, and a mark on the
 * checked row. With tintIcons the icons take the theme text colour; brand icons keep theirs.
 */
public class AdapterImageText extends AdapterBaseList<ModelImageText> {
    private final boolean tintIcons;

    public AdapterImageText(Context context, boolean isTablet, List<ModelImageText> list, boolean tintIcons) {
        super(context, list);
        this.tintIcons = tintIcons;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ModelImageText item = list.get(position);
        String text = item.getText() != null ? item.getText() : context.getString(item.getString());
        return imageTextRow(view, parent, item.getImage(), text, item.isChecked(), tintIcons);
    }
}

/*
 * Shows each ModelLanguage value as a row_image_text row without an icon, with the check mark on
 * the item whose selected flag is set.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mic.app.gastosdiarios.models.ModelLanguage;

/**
 * Languages by name, with a mark on the one in use.
 */
public class AdapterLanguages extends AdapterBaseList<ModelLanguage> {

    public AdapterLanguages(Context context, List<ModelLanguage> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ModelLanguage item = list.get(position);
        // Icon 0 hides the image view, and tinting is off because there is no icon to tint.
        return imageTextRow(view, parent, 0, item.getValue(), item.isSelected(), false);
    }
}

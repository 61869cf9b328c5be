/*
 * Lists ModelCategories items as row_image_text rows through imageTextRow. Each row uses the
 * item's icon resource, its category name, and its selected flag for the check mark.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mic.app.gastosdiarios.models.ModelCategories;

/**
 * Category choices: icon, name and a mark on the current one.
 */
public class AdapterCategoriesSelection extends AdapterBaseList<ModelCategories> {

    public AdapterCategoriesSelection(Context context, boolean isTablet, List<ModelCategories> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ModelCategories item = list.get(position);
        // Tinting is off, so category icons keep their own colours.
        return imageTextRow(view, parent, item.getResource(), item.getCategory(), item.isSelected(), false);
    }
}

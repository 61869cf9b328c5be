/*
 * Shows each ModelContribution text as a row_image_text row with no icon and no check mark.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mic.app.gastosdiarios.models.ModelContribution;

/**
 * Contributors and translators, one text row each.
 */
public class AdapterContribution extends AdapterBaseList<ModelContribution> {

    public AdapterContribution(Context context, List<ModelContribution> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Icon 0 makes imageTextRow hide the image view, so the row holds only the text.
        return imageTextRow(view, parent, 0, list.get(position).getText(), false, false);
    }
}

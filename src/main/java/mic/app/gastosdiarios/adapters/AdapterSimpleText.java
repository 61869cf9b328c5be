/*
 * Shows each text choice through the base class's imageTextRow, with 0 as the image, the item's
 * text and its selected flag, and false as the last argument.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mic.app.gastosdiarios.models.ModelSimpleText;

/**
 * Plain text choices with a mark on the selected one.
 */
public class AdapterSimpleText extends AdapterBaseList<ModelSimpleText> {

    public AdapterSimpleText(Context context, List<ModelSimpleText> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ModelSimpleText item = list.get(position);
        // A new row is built from the model on every call, so a changed selected flag shows up
        // after the list is refreshed.
        return imageTextRow(view, parent, 0, item.getText(), item.isSelected(), false);
    }
}

/*
 * Fills row_detail rows, with no icon, from ModelFileBackup items. The type given to the
 * constructor decides how the texts are arranged, and that one arrangement applies to every row in
 * the list.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Backup copies. Server copies (type 1) have no file name and show their creation date and the
 * version that created them; the other types show name, date and format.
 */
public class AdapterFileBackup extends AdapterBaseList<ModelFileBackup> {
    private static final int TYPE_SERVER = 1;
    private final int type;

    public AdapterFileBackup(Context context, List<ModelFileBackup> list, int type) {
        super(context, list);
        this.type = type;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The image is hidden only when a view is first inflated. A reused view comes from this
        // same adapter and already has it hidden.
        if (view == null) {
            view = inflate(null, R.layout.row_detail, parent);
            view.findViewById(R.id.imageRow).setVisibility(View.GONE);
        }
        ModelFileBackup item = list.get(position);
        Theme theme = new Theme(context, view);
        TextView textRow = view.findViewById(R.id.textRow);
        TextView textDetail = view.findViewById(R.id.textDetail);
        // With type 1 the title is the date and the detail the format text. Any other type shows
        // the file name as title, and the detail reads date, two spaces, format.
        if (type == TYPE_SERVER) {
            textRow.setText(item.getFileDate());
            textDetail.setText(item.getFileFormat());
        } else {
            textRow.setText(item.getFileName());
            textDetail.setText(item.getFileDate() + "  " + item.getFileFormat());
        }
        // Colours are set on every bind, so reused views also follow the current theme.
        textRow.setTextColor(theme.getTextColor());
        textDetail.setTextColor(theme.getRowTextDiscreteColor());
        return view;
    }
}

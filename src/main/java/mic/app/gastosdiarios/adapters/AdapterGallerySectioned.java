/*
 * Flattens the sections into one list of rows: each title String is followed by that section's
 * ModelIcon items. The class of a row tells headers from icons. The constructor also installs a
 * span lookup on the RecyclerView's GridLayoutManager, so that manager must be set before the
 * adapter is built. Callers map a tapped position back to its icon through getItem.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelIcon;
import mic.app.gastosdiarios.models.Section;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Icon gallery in sections: each section title spans the whole row of the grid and its icons
 * follow. Titles keep their own (empty) click listener, so a tap on them picks no icon.
 */
public class AdapterGallerySectioned extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ICON = 1;
    private final Context context;
    /**
     * Mixed list whose positions match adapter positions: String entries are headers and ModelIcon
     * entries are icons.
     */
    private final List<Object> rows = new ArrayList<>();

    public AdapterGallerySectioned(Context context, List<Section> sections, RecyclerView recyclerView) {
        this.context = context;
        for (Section section : sections) {
            rows.add(section.getTitle());
            rows.addAll(section.getIcons());
        }
        // The layout manager must be a GridLayoutManager, or this cast throws.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With a span count of 4, a header takes all 4 columns and each icon takes 1, so
                // every section's icons start on a new line.
                return getItemViewType(position) == TYPE_HEADER ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Valid only for icon positions. A header position holds a String, and the cast would throw
     * ClassCastException.
     */
    public ModelIcon getItem(int position) {
        return (ModelIcon) rows.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof String ? TYPE_HEADER : TYPE_ICON;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.row_header : R.layout.row_icon;
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        if (viewType == TYPE_HEADER) {
            view.setOnClickListener(v -> { });
        }
        // An anonymous ViewHolder is enough here, because binding works on holder.itemView
        // directly.
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            // The root of row_header is cast to TextView and the root of row_icon to ImageView, so
            // each layout must have that view as its root.
            TextView text = (TextView) holder.itemView;
            text.setText((String) rows.get(position));
            text.setTextColor(new Theme(context, text).getTextColor());
        } else {
            ((ImageView) holder.itemView).setImageResource(getItem(position).getResource());
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}

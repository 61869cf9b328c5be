/*
 * Gives a RecyclerView's rows a shared click handler as each child view is attached, and turns a
 * click into the child's adapter position for a single OnItemClickListener. Create it with addTo,
 * then call setOnItemClickListener.
 */
package mic.app.gastosdiarios.adapters.recyclerview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps on the rows of a RecyclerView. A row whose view already has its own click
 * listener (set by the adapter, e.g. a section header) keeps it.
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    /**
     * Null until setOnItemClickListener is called. Clicks before then are dropped.
     */
    private OnItemClickListener listener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // This also runs for rows attached later, so rows created while scrolling are covered
        // without any help from the adapter.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // The handler stays set when a row detaches. A reattached row already has a
                // listener and is skipped, so the handler is not set twice.
                if (!view.hasOnClickListeners()) {
                    view.setOnClickListener(ItemClickSupport.this::onClick);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        return new ItemClickSupport(recyclerView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private void onClick(View view) {
        // NO_POSITION comes back while a row is being removed or the data is changing, and such
        // clicks are ignored.
        int position = recyclerView.getChildAdapterPosition(view);
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onItemClicked(recyclerView, position, view);
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}

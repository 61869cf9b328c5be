/*
 * Gives ItemTouchHelper the allowed gestures for every row, a vertical drag and a sideways swipe,
 * and forwards moves and swipes to the ItemTouchHelperAdapter as adapter positions.
 */
package mic.app.gastosdiarios.adapters.recyclerview;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Long press drags a row up or down; a sideways swipe reports START (16) or END (32).
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter adapter;

    public ItemTouchCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The same flags apply to every holder, so no row type is exempt from dragging or swiping.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move was accepted. The adapter is expected to
        // move the item and notify its observers itself, otherwise the view and the data fall out
        // of step.
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // direction is ItemTouchHelper.START or END and is passed on unchanged.
        adapter.onItemSwiped(viewHolder.getAdapterPosition(), direction);
    }
}

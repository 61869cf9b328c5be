package mic.app.gastosdiarios.adapters.recyclerview;

/**
 * Receives the drags and swipes that ItemTouchCallback sees.
 */
public interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);

    void onItemSwiped(int position, int direction);
}

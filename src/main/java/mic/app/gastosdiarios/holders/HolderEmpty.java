/*
 * Holds the card view of an empty card, so it can be shown or styled like the other cards.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;

import androidx.cardview.widget.CardView;

import mic.app.gastosdiarios.R;

public class HolderEmpty extends HolderManager {
    public final CardView cardView;

    public HolderEmpty(View view) {
        super(view);
        cardView = view.findViewById(R.id.cardView);
    }
}

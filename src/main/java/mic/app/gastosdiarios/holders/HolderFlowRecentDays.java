/*
 * Holds the recent-days card: title, message text and a FrameLayout container, each found by id
 * once when the holder is built.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import mic.app.gastosdiarios.R;

public class HolderFlowRecentDays extends HolderManager {
    public final CardView cardView;
    public final TextView textTitle, textMessage;
    public final FrameLayout frameLayout;

    public HolderFlowRecentDays(View view) {
        super(view);
        cardView = view.findViewById(R.id.cardView);
        textTitle = view.findViewById(R.id.textTitle);
        textMessage = view.findViewById(R.id.textMessage);
        frameLayout = view.findViewById(R.id.frameLayout);
    }
}

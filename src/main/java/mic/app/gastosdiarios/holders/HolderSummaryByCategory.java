/*
 * Builds the category-summary card's rows up front. Ten card_row_category rows are inflated into
 * layoutRows, and each row's colour, description and amount views are kept in parallel lists
 * indexed like the rows. Title, subtitle, message, the chart frame, layoutList and the empty
 * layout are found by id beside them.
 */
package mic.app.gastosdiarios.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;

import mic.app.gastosdiarios.R;

/**
 * The card holds ten category rows, built here from card_row_category, beside the chart frame.
 */
public class HolderSummaryByCategory extends HolderManager {
    public final CardView cardView;
    public final TextView textTitle, textSubTitle, textMessage;
    public final FrameLayout frameLayout;
    public final LinearLayout layoutList, layoutEmpty;
    /**
     * The four lists always hold the same count and order, so index i reaches every view of row i.
     */
    public final ArrayList<RelativeLayout> listLayouts = new ArrayList<>();
    public final ArrayList<TextView> listColors = new ArrayList<>();
    public final ArrayList<TextView> listDescriptions = new ArrayList<>();
    public final ArrayList<TextView> listAmounts = new ArrayList<>();

    public HolderSummaryByCategory(View view) {
        super(view);
        cardView = view.findViewById(R.id.cardView);
        textTitle = view.findViewById(R.id.textTitle);
        textSubTitle = view.findViewById(R.id.textSubTitle);
        textMessage = view.findViewById(R.id.textMessage);
        frameLayout = view.findViewById(R.id.frameLayout);
        layoutList = view.findViewById(R.id.layoutList);
        layoutEmpty = view.findViewById(R.id.layoutEmpty);

        // Rows go into layoutRows, a separate container from layoutList. It is used only here and
        // not kept as a field.
        LinearLayout layoutRows = view.findViewById(R.id.layoutRows);
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        for (int i = 0; i < 10; i++) {
            // Parent given for layout params, with attachToRoot false so inflate returns the row
            // itself and the cast holds.
            RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.card_row_category, layoutRows, false);
            layoutRows.addView(row);
            listLayouts.add(row);
            listColors.add(row.findViewById(R.id.textColor));
            listDescriptions.add(row.findViewById(R.id.textDescription));
            listAmounts.add(row.findViewById(R.id.textAmount));
        }
    }
}

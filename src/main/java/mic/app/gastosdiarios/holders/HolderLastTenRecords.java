/*
 * Builds the last-records card's rows when the holder is created, not at bind time. Ten
 * card_row_record rows are inflated into layoutList, and each row's icon, category, amount and
 * detail views are kept in parallel lists. Binding code can then fill row i through index i of
 * every list.
 */
package mic.app.gastosdiarios.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;

import mic.app.gastosdiarios.R;

/**
 * The card holds ten movement rows, built here from card_row_record.
 */
public class HolderLastTenRecords extends HolderManager {
    public final CardView cardView;
    public final TextView textTitle, textMessage;
    public final LinearLayout layoutList, layoutEmpty;
    /**
     * The five lists stay the same length and share index order: entry i of each belongs to row i.
     */
    public final ArrayList<RelativeLayout> listLayouts = new ArrayList<>();
    public final ArrayList<ImageView> listIcons = new ArrayList<>();
    public final ArrayList<TextView> listCategories = new ArrayList<>();
    public final ArrayList<TextView> listAmounts = new ArrayList<>();
    public final ArrayList<TextView> listDetails = new ArrayList<>();

    public HolderLastTenRecords(View view) {
        super(view);
        cardView = view.findViewById(R.id.cardView);
        textTitle = view.findViewById(R.id.textTitle);
        textMessage = view.findViewById(R.id.textMessage);
        layoutList = view.findViewById(R.id.layoutList);
        layoutEmpty = view.findViewById(R.id.layoutEmpty);

        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        for (int i = 0; i < 10; i++) {
            // Passing layoutList gives the row its parent's layout params; false keeps inflate
            // from attaching it and returning layoutList, which the RelativeLayout cast would
            // reject.
            RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.card_row_record, layoutList, false);
            // Added explicitly because inflate did not attach it; the rows keep their creation
            // order.
            layoutList.addView(row);
            listLayouts.add(row);
            listIcons.add(row.findViewById(R.id.imageIcon));
            listCategories.add(row.findViewById(R.id.textCategory));
            listAmounts.add(row.findViewById(R.id.textAmount));
            listDetails.add(row.findViewById(R.id.textDetail));
        }
    }
}

package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.ImageView;

import mic.app.gastosdiarios.R;

/**
 * Holds the third button card, whose add-income, add-expense and transfer actions are ImageViews
 * found by id once.
 */
public class HolderButtons03 extends HolderManager {
    public final ImageView imageAddIncome, imageAddExpense, imageTransfer;

    public HolderButtons03(View view) {
        super(view);
        imageAddIncome = view.findViewById(R.id.imageAddIncome);
        imageAddExpense = view.findViewById(R.id.imageAddExpense);
        imageTransfer = view.findViewById(R.id.imageTransfer);
    }
}

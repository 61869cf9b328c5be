package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.TextView;

import mic.app.gastosdiarios.R;

/**
 * Holds the second button card, whose add-income, add-expense and transfer actions are TextViews
 * found by id.
 */
public class HolderButtons02 extends HolderManager {
    public final TextView textAddIncome, textAddExpense, textTransfer;

    public HolderButtons02(View view) {
        super(view);
        textAddIncome = view.findViewById(R.id.textAddIncome);
        textAddExpense = view.findViewById(R.id.textAddExpense);
        textTransfer = view.findViewById(R.id.textTransfer);
    }
}

/*
 * Holds the first button card: its main layout and the add-income and add-expense buttons, found
 * by id once.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import mic.app.gastosdiarios.R;

public class HolderButtons01 extends HolderManager {
    public final LinearLayout layoutMain;
    public final Button buttonAddIncome, buttonAddExpense;

    public HolderButtons01(View view) {
        super(view);
        layoutMain = view.findViewById(R.id.layoutMain);
        buttonAddIncome = view.findViewById(R.id.buttonAddIncome);
        buttonAddExpense = view.findViewById(R.id.buttonAddExpense);
    }
}

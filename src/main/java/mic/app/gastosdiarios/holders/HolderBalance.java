/*
 * Looks up the balance card's views by id once, so RecyclerView binding can set the title,
 * subtitle, text1 to text3, income, expense, balance and currency label without searching the tree
 * again.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import mic.app.gastosdiarios.R;

public class HolderBalance extends HolderManager {
    public final CardView cardView;
    public final TextView textTitle, textSubTitle, text1, text2, text3;
    public final TextView textIncome, textExpense, textBalance, textCurrencyUsed;

    /**
     * Each field comes from findViewById on the given card view; an id missing from the layout
     * leaves that field null.
     */
    public HolderBalance(View view) {
        super(view);
        cardView = view.findViewById(R.id.cardView);
        textTitle = view.findViewById(R.id.textTitle);
        textSubTitle = view.findViewById(R.id.textSubTitle);
        text1 = view.findViewById(R.id.text1);
        text2 = view.findViewById(R.id.text2);
        text3 = view.findViewById(R.id.text3);
        textIncome = view.findViewById(R.id.textIncome);
        textExpense = view.findViewById(R.id.textExpense);
        textBalance = view.findViewById(R.id.textBalance);
        textCurrencyUsed = view.findViewById(R.id.textCurrencyUsed);
    }
}

/*
 * Binds income/expense report rows to row_detail. A newly inflated row has its icon hidden, and an
 * ad row is handed to showAd and returned as it is. Any other row gets its title, the balance
 * (income minus expense) in the detail slot, income in the amount slot and expense in the info
 * slot, each amount with its sign drawable.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelReportDouble;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Income/expense report: each row shows its period with the balance, and the income over the
 * expense. Ad rows show their banner instead.
 */
public class AdapterReportsDouble extends AdapterBaseList<ModelReportDouble> {
    private final Currency currency;

    public AdapterReportsDouble(Context context, Currency currency, List<ModelReportDouble> list) {
        super(context, list);
        this.currency = currency;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The image is hidden only on first inflation. A recycled row keeps it hidden because this
        // adapter never shows it.
        if (view == null) {
            view = inflate(null, R.layout.row_detail, parent);
            view.findViewById(R.id.imageRow).setVisibility(View.GONE);
        }
        ModelReportDouble item = list.get(position);
        // When showAd returns true the view is returned as showAd left it, and none of the texts
        // below are set.
        if (showAd(view, item.isAd(), item.getAdView())) {
            return view;
        }
        Theme theme = new Theme(context, view);
        TextView textTitle = view.findViewById(R.id.textRow);
        TextView textBalance = view.findViewById(R.id.textDetail);
        TextView textIncome = view.findViewById(R.id.textAmount);
        TextView textExpense = view.findViewById(R.id.textInfo);
        textTitle.setText(item.getTitle());
        textTitle.setTextColor(theme.getTextColor());
        // Example: income 1500 and expense 400 show 1100. When expense is the larger, the value
        // passed to format is negative.
        textBalance.setText(currency.format(item.getIncome() - item.getExpense()));
        textBalance.setTextColor(theme.getRowTextDiscreteColor());
        textIncome.setText(currency.format(item.getIncome()));
        textIncome.setTextColor(theme.getTextColor());
        // The slots have fixed meanings: the amount slot always carries the income sign and the
        // info slot the expense sign.
        textIncome.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sign_xsmall_income, 0);
        textExpense.setText(currency.format(item.getExpense()));
        textExpense.setTextColor(theme.getTextColor());
        textExpense.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sign_xsmall_expense, 0);
        return view;
    }
}

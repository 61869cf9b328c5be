/*
 * Binds income or expense report rows to row_detail. A newly inflated row has its icon hidden, and
 * an ad row goes to showAd and is returned as it is. Any other row shows its concept with the
 * gravity given at construction, a detail line built from the account and the detail, and the
 * amount with an income or expense sign drawable chosen by the row's sign.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelReportSimple;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Income or expense report: concept (aligned as the caller asks), detail and account when the row
 * is one movement, and the amount with its sign. Ad rows show their banner instead.
 */
public class AdapterReportsSimple extends AdapterBaseList<ModelReportSimple> {
    private final Currency currency;
    /**
     * Horizontal gravity for the concept text. CENTER_VERTICAL is added to it on each bind.
     */
    private final int gravity;

    public AdapterReportsSimple(Context context, Currency currency, List<ModelReportSimple> list, int gravity) {
        super(context, list);
        this.currency = currency;
        this.gravity = gravity;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflate(null, R.layout.row_detail, parent);
            view.findViewById(R.id.imageRow).setVisibility(View.GONE);
        }
        ModelReportSimple item = list.get(position);
        if (showAd(view, item.isAd(), item.getAdView())) {
            return view;
        }
        Theme theme = new Theme(context, view);
        TextView textConcept = view.findViewById(R.id.textRow);
        textConcept.setText(item.getConcept());
        textConcept.setGravity(gravity | Gravity.CENTER_VERTICAL);
        textConcept.setTextColor(theme.getTextColor());

        // An empty account leaves the detail alone; otherwise the account comes first, separated
        // by two spaces. Example: account "Cash" and detail "Lunch" give "Cash  Lunch".
        String detail = item.getAccount().isEmpty() ? item.getDetail() : item.getAccount() + "  " + item.getDetail();
        TextView textDetail = view.findViewById(R.id.textDetail);
        textDetail.setText(detail);
        // Visibility is set on every bind. A recycled row that hid a blank detail therefore shows
        // the next row's detail again, and a detail made only of spaces is hidden.
        textDetail.setVisibility(detail.trim().isEmpty() ? View.GONE : View.VISIBLE);
        textDetail.setTextColor(theme.getRowTextDiscreteColor());

        TextView textAmount = view.findViewById(R.id.textAmount);
        textAmount.setText(currency.format(item.getAmount()));
        textAmount.setTextColor(theme.getTextColor());
        // Any sign other than "+" gets the expense drawable.
        int signIcon = item.getSign().equals("+") ? R.drawable.sign_xsmall_income : R.drawable.sign_xsmall_expense;
        textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, signIcon, 0);
        return view;
    }
}

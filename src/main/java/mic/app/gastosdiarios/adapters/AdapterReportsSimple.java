package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
public class AdapterReportsSimple extends BaseAdapter {
    private final Context context;
    private final Currency currency;
    private final List<ModelReportSimple> list;
    private final int gravity;

    public AdapterReportsSimple(Context context, Currency currency, List<ModelReportSimple> list, int gravity) {
        this.context = context;
        this.currency = currency;
        this.list = list;
        this.gravity = gravity;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_detail, parent, false);
            view.findViewById(R.id.imageRow).setVisibility(View.GONE);
        }
        ModelReportSimple item = list.get(position);
        ViewGroup layoutAd = view.findViewById(R.id.layoutAd);
        layoutAd.removeAllViews();
        layoutAd.setVisibility(item.isAd() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.layoutRow).setVisibility(item.isAd() ? View.GONE : View.VISIBLE);
        if (item.isAd()) {
            // The fragment reuses its three banners, so one may still sit in another row.
            View adView = item.getAdView();
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            layoutAd.addView(adView);
            return view;
        }
        Theme theme = new Theme(context, view);
        TextView textConcept = view.findViewById(R.id.textRow);
        textConcept.setText(item.getConcept());
        textConcept.setGravity(gravity | Gravity.CENTER_VERTICAL);
        textConcept.setTextColor(theme.getTextColor());

        String detail = item.getAccount().isEmpty() ? item.getDetail() : item.getAccount() + "  " + item.getDetail();
        TextView textDetail = view.findViewById(R.id.textDetail);
        textDetail.setText(detail);
        textDetail.setVisibility(detail.trim().isEmpty() ? View.GONE : View.VISIBLE);
        textDetail.setTextColor(theme.getRowTextDiscreteColor());

        TextView textAmount = view.findViewById(R.id.textAmount);
        textAmount.setText(currency.format(item.getAmount()));
        textAmount.setTextColor(theme.getTextColor());
        int sign = item.getSign().equals("+") ? R.drawable.sign_xsmall_income : R.drawable.sign_xsmall_expense;
        textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, sign, 0);
        return view;
    }
}

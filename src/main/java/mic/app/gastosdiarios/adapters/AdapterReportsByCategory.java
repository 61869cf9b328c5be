/*
 * Binds each category total of a report to a row_detail row. The icon comes from the database, the
 * amount from the currency formatter, and the category's share of item.getTotal() sets both the
 * percentage text and the progress bar. The tablet flag only chooses the size of the sign
 * drawable.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelReportCategory;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Report by category: icon, "category (count)", the amount with its sign and its share of the
 * period total, as a percentage and a bar.
 */
public class AdapterReportsByCategory extends AdapterBaseList<ModelReportCategory> {
    /**
     * Queried once per bound row, because the icon depends on the row's category, sign, account
     * and transfer flag.
     */
    private final Database database;
    private final Currency currency;
    /**
     * Chooses the small sign drawables on tablets and the extra-small ones otherwise.
     */
    private final boolean isTablet;

    public AdapterReportsByCategory(Context context, Database database, Currency currency, boolean isTablet, List<ModelReportCategory> list) {
        super(context, list);
        this.database = database;
        this.currency = currency;
        this.isTablet = isTablet;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Unlike the other report adapters, which hide the image when a row is first inflated,
        // this one shows the category icon on every row.
        view = inflate(view, R.layout.row_detail, parent);
        ModelReportCategory item = list.get(position);
        Theme theme = new Theme(context, view);
        // A transfer row gets the transfer drawable whatever its category. Any other row gets the
        // icon of its category with that sign, and the row's own account is preferred when the
        // category exists in several accounts.
        int icon = database.getCategoryIcon(item.getCategory(), item.getSign(), item.getAccount(), item.isTransfer());
        ((ImageView) view.findViewById(R.id.imageRow)).setImageResource(icon);

        TextView textTitle = view.findViewById(R.id.textRow);
        textTitle.setText(item.getTitle());
        textTitle.setTextColor(theme.getTextColor());

        TextView textAmount = view.findViewById(R.id.textAmount);
        textAmount.setText(currency.format(item.getAmount()));
        textAmount.setTextColor(theme.getTextColor());
        int signIcon;
        if (isTablet) {
            signIcon = item.getSign().equals("+") ? R.drawable.sign_small_income : R.drawable.sign_small_expense;
        } else {
            signIcon = item.getSign().equals("+") ? R.drawable.sign_xsmall_income : R.drawable.sign_xsmall_expense;
        }
        textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, signIcon, 0);

        // A zero or negative total gives 0 rather than a division by it. Example: amount 25 of a
        // total of 200 gives 12.5, which rounds to 13. The value is not clamped to 0-100.
        int percent = item.getTotal() > 0 ? (int) Math.round(item.getAmount() * 100 / item.getTotal()) : 0;
        TextView textPercent = view.findViewById(R.id.textInfo);
        textPercent.setText(String.format(Locale.getDefault(), "%d %%", percent));
        textPercent.setTextColor(theme.getRowTextDiscreteColor());
        // The detail line is hidden and the progress bar shown on every bind, so the row does not
        // rely on the layout's defaults.
        view.findViewById(R.id.textDetail).setVisibility(View.GONE);
        ProgressBar progress = view.findViewById(R.id.progressRow);
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(percent);
        return view;
    }
}

package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Rows of table_budgets: category icon and name, account and period, the amount spent over the
 * budget, and a bar of the part used.
 */
public class AdapterBudgets extends AdapterBaseCursor {
    private final Database database;
    private final Currency currency;
    private final List<String> listPeriods;

    public AdapterBudgets(Context context, Cursor cursor, Database database, Functions functions) {
        super(context, cursor);
        this.database = database;
        this.currency = new Currency(context);
        // Stored periods index this array without its entry 1, as in FragmentBudgets.
        this.listPeriods = functions.getListFromResource(R.array.reports_03);
        this.listPeriods.remove(1);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        view.findViewById(R.id.progressRow).setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        String account = database.getString(cursor, "account");
        String category = database.getString(cursor, "category");
        double amount = database.getDouble(cursor, "amount");
        double budget = database.getDouble(cursor, "budget");

        int icon = category.equals(context.getString(R.string.category_all)) ? R.drawable.cat_all
                : database.getCategoryIcon(category, "-", account, false);
        bindRow(view, theme, icon, category, account + " - " + listPeriods.get(database.getInteger(cursor, "period")));

        TextView textAmount = view.findViewById(R.id.textAmount);
        textAmount.setText(currency.format(amount));
        TextView textBudget = view.findViewById(R.id.textInfo);
        textBudget.setText(currency.format(budget));
        textBudget.setTextColor(theme.getRowTextDiscreteColor());
        // The spent amount and the bar turn red once the budget is exceeded.
        theme.setProgressBudget(textAmount, view.findViewById(R.id.progressRow), amount, budget);
    }
}

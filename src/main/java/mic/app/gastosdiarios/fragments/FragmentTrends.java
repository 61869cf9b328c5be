/*
 * Draws income and expense bars for each month of one year over the selected accounts.
 * `updateGraph` sums each month and sign with a database query and passes 12 incomes, 12 expenses
 * and the month labels to a GraphView. The year comes from today at first and can be changed
 * through a list of years in the database. It shares FragmentAgenda's account label and picker,
 * and both a selection change and a year change redraw the graph. Without a license a dialog is
 * shown and all bars are zero.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityGraph;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

/**
 * PRO screen: the selected accounts' income and expense of each month of a year, as bars.
 */
public class FragmentTrends extends Fragment {

    /**
     * The tag is also passed to each sum query, besides naming this class.
     */
    private static final String TAG = "FRAGMENT_TRENDS";

    private Context context;
    private Functions functions;
    private Database database;
    private ActivityGraph.GraphView graph;
    private TextView textSelectedAccount, spinnerYear;
    private boolean isLicensed;
    private int year;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trends, container, false);

        functions = new Functions(context);
        database = new Database(context);
        Theme theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);

        year = functions.getYearInteger(functions.getDate());
        textSelectedAccount = theme.setTextView(R.id.textSelectedAccount);
        spinnerYear = theme.setSpinner(R.id.spinnerYear);
        spinnerYear.setText(String.valueOf(year));
        spinnerYear.setOnClickListener(v -> showDialogYears());
        FragmentAgenda.setTextSelectedAccount(textSelectedAccount, functions, database);

        ActivityMain.actionButtonAccount.setOnClickListener(v -> FragmentAgenda.showPopupAccounts(context, database, () -> {
            FragmentAgenda.setTextSelectedAccount(textSelectedAccount, functions, database);
            updateGraph();
        }));

        // The graph view is created in code and added to the `layoutGraph` frame, using the
        // theme's text colour.
        graph = new ActivityGraph.GraphView(context, theme.getTextColor());
        ((FrameLayout) view.findViewById(R.id.layoutGraph)).addView(graph);

        isLicensed = new PurchaseManager(context).isLicensed();
        if (!isLicensed) {
            new CustomDialog(context).showDialogLicenseRequired();
        }
        // The first draw comes after `isLicensed` is assigned; before that the field is false and
        // every bar would be zero.
        updateGraph();
        return view;
    }

    // Sums by month and sign over the selected accounts, as the reports by date sum them.
    private void updateGraph() {
        List<Double> incomes = new ArrayList<>();
        List<Double> expenses = new ArrayList<>();
        // This makes two queries per month, 24 in all, one for each sign. Month numbers are not
        // padded, so March is matched as month='3'.
        for (int month = 1; month <= 12; month++) {
            // Year and month are ints built into the SQL text. The transfer clause returned for
            // the "transfers_reports_by_date" key is appended unchanged.
            String where = "year='" + year + "' AND month='" + month + "' "
                    + functions.getSqlTransfer("transfers_reports_by_date");
            // When unlicensed each month gets 0, so both lists still hold 12 values and the graph
            // draws with empty bars.
            incomes.add(isLicensed ? database.getSumMultiCurrency("+", where, TAG) : 0);
            expenses.add(isLicensed ? database.getSumMultiCurrency("-", where, TAG) : 0);
        }
        // Index i of the three lists belongs to month i + 1, matching the order of the months
        // array.
        graph.setData(functions.getListFromResource(R.array.months), incomes, expenses);
    }

    private void showDialogYears() {
        Dialog dialog = new CustomDialog(context).buildDialog(R.layout.dialog_listview, true);
        List<String> listYears = database.getYears("DESC");
        functions.createListToChoose(dialog, spinnerYear.getText().toString(), listYears)
                .setOnItemClickListener((parent, view, position, id) -> {
                    // The chosen year replaces the field before `updateGraph`, which reads it for
                    // every month's query.
                    year = functions.strToInt(listYears.get(position));
                    spinnerYear.setText(listYears.get(position));
                    updateGraph();
                    dialog.dismiss();
                });
    }
}

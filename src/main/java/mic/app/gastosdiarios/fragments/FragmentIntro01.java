/*
 * Lets the user pick the currency during the intro. onCreateView seeds the currency table if it is
 * empty and makes sure an ISO code is stored. Tapping the currency label opens a list dialog, and
 * the chosen row goes through setCurrency. The database is created in onCreateView, so both
 * helpers depend on that call having run.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterCurrencies;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentIntro01 extends Fragment {

    private TextView spinnerCurrency;
    private Database database;
    private Context context;

    /**
     * The steps run in order: clear every currency selection, move the accounts to the new code,
     * store the code, then show it on the label.
     */
    private void setCurrency(String ISOCode) {
        database.unSelectAllCurrencies();
        database.updateCurrencyAccounts(ISOCode);
        database.setISOCode(ISOCode);
        spinnerCurrency.setText(ISOCode);
    }

    private void showDialogCurrencies() {

        CustomDialog customDialog = new CustomDialog(context);
        // The current ISO code is passed when building the list, so the dialog is built against
        // the stored currency.
        List<ModelCurrency> list = database.getListRowCurrencies(database.getISOCode());

        // Dialog
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterCurrencies(context, list));
        // Applies the tapped currency and closes the dialog in a single step.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelCurrency currency = list.get(position);
            setCurrency(currency.getIsoCode());
            dialog.dismiss();
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_intro_01, container, false);
        Theme theme = new Theme(context, view);
        spinnerCurrency = theme.setSpinner(R.id.spinnerCurrency);
        spinnerCurrency.setOnClickListener(v -> showDialogCurrencies());
        database = new Database(context);

        // Currencies are created only when the table is empty, so recreating the page keeps
        // existing rows.
        if (database.isTableEmpty("table_currencies")) {
            database.createCurrencies();
        }
        // USD is only the first default; a currency picked earlier is kept when the page is
        // recreated.
        String isoCode = database.getISOCode();
        if (isoCode.isEmpty()) {
            setCurrency("USD");
        } else {
            spinnerCurrency.setText(isoCode);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

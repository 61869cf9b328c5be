/*
 * Shows the currency-format screen through the shared host setup and connects the toolbar add
 * button to a Runnable that the hosted fragment registers.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentCurrencyFormat;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Hosts FragmentCurrencyFormat; the toolbar's add button runs the listener the fragment sets.
 */
public class ActivityCurrencyFormat extends ActivityFragmentHost {

    private Runnable addListener;

    public void setAddListener(Runnable listener) {
        addListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme theme = setContent(savedInstanceState, R.layout.activity_currency_format,
                R.string.dialog_currency_format, FragmentCurrencyFormat.class);
        // The null check covers a tap that comes before the fragment has set its listener; that
        // tap does nothing.
        theme.setActionButton(R.id.actionButtonAdd).setOnClickListener(v -> {
            if (addListener != null) addListener.run();
        });
    }
}

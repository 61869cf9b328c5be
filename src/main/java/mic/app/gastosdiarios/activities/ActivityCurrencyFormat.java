package mic.app.gastosdiarios.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentCurrencyFormat;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Hosts FragmentCurrencyFormat; the toolbar's add button runs the listener the fragment sets.
 */
public class ActivityCurrencyFormat extends AppCompatActivity {

    private Runnable addListener;

    public void setAddListener(Runnable listener) {
        addListener = listener;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency_format);

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        toolbar.setTitle(R.string.dialog_currency_format);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        theme.setActionButton(R.id.actionButtonAdd).setOnClickListener(v -> {
            if (addListener != null) addListener.run();
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameContainer, new FragmentCurrencyFormat())
                    .commit();
        }
    }
}

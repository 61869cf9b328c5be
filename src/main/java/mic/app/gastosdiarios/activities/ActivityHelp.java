/*
 * Shows the help screen: a themed toolbar whose navigation icon acts as back, hosting a
 * FragmentHelp placed in frameContainer, with back presses leaving through the right-side slide
 * animations.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentHelp;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityHelp extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setTitle(R.string.title_help);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());

        toolbar.setNavigationOnClickListener(v -> ActivityHelp.this.onBackPressed());

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        FragmentHelp fragmentHelp = new FragmentHelp();

        // commitAllowingStateLoss lets the fragment be placed even if the activity state was
        // already saved, at the cost that the transaction is not kept when that state is restored.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frameContainer, fragmentHelp)
                .commitAllowingStateLoss();
    }

    /**
     * Sends the back key through onBackPressed so it exits with the same animation as the toolbar
     * arrow.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK)
            this.onBackPressed();

        return false;
    }
}

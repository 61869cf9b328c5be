package mic.app.gastosdiarios.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Hosts one fragment under the themed toolbar. Leaving slides out to the right.
 */
public abstract class ActivityFragmentHost extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Shows the layout with its toolbar title and, on a first start, the fragment in frameContainer.
     */
    Theme setContent(Bundle savedInstanceState, int layout, int title, Class<? extends Fragment> fragment) {
        setContentView(layout);

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameContainer, fragment, null)
                    .commit();
        }
        return theme;
    }
}

/*
 * Hosts the three add pages in a tabbed pager and sends the single toolbar save button to
 * whichever page is on screen. Each page registers its save action through a setter, and save()
 * picks the registered Runnable by the pager's current index, so that array's order must match the
 * page constants. The page index is written to shared preferences on every page change and read
 * back on start. Any value outside 0 to 2 falls back to the expense page. Through the
 * OnToolTipListener callback it also draws the tooltips a page asks for, anchored on the toolbar's
 * back arrow.
 */
package mic.app.gastosdiarios.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.tabs.TabLayout;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentAddExpense;
import mic.app.gastosdiarios.fragments.FragmentAddIncome;
import mic.app.gastosdiarios.fragments.FragmentTransfer;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Pager of the income (0), expense (1) and transfer (2) pages, opened on pref pager_index. The
 * toolbar save action runs the save of the page shown.
 */
public class ActivityAddRecords extends AppCompatActivity implements FragmentAddExpense.OnToolTipListener {

    /**
     * Page positions. The adapter, the titles array and the Runnable array in save() all depend on
     * this 0, 1, 2 order.
     */
    private static final int PAGE_INCOME = 0;
    private static final int PAGE_EXPENSE = 1;
    private static final int PAGE_TRANSFER = 2;

    /**
     * Each stays null until the matching page calls its setter, and save() skips a null one, so
     * tapping save before a page has registered does nothing.
     */
    private Runnable saveIncome, saveExpense, saveTransfer;
    private Toolbar toolbar;
    private ViewPager viewPager;

    public void setSaveIncome(Runnable listener) {
        saveIncome = listener;
    }

    public void setSaveExpense(Runnable listener) {
        saveExpense = listener;
    }

    public void setSaveTransfer(Runnable listener) {
        saveTransfer = listener;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that the fade and slide-down pair replaces the default exit
        // transition.
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_records);

        SharedPreferences preferences = new Functions(this).getSharedPreferences();
        Theme theme = new Theme(this, findViewById(android.R.id.content));
        toolbar = theme.setToolbar(R.id.toolbar);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // As in ActivityEditRecords: button_save 1 (default) keeps only the form buttons.
        ImageButton actionButtonSave = theme.setActionButton(R.id.actionButtonSave);
        actionButtonSave.setOnClickListener(v -> save());
        if (preferences.getInt("button_save", 1) == 1) {
            actionButtonSave.setVisibility(View.INVISIBLE);
        }

        viewPager = findViewById(R.id.viewPager);
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps the neighbouring pages at STARTED, so only
        // the page on screen receives onResume.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                if (position == PAGE_INCOME) return new FragmentAddIncome();
                if (position == PAGE_EXPENSE) return new FragmentAddExpense();
                // Any position other than 0 or 1 gives the transfer page; getCount limits
                // positions to 0..2, so this is page 2.
                return new FragmentTransfer();
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                int[] titles = {R.string.income, R.string.expense, R.string.transfer};
                // Indexed by position, so this relies on getCount keeping positions within 0..2.
                return getString(titles[position]);
            }
        });

        TabLayout tabLayout = theme.setTabLayout(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // The page shown is stored, so an opening without an index shows the last page and the
        // pages focus their amount by it.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // apply() writes in the background, so switching pages doesn't wait on disk.
                preferences.edit().putInt("pager_index", position).apply();
            }
        });

        // 3 (written by the movement list's single button) or any other value opens the expense page.
        int index = preferences.getInt("pager_index", PAGE_EXPENSE);
        // The change listener is already attached, so moving away from page 0 here is reported as
        // well, and an out-of-range value such as 3 is stored back as 1. Passing false jumps
        // straight to the page without the scroll animation.
        viewPager.setCurrentItem(index >= PAGE_INCOME && index <= PAGE_TRANSFER ? index : PAGE_EXPENSE, false);
    }

    private void save() {
        // The array is rebuilt on each call, so it reads the latest listener each page has set.
        // Its order must match the page positions.
        Runnable listener = new Runnable[]{saveIncome, saveExpense, saveTransfer}[viewPager.getCurrentItem()];
        if (listener != null) listener.run();
    }

    // Both tooltips point at the back arrow: the exit one leaves on tap (the fragment's listener).
    @Override
    public void show(TapTargetView.Listener listener, int type) {
        // Any type other than TOOLTIP_EXIT gets the remember title and text.
        boolean isExit = type == FragmentAddExpense.TOOLTIP_EXIT;
        // The caller's listener decides what a tap does. tintTarget(false) keeps the arrow icon in
        // its own colours inside the highlight.
        TapTargetView.showFor(this, TapTarget.forToolbarNavigationIcon(toolbar,
                getString(isExit ? R.string.screens_tour_exit_title : R.string.screens_tour_remember_title),
                getString(isExit ? R.string.screens_tour_exit_text : R.string.screens_tour_remember_text))
                .outerCircleColor(R.color.tourBackground)
                .targetCircleColor(R.color.tourCircle)
                .textColor(R.color.tourTextColor)
                .drawShadow(true)
                .tintTarget(false), listener);
    }
}

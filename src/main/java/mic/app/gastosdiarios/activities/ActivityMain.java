/*
 * Runs the app's main screen: a side drawer whose row positions choose a fragment for one shared
 * container, a toolbar of action buttons that each screen turns on, and a circular floating button
 * menu. onCreate builds helpers, opens and seeds the database, creates the floating menu, toolbar
 * and drawer, sets up ads, shows the home entry and then starts background upkeep that ends by
 * asking for a currency if none is stored. displayFragment is the common path: drawer taps, card
 * callbacks, back presses and tablet configuration changes all go through it, and it resets the
 * toolbar buttons, records currentFragment and swaps the fragment. Toolbar views and the floating
 * menu sit in public static fields reachable from other classes, and they are reassigned whenever
 * the toolbar or floating menu is rebuilt.
 */
package mic.app.gastosdiarios.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsTools;
import com.yariksoffice.lingver.Lingver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterCardViews;
import mic.app.gastosdiarios.adapters.AdapterCurrencies;
import mic.app.gastosdiarios.adapters.AdapterDrawer;
import mic.app.gastosdiarios.ads.BannerManager;
import mic.app.gastosdiarios.ads.InterstitialManager;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileManager;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import mic.app.gastosdiarios.fragments.FragmentAccounts;
import mic.app.gastosdiarios.fragments.FragmentAgenda;
import mic.app.gastosdiarios.fragments.FragmentBudgets;
import mic.app.gastosdiarios.fragments.FragmentFrequentRecords;
import mic.app.gastosdiarios.fragments.FragmentHome;
import mic.app.gastosdiarios.fragments.FragmentMovementList;
import mic.app.gastosdiarios.fragments.FragmentReportByCategory;
import mic.app.gastosdiarios.fragments.FragmentReportByDate;
import mic.app.gastosdiarios.fragments.FragmentSettings;
import mic.app.gastosdiarios.fragments.FragmentTrends;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.models.ModelDrawer;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import mic.app.gastosdiarios.utils.AlarmNotification;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.NotificationTools;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.RequestLocation;
import mic.app.gastosdiarios.utils.Schedules;
import mic.app.gastosdiarios.utils.Theme;
import mic.app.gastosdiarios.widgets.WidgetHandler;

/**
 * Implements four callbacks: theme changes and floating-button rebuilds come from the settings
 * fragment, screen switches come from the card adapter, and toolbar enable or disable comes from
 * the movement list.
 */
@SuppressLint({"StaticFieldLeak", "UseCompatLoadingForDrawables"})
public class ActivityMain extends AppCompatActivity implements
        FragmentSettings.OnChangeThemeListener,
        FragmentSettings.OnFloatingButtonListener,
        AdapterCardViews.OnChangeFragmentListener,
        FragmentMovementList.OnUpdateToolbarListener {

    private static final String TAG = "ACTIVITY_MAIN";

    // Each constant must equal the index of its row in listModelDrawer as built by setListDrawer,
    // because a drawer tap passes the row index straight to displayFragment. The DRAWER_LINE
    // values are separator rows that displayFragment ignores.
    private static final int DRAWER_LINE_01 = 0;
    private static final int FRAGMENT_HOME = 1;
    private static final int FRAGMENT_MOVEMENT_LIST = 2;
    private static final int FRAGMENT_AGENDA = 3;
    private static final int FRAGMENT_ACCOUNTS = 4;
    private static final int FRAGMENT_BUDGETS = 5;

    private static final int DRAWER_LINE_02 = 6;
    private static final int FRAGMENT_REPORTS_BY_DATE = 7;
    private static final int FRAGMENT_REPORTS_BY_CATEGORY = 8;
    private static final int FRAGMENT_TRENDS = 9;

    private static final int DRAWER_LINE_03 = 10;
    // The only position that opens an activity instead of a fragment.
    private static final int FRAGMENT_ICON_STORE = 11;
    private static final int FRAGMENT_FREQUENT_RECORDS = 12;
    private static final int FRAGMENT_SETTINGS = 13;

    // Set by the first back press on the home screen and cleared by a delayed runnable 2000 ms
    // later; a second press inside that window leaves the activity.
    private boolean doubleBackToExitPressedOnce = false;
    // True only after displayFragment shows home, movement list or agenda. showFloatingButton
    // checks it, so the button stays hidden on other screens even when enabled in settings.
    private boolean isFragmentForFAB = true;

    // Reassigned by setToolbar each time the toolbar is rebuilt; fragments must not keep an older
    // reference across theme or tablet configuration changes.
    public static Toolbar toolbar;
    public static IconFactory iconFactory;

    // Looked up and styled through the theme in setToolbar. displayFragment hides every one of
    // them and then shows only the ones the chosen screen uses.
    public static ImageButton actionButtonAccount, actionButtonAdd,
            actionButtonAddCategories, actionButtonDate, actionButtonConfig,
            actionButtonMenu, actionButtonSave, actionButtonSearch,
            actionButtonShare, actionButtonScheduled, actionButtonTransfer;

    public static ImageView imageCancelSearch, imageCancelFilter;
    public static EditText editSearch;
    public static TextView spinnerCategories;
    // Created by setFloatingButton; actionMenu is the circular menu of the three sub buttons
    // attached to floatingActionButton.
    public static FloatingActionButton floatingActionButton;
    public static FloatingActionMenu actionMenu;
    public static SubActionButton buttonTransfer, buttonAddIncome, buttonAddExpense;

    private ActionBarDrawerToggle drawerToggle;
    private AdapterDrawer adapterDrawer;
    private ArrayList<ModelDrawer> listModelDrawer;
    private ListView listDrawer;
    private DrawerLayout drawerLayout;
    private RelativeLayout layoutSearch, layoutCategories, layoutDrawer;
    private LinearLayout layoutLandScape;
    private TextView textFilter, textTitle;
    private SetAnalytics analytics;
    private SharedPreferences preferences;
    private Database database;
    private Functions functions;
    private Theme theme;
    private CustomDialog customDialog;
    // Last position passed to setChecked. onBackPressed, onResume and onConfigurationChanged read
    // it to decide what to show or redisplay.
    private int currentFragment;
    private Button actionButtonIGetIt;
    private BannerManager bannerManager;
    private InterstitialManager interstitialManager;
    // Together decide in setListDrawer whether the drawer is hidden and locked closed (tablet in
    // landscape) or usable through the toggle.
    private boolean isTablet, isLandscape;
    // Starts empty, so the setListDrawer call in onCreate shows no version text; onResume fills it
    // before its own setListDrawer call.
    private String appVersion = "";

    // Runs startup upkeep off the main thread on a one-shot single-thread executor: schedule
    // updates, cleaning of the backup and temporary folders, and the daily reminder alarm. The
    // currency check is posted back to the main looper because it may open a dialog.
    public void initializeOnBackground() {
        Log.i(TAG, "Opening application Daily Expenses...");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            // True only when the isTablet resource flag is set and the current orientation is
            // landscape.
            isLandscape = getResources().getBoolean(R.bool.isTablet) &&
                    (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

            // A RuntimeException from the schedule update or folder cleaning is logged and
            // dropped, so the alarm setup and currency check below still run.
            try {
                Schedules schedules = new Schedules(ActivityMain.this);
                schedules.updateSchedules();

                FileManager fileManager = new FileManager(ActivityMain.this);
                fileManager.cleanFolderBackups();
                fileManager.cleanFolderTemporary();

            } catch (RuntimeException e) {
                Log.i(TAG, "Error: " + e.getMessage());
            }

            // Notifications count as enabled unless the user turned them off; the alarm is set
            // only when none is already set, at the stored time, by default hour 20 and minute 30.
            if (preferences.getBoolean("notifications_enabled", true)) {
                AlarmNotification notification = new AlarmNotification(this, false);
                if (!notification.isSetAlarm()) {
                    notification.set(preferences
                            .getInt("notification_hours", 20), preferences
                            .getInt("notification_minutes", 30));
                }
            }

            // Dialogs and views must be touched on the main thread; the isFinishing check keeps
            // the currency dialog from opening on an activity that is closing.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isFinishing()) {
                    verifyCurrency();
                }
            });
        });
        // shutdown lets the task already submitted finish and then lets the thread end; it does
        // not cancel that task.
        executor.shutdown();
    }

    // Works out is_pro: true only when the license package is installed and
    // functions.licenseVersion accepts one of the four listed strings. verifiedPro is true from
    // onCreate and false from onResume, so the update dialog for an unaccepted license appears
    // only at creation.
    private void checkLicenseOnDevice(boolean verifiedPro) {
        boolean isPro = false;

        if (functions.existPackageLicence()) {
            String packageName1 = "1.6.17";
            String packageName2 = "1.6.18";
            String packageName3 = "1.6.19";
            String packageName4 = "1.6.20";
            if (functions.licenseVersion(packageName1) || functions.licenseVersion(packageName2) ||
                    functions.licenseVersion(packageName3) || functions.licenseVersion(packageName4)) {
                isPro = true;
            } else {
                if (verifiedPro)
                    showDialogLicenseUpdate();
            }
            // Written whenever the license package exists, whether or not its version is accepted.
            preferences.edit().putString("show_about_pro", "no").apply();
            Log.d(TAG, "mic.app.gastosdiarios_licencia");

        } else {
            Log.d(TAG, "mic.app.gastosdiarios");
        }

        // Written on every call, so removing the license package turns is_pro back to false on the
        // next resume.
        preferences.edit().putBoolean("is_pro", isPro).apply();

        // Each of the two flags makes its analytics event fire once per install; a user who goes
        // from free to pro sends both events, each once.
        boolean setAnalyticFreeUser = preferences
                .getBoolean("set_analytic_free_user", false),
                setAnalyticProUser = preferences
                        .getBoolean("set_analytic_pro_user", false);

        if (!setAnalyticProUser && isPro) {
            analytics.setTracker("pro_user", "license");
            preferences.edit().putBoolean("set_analytic_pro_user", true).apply();

        }

        if (!setAnalyticFreeUser && !isPro) {
            analytics.setTracker("free_user", "license");
            preferences.edit().putBoolean("set_analytic_free_user", true).apply();

        }
    }

    // Asks for the location only while user_country is still empty; the callback stores city,
    // country name and country code in a single apply.
    private void requestLocation() {
        Log.i(TAG, "requestLocation()");
        String country = preferences.getString("user_country", "");
        if (country.isEmpty()) {
            Log.i(TAG, "Getting country from Internet!");
            new RequestLocation((success, city, country_name, country_code) -> {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("user_city", city);
                editor.putString("user_country", country_name);
                editor.putString("user_country_code", country_code);
                editor.apply();
            });
        } else {
            Log.i(TAG, "country: " + country);
        }
    }

    // Looks up the toolbar views through the theme helper, which styles them, and stores them in
    // the static fields. Re-run by updateTheme and by onConfigurationChanged on tablets.
    private void setToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The action bar's own title is switched off, so the visible title is textTitle inside the
        // toolbar layout.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        theme.setToolbar(R.id.toolbar);

        toolbar.setBackgroundResource(theme.getToolbarBackgroundResource());

        textTitle = toolbar.findViewById(R.id.textTitle);
        textTitle.setTextColor(theme.getToolbarTextColor());

        int toolbarTextColor = theme.getToolbarTextColor();

        actionButtonAccount = theme.setActionButton(R.id.actionButtonAccount);
        actionButtonAdd = theme.setActionButton(R.id.actionButtonAdd);
        actionButtonDate = theme.setActionButton(R.id.actionButtonDate);
        actionButtonConfig = theme.setActionButton(R.id.actionButtonConfig);
        actionButtonAddCategories = theme.setActionButton(R.id.actionButtonAddCategories);
        actionButtonSave = theme.setActionButton(R.id.actionButtonSave);
        actionButtonScheduled = theme.setActionButton(R.id.actionButtonSheduled);
        actionButtonTransfer = theme.setActionButton(R.id.actionButtonTransfer);
        actionButtonShare = theme.setActionButton(R.id.actionButtonShare);
        actionButtonSearch = theme.setActionButton(R.id.actionButtonSearch);
        actionButtonMenu = theme.setActionButton(R.id.actionButtonMenu);

        layoutSearch = toolbar.findViewById(R.id.layoutSearch);
        editSearch = theme.setEditText(R.id.editSearch);
        editSearch.setTextColor(toolbarTextColor);

        imageCancelSearch = toolbar.findViewById(R.id.imageCancelSearch);
        theme.changeDrawableColor(imageCancelSearch, toolbarTextColor);

        imageCancelFilter = toolbar.findViewById(R.id.imageCancelFilter);
        theme.changeDrawableColor(imageCancelFilter, toolbarTextColor);

        layoutCategories = toolbar.findViewById(R.id.layoutCategories);
        spinnerCategories = theme.setSpinner(R.id.spinnerCategories);
        spinnerCategories.setTextColor(toolbarTextColor);

        textFilter = toolbar.findViewById(R.id.textFilter);
        // The filter label keeps a fixed grey instead of the toolbar text color used by the other
        // views.
        textFilter.setTextColor(getResources().getColor(R.color.grey_500));

        actionButtonIGetIt = toolbar.findViewById(R.id.actionButtonIGetIt);
        // This button leads back to the home screen.
        actionButtonIGetIt.setOnClickListener(v -> displayFragment(FRAGMENT_HOME));
    }

    // Sets both titles; with the action bar title hidden, textTitle is the one the user sees.
    private void setToolbarTitle(int value) {
        toolbar.setTitle(value);
        textTitle.setText(value);
    }

    // Builds 14 rows whose indices match the position constants: separators at 0, 6 and 10,
    // screens between them. Called from onCreate, onResume and onConfigurationChanged, each time
    // replacing the list, adapter and drawer toggle.
    private void setListDrawer() {
        listModelDrawer = new ArrayList<>();

        listModelDrawer.add(new ModelDrawer("line"));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_home, R.string.title_home, false));

        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_movement_list, R.string.title_movement_list, false));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_agenda, R.string.title_agenda, true));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_accounts, R.string.title_accounts, true));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_budgets, R.string.title_budgets, true));

        listModelDrawer.add(new ModelDrawer("line"));

        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_report_by_date, R.string.title_report_by_date, false));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_report_by_category, R.string.title_report_by_category, false));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_trends, R.string.title_trends, true));

        listModelDrawer.add(new ModelDrawer("line"));

        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_icon_store, R.string.icon_store_title, false));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_frequent_records, R.string.title_frequent_records, false));
        listModelDrawer.add(new ModelDrawer(R.drawable.drawer_settings, R.string.title_settings, false));

        layoutDrawer = findViewById(R.id.layoutDrawer);
        layoutDrawer.setBackgroundResource(theme.getDrawerBackgroundResource());

        drawerLayout = findViewById(R.id.drawerLayout);

        layoutLandScape = findViewById(R.id.layoutLandscape);
        layoutLandScape.setBackgroundResource(theme.getDrawerBackgroundResource());

        // The app icon in the drawer header opens the license purchase screen, while a tap
        // anywhere else on the header just closes the drawer.
        findViewById(R.id.imageAppIcon).setOnClickListener(v -> startActivityLicensePurchase());
        findViewById(R.id.layoutHeader).setOnClickListener(v -> drawerLayout.closeDrawer(layoutDrawer));

        ImageView imagePro = findViewById(R.id.imagePro);

        theme.setTextDrawer(R.id.textAppName);
        theme.setTextDrawer(R.id.textAppVersion).setText(appVersion);

        TextView textPurchase = findViewById(R.id.textGetPRO);

        // The license state picks between the get-PRO link and the pro badge in the drawer header.
        PurchaseManager purchaseManager = new PurchaseManager(this);
        if (purchaseManager.isLicensed()) {
            textPurchase.setVisibility(View.GONE);
            imagePro.setVisibility(View.VISIBLE);
        } else {
            textPurchase.setVisibility(View.VISIBLE);
            imagePro.setVisibility(View.GONE);
        }

        // The drawer is closed before the purchase screen opens so it is not left open on return.
        textPurchase.setOnClickListener(v -> {
            drawerLayout.closeDrawer(layoutDrawer);
            startActivity(new Intent(this, ActivityLicensePurchase.class));
            overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });

        listDrawer = theme.setListDrawer(R.id.listSliderMenu);
        listDrawer.setOnItemClickListener(new SlideMenuClickListener());

        adapterDrawer = new AdapterDrawer(getApplicationContext(), listModelDrawer);
        listDrawer.setAdapter(adapterDrawer);

        // Opening the drawer hides the floating button and closes its menu; closing it calls
        // showFloatingButton, which re-applies the setting and isFragmentForFAB instead of always
        // showing it.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                showFloatingButton();
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideFloatingButton();
                invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(true);

        // On a tablet in landscape both flags are forced true; otherwise they keep the values set
        // in onCreate or onConfigurationChanged.
        if (functions.isTabletLandscape()) {
            isTablet = true;
            isLandscape = true;
        }

        // Tablet landscape hides the drawer layout, locks it closed and removes the navigation
        // icon; tablet portrait shows it unlocked with the toggle icon. Phones skip this block and
        // keep the toggle enabled above.
        if (isTablet) {
            if (isLandscape) {
                drawerLayout.setVisibility(View.GONE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                drawerToggle.setDrawerIndicatorEnabled(false);
                toolbar.setNavigationIcon(null);
            } else {
                drawerLayout.setVisibility(View.VISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerToggle.setDrawerIndicatorEnabled(true);
                toolbar.setNavigationIcon(R.drawable.toggle_button);
            }
            drawerToggle.syncState();
        }
    }

    // Shows a one-time tutorial that highlights the toolbar navigation icon; tapping the target
    // opens the drawer. Skipped on tablet landscape, where the navigation icon is removed.
    private void startToolShowDrawer() {
        if (!functions.isTabletLandscape()) {
            TapTargetView.Listener tapTarget = new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    drawerLayout.openDrawer(GravityCompat.START);
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {

                }
            };

            String title = getString(R.string.tutor_drawer_title_01);
            String description = getString(R.string.tutor_drawer_text_01);
            TapTargetView.showFor(this, TapTarget.forToolbarNavigationIcon(toolbar, title, description)
                    .id(1)
                    .outerCircleColor(R.color.tourBackground)
                    .targetCircleColor(R.color.tourCircle)
                    .textColor(R.color.tourTextColor)
                    .cancelable(true)
                    .drawShadow(true)
                    .tintTarget(false), tapTarget);
        }
    }

    // Offers to enable the floating button only when the database reports that the add-buttons
    // view has not been shown and the floating button is currently disabled.
    private void confirmWayToAddRecords() {
        boolean isEnableFAB = functions.isEnabledFloatingButton();

        if (database.isShownViewButtonsAdd()) {
            Log.i(TAG, "Enable buttons to add records");
        } else {
            if (!isEnableFAB)
                showDialogEnableButtons();
        }
    }

    // Choosing yes writes floating_button = 1, the same value openDatabase seeds on first install,
    // and showFloatingButton then reads the new setting.
    private void showDialogEnableButtons() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_enable_add_buttons);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(v -> {
            preferences.edit().putInt("floating_button", 1).apply();
            showFloatingButton();
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(@NonNull Bundle bundleInstance) {

    }

    // An empty stored ISO code means no default currency, so the user is asked for one; analytics
    // receives either the code or EMPTY.
    private void verifyCurrency() {
        String currency = database.getISOCode();
        if (currency.isEmpty()) {
            Log.i(TAG, "Currency is empty!");
            analytics.setTracker("currency", "EMPTY");
            showDialogVerifyCurrency();
        } else {
            Log.i(TAG, "Currency: " + database.getISOCode());
            analytics.setTracker("currency", currency);
        }
    }

    // The dialog cannot be cancelled, so the user must pick a currency. OK is accepted only when
    // the spinner text differs from the placeholder string; the code is then written to accounts
    // with no currency and stored as the default, otherwise an attention dialog opens and this one
    // stays.
    private void showDialogVerifyCurrency() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_verify_currency, true);
        dialog.setCancelable(false);

        customDialog.setImageDialog(R.id.imageCurrency);
        customDialog.setTextDialog(R.id.textBody);
        customDialog.setTextDialog(R.id.text1);
        TextView spinnerCurrency = customDialog.setSpinnerDialog(R.id.spinnerCurrency);

        spinnerCurrency.setOnClickListener(v -> showDialogCurrencies(spinnerCurrency));
        Button buttonOK = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOK.setOnClickListener(v -> {
            String iso_code = spinnerCurrency.getText().toString();
            if (!iso_code.equals(getString(R.string.spinner_text))) {
                database.updateEmptyCurrencyAccounts(iso_code);
                database.setISOCode(iso_code);
                functions.toast(R.string.message_toast_01);
                dialog.dismiss();
            } else {
                customDialog.createDialog(R.string.currency_message, "", R.layout.dialog_attention);
            }
        });
    }

    private void showDialogCurrencies(TextView spinnerCurrency) {
        List<ModelCurrency> listModelCurrency = database.getListRowCurrencies("XXX");
        Dialog dialogCurrencies = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listViewCurrencies = customDialog.setListViewDialog(R.id.listView);

        AdapterCurrencies adapterCurrencies = new AdapterCurrencies(this, listModelCurrency);

        listViewCurrencies.setAdapter(adapterCurrencies);
        // The tapped row index selects the currency from the same list given to the adapter; its
        // ISO code becomes the spinner text that the OK button later reads.
        listViewCurrencies.setOnItemClickListener((adapterView, v, i, l) -> {
            ModelCurrency modelCurrency = listModelCurrency.get(i);
            String isoCode = modelCurrency.getIsoCode();
            spinnerCurrency.setText(isoCode);
            dialogCurrencies.dismiss();
        });
    }

    // Syncing after the activity's own setup lets the toggle indicator match whether the drawer is
    // open.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    // The toggle is always updated. On tablets the whole layout is rebuilt: setContentView
    // replaces every view, so the floating menu, toolbar, drawer and banner are recreated in the
    // same order as onCreate and currentFragment is displayed again. isTablet is only ever set
    // true here.
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);

        if (getResources().getBoolean(R.bool.isTablet)) {
            isTablet = true;
        }
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isTablet) {
            setContentView(R.layout.activity_main);
            setFloatingButton();
            setToolbar();
            setListDrawer();
            bannerManager.setBanner(R.string.id_banner_main);
            displayFragment(currentFragment);
        }
    }

    // Unchecks every row and checks the given one, records it as currentFragment and titles the
    // toolbar from that row. position must be 0 to 13; the list lookup throws otherwise.
    private void setChecked(int position) {
        for (ModelDrawer modelDrawer : listModelDrawer) {
            modelDrawer.setChecked(false);
        }

        ModelDrawer modelDrawer = listModelDrawer.get(position);
        modelDrawer.setChecked(true);
        currentFragment = position;

        setToolbarTitle(modelDrawer.getItem());
        adapterDrawer.notifyDataSetChanged();
    }

    // Separator positions return without changing anything, so tapping row 6 does nothing. Other
    // positions hide all action buttons, check the drawer row, close the drawer, create the
    // screen's fragment and show only that screen's buttons and, if allowed, the floating button.
    private void displayFragment(int position) {
        if (position != DRAWER_LINE_01 &&
                position != DRAWER_LINE_02 &&
                position != DRAWER_LINE_03) {

            // An interstitial is loaded when movement list, either report or settings opens and
            // shown when home is displayed, so one requested on those screens can appear on the
            // next return home.
            if (position == FRAGMENT_MOVEMENT_LIST ||
                    position == FRAGMENT_REPORTS_BY_DATE ||
                    position == FRAGMENT_REPORTS_BY_CATEGORY ||
                    position == FRAGMENT_SETTINGS) {
                interstitialManager.requestNewInterstitial(R.string.id_interstitial_home);
            }

            if (position == FRAGMENT_HOME)
                interstitialManager.showInterstitial();

            // The store is its own activity: the screen below keeps its buttons.
            if (position == FRAGMENT_ICON_STORE) {
                drawerLayout.closeDrawer(layoutDrawer);
                startActivity(new Intent(this, ActivityStore.class));
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                return;
            }

            Fragment fragment = null;
            // Reset for every screen; only the home, movement list and agenda cases set it back to
            // true.
            isFragmentForFAB = false;
            isLandscape = functions.isTabletLandscape();

            // Closes an open floating menu before the screen changes so its sub buttons do not
            // stay on screen.
            if (actionMenu.isOpen())
                actionMenu.close(true);

            actionButtonAccount.setVisibility(View.GONE);
            actionButtonAdd.setVisibility(View.GONE);
            actionButtonAddCategories.setVisibility(View.GONE);
            actionButtonDate.setVisibility(View.GONE);
            actionButtonConfig.setVisibility(View.GONE);
            actionButtonMenu.setVisibility(View.GONE);
            actionButtonSave.setVisibility(View.GONE);
            actionButtonSearch.setVisibility(View.GONE);
            actionButtonShare.setVisibility(View.GONE);
            actionButtonScheduled.setVisibility(View.GONE);
            actionButtonTransfer.setVisibility(View.GONE);
            actionButtonIGetIt.setVisibility(View.GONE);

            Log.i(TAG, "position: " + position);

            // A negative position skips setChecked and drawer closing but still hides every
            // button.
            if (position >= 0) {
                if (position != FRAGMENT_ICON_STORE) {
                    setChecked(position);
                }
                drawerLayout.closeDrawer(layoutDrawer);
            }

            // Each case shows only the buttons its screen uses; for example position 4 shows the
            // menu and add buttons and leaves the floating button hidden.
            switch (position) {
                case FRAGMENT_HOME:
                    isFragmentForFAB = true;
                    actionButtonDate.setVisibility(View.VISIBLE);
                    actionButtonConfig.setVisibility(View.VISIBLE);
                    fragment = new FragmentHome();
                    break;
                case FRAGMENT_MOVEMENT_LIST:
                    isFragmentForFAB = true;
                    actionButtonMenu.setVisibility(View.VISIBLE);
                    actionButtonSearch.setVisibility(View.VISIBLE);
                    actionButtonAccount.setVisibility(View.VISIBLE);
                    fragment = new FragmentMovementList();
                    break;
                case FRAGMENT_AGENDA:
                    isFragmentForFAB = true;
                    actionButtonAccount.setVisibility(View.VISIBLE);
                    fragment = new FragmentAgenda();
                    break;
                case FRAGMENT_ACCOUNTS:
                    actionButtonMenu.setVisibility(View.VISIBLE);
                    actionButtonAdd.setVisibility(View.VISIBLE);
                    fragment = new FragmentAccounts();
                    break;
                case FRAGMENT_BUDGETS:
                    actionButtonAdd.setVisibility(View.VISIBLE);
                    fragment = new FragmentBudgets();
                    break;
                case FRAGMENT_REPORTS_BY_DATE:
                    actionButtonAccount.setVisibility(View.VISIBLE);
                    fragment = new FragmentReportByDate();
                    break;
                case FRAGMENT_REPORTS_BY_CATEGORY:
                    actionButtonAccount.setVisibility(View.VISIBLE);
                    fragment = new FragmentReportByCategory();
                    break;
                case FRAGMENT_TRENDS:
                    actionButtonAccount.setVisibility(View.VISIBLE);
                    fragment = new FragmentTrends();
                    break;
                case FRAGMENT_FREQUENT_RECORDS:
                    actionButtonAdd.setVisibility(View.VISIBLE);
                    fragment = new FragmentFrequentRecords();
                    break;
                case FRAGMENT_SETTINGS:
                    fragment = new FragmentSettings();
                    break;
            }

            // Checked after the switch so the chosen screen, not the previous one, decides the
            // floating button.
            if (isFragmentForFAB)
                showFloatingButton();
            else
                hideFloatingButton();

            // Clearing the toolbar menu drops items added by the previous fragment.
            // commitAllowingStateLoss lets the replacement go through even after state has been
            // saved, where a plain commit would throw.
            if (fragment != null && toolbar != null) {
                toolbar.getMenu().clear();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.replace(R.id.frameContainer, fragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    // Closes the drawer, leaves search or filter mode on the movement list, and sends any other
    // screen to home. On home the first press shows a toast and arms the 2000 ms window; a second
    // press within it finishes the activity and closes the database.
    @Override
    public void onBackPressed() {
        drawerLayout.closeDrawer(layoutDrawer);

        if (currentFragment == FRAGMENT_MOVEMENT_LIST) {
            if (FragmentMovementList.isSearchModeEnable() || FragmentMovementList.isFilterModeEnable()) {
                restoreToolbar();
            }
        }

        if (currentFragment != FRAGMENT_HOME) {
            displayFragment(FRAGMENT_HOME);
            return;
        }

        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            database.closeDatabase();
            return;
        }

        this.doubleBackToExitPressedOnce = true;

        // The floating menu is closed so it is not left open while the exit toast shows.
        if (actionMenu.isOpen())
            actionMenu.close(true);

        functions.toast(R.string.message_toast_10);

        new Handler(Looper.getMainLooper())
                .postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    // Order matters: preferences come from functions, the theme needs the content view, the
    // license check needs analytics, the floating menu, toolbar and interstitial manager must
    // exist before displayFragment, and the background upkeep and add-records prompt need the
    // opened database.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        functions = new Functions(this);
        preferences = functions.getSharedPreferences();
        theme = new Theme(this, findViewById(android.R.id.content));
        customDialog = new CustomDialog(this);

        isTablet = functions.isTablet();
        isLandscape = functions.isTabletLandscape();

        analytics = new SetAnalytics(this);
        iconFactory = new IconFactory(this);

        requestLocation();
        checkLicenseOnDevice(true);
        updateNumericPreferences();
        openDatabase();
        setFloatingButton();
        setToolbar();
        setListDrawer();

        interstitialManager = new InterstitialManager(this);
        interstitialManager.requestNewInterstitial(R.string.id_interstitial_home);

        bannerManager = new BannerManager(this);
        bannerManager.initializeAdMob();
        bannerManager.setBanner(R.string.id_banner_main);
        bannerManager.setFloatingActionButton(floatingActionButton);

        setHuaweiAnalytics();
        getHuaweiPushToken();

        displayFragment(FRAGMENT_HOME);
        initializeOnBackground();

        confirmWayToAddRecords();

        PurchaseManager purchaseManager = new PurchaseManager(this);
        purchaseManager.execute();

        new NotificationTools(this);

        // Applies the stored language through Lingver after the main screen is set up.
        setLocale();

        // The promotion opens on a fresh start until its "don't show again" box is ticked; the key
        // depends on the build type, as in ActivityAdIOS.
        String cancelAdKey = functions.isHuaweiCompilation() ? "cancel_app_gallery_ad" : "cancel_ios_ad";
        if (savedInstanceState == null && !preferences.getBoolean(cancelAdKey, false)) {
            startActivity(new Intent(this, ActivityAdIOS.class));
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    }

    // Runs the database's own verification steps before seeding. An empty categories table marks a
    // first install: categories with the localized cash name, accounts and budgets are created and
    // default preferences are written, including floating_button = 1. Accounts, card views and
    // currencies are each seeded on their own when empty, and an automatic backup runs last.
    private void openDatabase() {
        Log.i(TAG, "openDatabase()");
        database = new Database(this);
        database.verifyColumns();
        database.verifyDeleteOldTables();
        database.verifyBudgets();

        if (database.isTableEmpty("table_categories")) {
            database.createCategories(getString(R.string.cash));
            database.createAccounts(true);
            database.createBudgets();
            functions.toast(R.string.message_toast_03);
            preferences.edit().putBoolean("show_update_fragment", false).apply();
            preferences.edit().putInt("floating_button", 1).apply();
            preferences.edit().putString("verify_accounts", "si").apply();
            preferences.edit().putString("verify_categories", "si").apply();
            preferences.edit().putBoolean("verify_frequent_records", true).apply();
        }

        if (database.isTableEmpty("table_accounts")) {
            database.createAccounts(false);
        }

        if (database.isTableEmpty("table_cardviews")) {
            database.createCardviews();
        }

        // Seeding currencies also stores USD as the account and default currency, so
        // verifyCurrency finds a non-empty code in that case.
        if (database.isTableEmpty("table_currencies")) {
            database.createCurrencies();
            database.updateCurrencyAccounts("USD");
            database.setISOCode("USD");
        }

        new BackupManager(this).createAutomaticBackup();
    }

    // Rechecks the license without the update dialog, refreshes widgets when any is active,
    // restores the home title and floating button, runs the drawer tutorial when requested, then
    // computes appVersion and rebuilds the drawer so the version label and pro badge follow the
    // current license.
    @Override
    protected void onResume() {
        super.onResume();
        checkLicenseOnDevice(false);

        WidgetHandler widgetHandler = new WidgetHandler(this, this);

        if (widgetHandler.isActiveAnyWidget()) {
            widgetHandler.getValues();
            widgetHandler.update();
        }

        if (currentFragment == FRAGMENT_HOME)
            setToolbarTitle(R.string.title_home);

        // The button is not re-shown while the menu is open, so an expanded menu is left as it is.
        if (isFragmentForFAB && !actionMenu.isOpen())
            showFloatingButton();

        // The flag is cleared before the tutorial starts, so it runs once each time the flag is
        // set.
        boolean isShowDrawer = preferences.getBoolean("tour_show_drawer", false);
        if (isShowDrawer) {
            preferences.edit()
                    .putBoolean("tour_show_drawer", false)
                    .apply();
            startToolShowDrawer();
        }

        PurchaseManager purchaseManager = new PurchaseManager(this);
        if (purchaseManager.isLicensed()) {
            appVersion = functions.getAppVersion() + " - " +
                    getString(R.string.professional);
        } else {
            appVersion = functions.getAppVersion() + " - " +
                    getString(R.string.free);
        }

        bannerManager.setResume();
        setApplicationColor();
        setListDrawer();
    }

    // Runs once per install, guarded by update_numeric_preferences, and seeds week, month and year
    // numbers from today's date; for example a date whose month number is 3 stores 3 in every
    // month key.
    private void updateNumericPreferences() {
        if (!preferences.getBoolean("update_numeric_preferences", false)) {

            String date = functions.getDate();

            int week = functions.getWeekInteger(date);
            int month = functions.getMonthInteger(date);
            int year = functions.getYearInteger(date);

            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("update_numeric_preferences", true);

            editor.putInt("automatic_backup_weekly", week);

            editor.putInt("report_category_month_number", month);
            editor.putInt("report_date_month_number", month);
            editor.putInt("trend_month_number", month);
            editor.putInt("views_month_number", month);
            editor.putInt("automatic_backup_monthly", month);
            editor.putInt("list_month_number", month);
            editor.putInt("list_year_number", year);

            editor.apply();
        }
    }

    // Sends the theme color to analytics once, guarded by set_analytic_color.
    private void setApplicationColor() {
        boolean isAnalyticsColorSent = preferences.getBoolean("set_analytic_color", false);

        if (!isAnalyticsColorSent) {
            preferences.edit().putBoolean("set_analytic_color", true).apply();
            analytics.setTracker(theme.color, "application");
        }
    }

    // Called by the movement list. isEnabled false enters a mode: the drawer is locked closed, the
    // title and the account, search and menu buttons are hidden, and so is the floating button;
    // value selects search or filter. isEnabled true undoes this. value must not be null since
    // equals is called on it.
    @Override
    public void setToolbarEnabled(boolean isEnabled, String value) {
        if (isEnabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerToggle.setDrawerIndicatorEnabled(true);
            actionButtonAccount.setVisibility(View.VISIBLE);
            actionButtonSearch.setVisibility(View.VISIBLE);
            actionButtonMenu.setVisibility(View.VISIBLE);
            textTitle.setVisibility(View.VISIBLE);
            showFloatingButton();
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.setDrawerIndicatorEnabled(false);
            actionButtonAccount.setVisibility(View.GONE);
            actionButtonSearch.setVisibility(View.GONE);
            actionButtonMenu.setVisibility(View.GONE);
            textTitle.setVisibility(View.GONE);
            floatingActionButton.setVisibility(View.GONE);
        }

        // For search, disabling the toolbar shows the search bar, focuses editSearch and asks for
        // the keyboard, and enabling hides both; keyboard calls run only when the input service is
        // available, and syncState refreshes the indicator after the lock change.
        if (value.equals("search")) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (isEnabled) {
                    imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
                    layoutSearch.setVisibility(View.GONE);
                } else {
                    imm.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT);
                    layoutSearch.setVisibility(View.VISIBLE);
                    editSearch.requestFocus();
                }
            }
            drawerToggle.syncState();
        }

        // For filter, disabling the toolbar shows the share button and category bar and resets the
        // filter label; enabling hides them again.
        if (value.equals("filter")) {
            if (isEnabled) {
                actionButtonShare.setVisibility(View.GONE);
                layoutCategories.setVisibility(View.GONE);
            } else {
                actionButtonShare.setVisibility(View.VISIBLE);
                layoutCategories.setVisibility(View.VISIBLE);
                textFilter.setText(R.string.add_category);
            }
        }
    }

    // Clears both movement-list modes, unlocks the drawer and hides the search and category bars.
    // When called from onBackPressed, the following displayFragment(FRAGMENT_HOME) resets the
    // buttons and floating button according to settings.
    private void restoreToolbar() {
        FragmentMovementList.setSearchModeEnable(false);
        FragmentMovementList.setFilterModeEnable(false);

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.setDrawerIndicatorEnabled(true);

        layoutCategories.setVisibility(View.GONE);
        layoutSearch.setVisibility(View.GONE);
        actionButtonDate.setVisibility(View.VISIBLE);
        actionButtonConfig.setVisibility(View.VISIBLE);

        textTitle.setVisibility(View.VISIBLE);

        floatingActionButton.setVisibility(View.VISIBLE);

        drawerToggle.syncState();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
        }
    }

    // Applies the chosen theme, recolors the drawer, landscape panel, banner area, drawer list and
    // floating button, and calls setToolbar so the toolbar views are fetched again with the new
    // colors.
    @Override
    public void updateTheme(String value) {
        theme.setNewTheme(value);
        layoutDrawer.setBackgroundResource(theme.getDrawerBackgroundResource());
        layoutLandScape.setBackgroundResource(theme.getDrawerBackgroundResource());
        findViewById(R.id.layoutBanner).setBackgroundResource(theme.getBackgroundResource());
        listDrawer.setBackgroundResource(theme.getDrawerBackgroundResource());
        adapterDrawer.notifyDataSetChanged();
        floatingActionButton.setBackgroundResource(theme.getFloatingButtonBackgroundDrawable());
        theme.setTextDrawer(R.id.textAppName);
        theme.setTextDrawer(R.id.textAppVersion).setText(appVersion);
        setToolbar();
    }

    // With the setting off the button is always hidden; with it on, it is shown only on screens
    // where isFragmentForFAB is true, and otherwise its visibility is left as it is.
    private void showFloatingButton() {
        boolean isActiveButton = functions.isEnabledFloatingButton();

        if (isActiveButton) {
            if (isFragmentForFAB)
                floatingActionButton.setVisibility(View.VISIBLE);
        } else {
            floatingActionButton.setVisibility(View.GONE);
        }
    }

    // The menu is closed first so its sub buttons do not remain after the main button disappears.
    private void hideFloatingButton() {
        if (actionMenu.isOpen())
            actionMenu.close(true);

        floatingActionButton.setVisibility(View.GONE);
    }

    // Creates a new floating button with the current theme background plus three sub buttons for
    // transfer, income and expense, and attaches them as a menu. Everything starts hidden;
    // showFloatingButton decides later. Called again by settings and on tablet configuration
    // changes, replacing the static fields.
    @Override
    public void setFloatingButton() {
        floatingActionButton = newFloatingButton(theme.getFloatingButtonBackgroundDrawable());
        buttonTransfer = newSubActionButton(R.drawable.fab_image_transfer, R.drawable.floating_button_purple);
        buttonAddIncome = newSubActionButton(R.drawable.fab_image_income, R.drawable.floating_button_green);
        buttonAddExpense = newSubActionButton(R.drawable.fab_image_expense, R.drawable.floating_button_red);

        actionMenu = new FloatingActionMenu.Builder(this)
                .addSubActionView(buttonTransfer)
                .addSubActionView(buttonAddIncome)
                .addSubActionView(buttonAddExpense)
                .attachTo(floatingActionButton)
                .enableAnimations()
                .build();

        hideFloatingButton();
    }

    // Builds the main floating button with the edit icon over the given background drawable
    // resource.
    private FloatingActionButton newFloatingButton(int background) {
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.fab_image_edit));
        return new FloatingActionButton.Builder(this)
                .setContentView(icon)
                .setBackgroundDrawable(background)
                .build();
    }

    // Builds one menu entry from an icon resource and a colored background resource.
    private SubActionButton newSubActionButton(int icon, int background) {
        SubActionButton.Builder builder = new SubActionButton.Builder(this);
        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(getResources().getDrawable(icon));
        builder.setBackgroundDrawable(getResources().getDrawable(background));
        return builder.setContentView(imageView).build();
    }

    // An empty stored language means following the system locale; otherwise the stored language
    // code is applied.
    private void setLocale() {
        String language = preferences.getString("application_language", "");
        if (language.isEmpty()) {
            Lingver.getInstance().setFollowSystemLocale(this);
        } else {
            Lingver.getInstance().setLocale(this, language);
        }
    }

    // Enables Huawei analytics and its logging only in Huawei builds.
    private void setHuaweiAnalytics() {
        if (functions.isHuaweiCompilation()) {
            HiAnalyticsTools.enableLog();
            HiAnalytics.getInstance(this).setAnalyticsEnabled(true);
        }
    }

    private void getHuaweiPushToken() {
    }

    // Opens the license purchase screen with the bottom-in animation; used by the drawer's app
    // icon.
    private void startActivityLicensePurchase() {
        startActivity(new Intent(this, ActivityLicensePurchase.class));
        overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    // slide menu item click listener
    private class SlideMenuClickListener implements ListView.OnItemClickListener {
        /**
         * The row index equals the position constants, so separator taps end as no-ops inside
         * displayFragment.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // display view for selected nav drawer item
            displayFragment(position);
        }
    }

    // Card views ask for a screen with the same drawer positions, so any change to the drawer
    // order changes what cards open.
    @Override
    public void changeFragment(int position) {
        displayFragment(position);
    }

    // Lets the user update the app or the license package from the store; each link first tries
    // the store scheme and falls back to the store's web page when no app can open it.
    private void showDialogLicenseUpdate() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_update, false);

        customDialog.setTextDialog(R.id.textMessage1);
        customDialog.setTextDialog(R.id.textMessage2);
        TextView btnUpdateApp = customDialog.setTextAccent(R.id.textUpdateApp);
        TextView btnLicenseApp = customDialog.setTextAccent(R.id.textUpdateLicense);

        Button btnClose = customDialog.setButtonDialog(R.id.buttonClose);

        btnUpdateApp.setOnClickListener(view -> {
            dialog.dismiss();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://" + functions.getPackageApp())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/" + functions.getPackageApp())));
            }
        });

        btnLicenseApp.setOnClickListener(view -> {
            dialog.dismiss();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://" + functions.getPackageLicense())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/" + functions.getPackageLicense())));
            }
        });

        btnClose.setOnClickListener(view -> dialog.dismiss());
    }

    // Releases the banner before the activity is torn down.
    @Override
    public void onDestroy() {
        bannerManager.setDestroy();
        super.onDestroy();
    }

}

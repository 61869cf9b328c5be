/*
 * Builds the app's settings screen: a list of four section headers and sixteen options whose row
 * position decides, in select, which dialog or activity opens. Nearly every dialog first reads its
 * current values from the shared preferences and presets its controls, then attaches listeners
 * that write each change straight back. The notification and password dialogs differ: they copy
 * the stored values into fields, edit those fields, and persist them only when Save is pressed.
 * The host activity must implement both listener interfaces declared at the bottom. It is told
 * when a new theme is chosen and when the floating-button dialog is closed.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yariksoffice.lingver.Lingver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityCurrencyFormat;
import mic.app.gastosdiarios.activities.ActivityDatabase;
import mic.app.gastosdiarios.activities.ActivityDevelopment;
import mic.app.gastosdiarios.activities.ActivityEditCategories;
import mic.app.gastosdiarios.activities.ActivityHelp;
import mic.app.gastosdiarios.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios.adapters.AdapterContribution;
import mic.app.gastosdiarios.adapters.AdapterLanguages;
import mic.app.gastosdiarios.adapters.AdapterSettings;
import mic.app.gastosdiarios.dropbox.ActivityDropboxLogin;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelContribution;
import mic.app.gastosdiarios.models.ModelLanguage;
import mic.app.gastosdiarios.models.ModelSettings;
import mic.app.gastosdiarios.utils.AlarmNotification;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentSettings extends Fragment {

    /**
     * Values stored under the "button_save" preference key by the floating button dialog; each
     * maps one-to-one to a radio button in that dialog.
     */
    private static final int BUTTON_SAVE_TOP = 0;
    private static final int BUTTON_SAVE_DOWN = 1;
    private static final int BUTTON_SAVE_BOTH = 2;

    /**
     * Values stored under the "floating_button" preference key; the dialog shows a matching
     * preview image for each of the three.
     */
    private static final int FLOATING_BUTTON_HIDE = 0;
    private static final int FLOATING_BUTTON_SIMPLE = 1;
    private static final int FLOATING_BUTTON_MENU = 2;

    /**
     * Row positions in the settings list. They must equal the order in which onCreateView adds
     * headers and options, because select maps a tapped position straight to an action. Inserting
     * a row in onCreateView without shifting these numbers would open the wrong dialog for every
     * row after it.
     */
    private static final int HEADER_BASIC_SETTINGS = 0;
    private static final int OPTION_CATEGORIES = 1;
    private static final int OPTION_CURRENCIES = 2;
    private static final int OPTION_DATE_TIME = 3;
    private static final int OPTION_TRANSFERS = 4;
    private static final int HEADER_APPEARANCE = 5;
    private static final int OPTION_THEMES = 6;
    private static final int OPTION_FLOATING_BUTTON = 7;
    private static final int OPTION_LANGUAGES = 8;
    private static final int HEADER_SYSTEM = 9;
    private static final int OPTION_DATABASE = 10;
    private static final int OPTION_PASSWORD = 11;
    private static final int OPTION_DROPBOX = 12;
    private static final int OPTION_NOTIFICATIONS = 13;
    private static final int HEADER_OTHERS = 14;
    private static final int OPTION_DEVELOPMENT = 15;
    private static final int OPTION_ABOUT_PRO = 16;
    private static final int OPTION_RATE_APP = 17;
    private static final int OPTION_ABOUT = 18;
    private static final int OPTION_HELP = 19;
    /**
     * Preference key removed when the user turns Dropbox off in showDialogDropbox.
     */
    private static final String ACCESS_TOKEN = "ACCESS_KEY";

    private AdapterSettings adapter;
    private Context context;
    private Activity activity;
    private CustomDialog customDialog;
    private Functions functions;
    private Theme theme;
    private SetAnalytics analytics;
    private PurchaseManager purchaseManager;
    private ListView listSettings;
    private SharedPreferences preferences;
    private OnChangeThemeListener listenerTheme;
    private OnFloatingButtonListener listenerFloatingButton;
    /**
     * Backing list shared with the settings adapter. It is final, so onCreateView refills the same
     * instance rather than replacing it, and adapter refreshes see the new rows.
     */
    private final List<ModelSettings> listModelSettings = new ArrayList<>();

    // Properties dialog notifications
    private boolean isNotificationEnabled;
    /**
     * Hour (0 to 23) and minute (0 to 59) being edited in the notification dialog; they wrap
     * around at both ends and are written out only by saveNotification.
     */
    private int notificationHours;
    private int notificationMinutes;

    // Properties dialog password
    private boolean isPasswordEnabled;
    /**
     * Working copy of the password switches while the password dialog is open, read by
     * savePassword when the user presses Save.
     */
    private boolean isPasswordBiometric;

    // Properties dialog translations
    private String originalString = "";

    // Properties dialog
    private ImageButton buttonLightBlack;
    /**
     * Kept as fields rather than locals because markSelectedTheme reads them after
     * showDialogChangeColors has looked them up; they are reassigned each time the dialog is
     * built.
     */
    private ImageButton buttonLightBlue;
    private ImageButton buttonLightGreen;
    private ImageButton buttonLightPink;
    private ImageButton buttonLightPurple;
    private ImageButton buttonLightRed;
    private ImageButton buttonLightWhite;
    private ImageButton buttonLightYellow;
    private ImageButton buttonDarkBlack;
    private ImageButton buttonDarkBlue;
    private ImageButton buttonDarkGreen;
    private ImageButton buttonDarkPink;
    private ImageButton buttonDarkPurple;
    private ImageButton buttonDarkRed;
    private ImageButton buttonDarkWhite;
    private ImageButton buttonDarkYellow;

    /**
     * The host must implement both listener interfaces. The cast happens once here so a wrong host
     * fails at attach time, not on the first theme change.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context is cast to Activity without a check, so this fragment can only be attached
        // to an activity.
        this.activity = (Activity) context;
        this.context = context;
        try {
            listenerTheme = (OnChangeThemeListener) activity;
            listenerFloatingButton = (OnFloatingButtonListener) activity;
        } catch (ClassCastException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // The failure is logged to Crashlytics and then rethrown, so attaching to an
            // unsuitable host still crashes, with the activity's string as the message.
            throw new ClassCastException(activity.toString());
        }
    }

    /**
     * Creates the helpers that all later methods rely on (functions, dialogs, licence check, theme
     * and preferences), fills the row list, and binds it to the list view. Every dialog method
     * assumes this has already run.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // These helpers are rebuilt on each view creation and captured by the dialog methods.
        // Recreating the view therefore gives later dialogs fresh instances tied to the new view.
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        purchaseManager = new PurchaseManager(context);
        theme = new Theme(context, view);
        preferences = functions.getSharedPreferences();

        theme.setLayoutMain(R.id.layoutMain);
        // Adding items to the list, cleared first since the field outlives a recreated view
        listModelSettings.clear();
        // Rows are appended in exactly the order of the position constants: header at 0, then four
        // options (1 to 4), header at 5, options 6 to 8, header at 9, options 10 to 13, header at
        // 14, options 15 to 19, twenty rows in total.
        this.addHeader(R.string.settings_header_01);
        this.addSetting(R.drawable.settings_flat_categories, R.string.title_categories, R.string.settings_categories);
        this.addSetting(R.drawable.settings_flat_currencies, R.string.dialog_currency_format, R.string.settings_currencies);
        this.addSetting(R.drawable.settings_flat_date_time, R.string.dialog_date_format, R.string.settings_date_time);
        this.addSetting(R.drawable.settings_flat_transfers, R.string.dialog_transfers, R.string.settings_transfers);
        this.addHeader(R.string.settings_header_02);
        this.addSetting(R.drawable.settings_flat_themes, R.string.dialog_change_colors, R.string.settings_themes);
        this.addSetting(R.drawable.settings_flat_floating_button, R.string.configure_buttons, R.string.settings_floating_button);
        this.addSetting(R.drawable.settings_languages, R.string.header_language, R.string.settings_language);
        this.addHeader(R.string.settings_header_03);
        this.addSetting(R.drawable.settings_flat_database, R.string.dialog_database, R.string.settings_database);
        this.addSetting(R.drawable.settings_flat_password, R.string.dialog_password, R.string.settings_password);
        this.addSetting(R.drawable.settings_flat_dropbox, R.string.dropbox, R.string.settings_dropbox);
        this.addSetting(R.drawable.settings_flat_notifications, R.string.dialog_notifications, R.string.settings_notifications);
        this.addHeader(R.string.settings_header_04);
        this.addSetting(R.drawable.settings_flat_development, R.string.title_contact, R.string.settings_contact);
        this.addSetting(R.drawable.settings_flat_pro_license, R.string.title_about_pro, R.string.settings_pro_license);
        this.addSetting(R.drawable.settings_flat_rate, R.string.dialog_rate, R.string.settings_rate);
        this.addSetting(R.drawable.settings_flat_about, R.string.dialog_about, R.string.settings_about);
        this.addSetting(R.drawable.settings_flat_help, R.string.title_help, R.string.settings_help);
        // Setting adapter to list
        adapter = new AdapterSettings(context, listModelSettings);
        listSettings = theme.setListView(R.id.listSettings);
        listSettings.setAdapter(adapter);
        // The tapped position is passed straight to select. For example, tapping the eighth row
        // (position 7) opens the floating button dialog.
        listSettings.setOnItemClickListener((parent, view1, position, id) -> select(position));

        return view;
    }

    /**
     * The analytics helper is rebuilt on every resume; setTheme reports the chosen color through
     * it.
     */
    @Override
    public void onResume() {
        super.onResume();
        analytics = new SetAnalytics(context);
    }

    /**
     * Header rows carry no image or description (both 0), and the final true flags them as headers
     * for the adapter.
     */
    private void addHeader(int title) {
        listModelSettings.add(new ModelSettings(0, title, 0, true));
    }

    /**
     * Option rows carry an icon, a title and a description, with the header flag false.
     */
    private void addSetting(int image, int title, int description) {
        listModelSettings.add(new ModelSettings(image, title, description, false));
    }

    /**
     * Dispatches a tapped row by its index. Header positions and any index outside 0 to 19 do
     * nothing.
     */
    private void select(int position) {
        switch (position) {
            case OPTION_CATEGORIES:
                optionEditCategories();
                break;
            case OPTION_CURRENCIES:
                optionCurrencyFormat();
                break;
            case OPTION_DATE_TIME:
                showDialogDateFormat();
                break;
            case OPTION_TRANSFERS:
                showDialogTransfers();
                break;
            case OPTION_THEMES:
                showDialogChangeColors();
                break;
            case OPTION_FLOATING_BUTTON:
                showDialogFloatingButton();
                break;
            case OPTION_LANGUAGES:
                showDialogChangeLanguage();
                break;
            case OPTION_DATABASE:
                optionDatabase();
                break;
            case OPTION_PASSWORD:
                showDialogPassword();
                break;
            case OPTION_DROPBOX:
                // Dropbox is gated on the licence; unlicensed users only get the licence-required
                // dialog.
                if (purchaseManager.isLicensed()) {
                    showDialogDropbox();
                } else {
                    customDialog.showDialogLicenseRequired();
                }
                break;
            case OPTION_NOTIFICATIONS:
                showDialogNotifications();
                break;
            case OPTION_DEVELOPMENT:
                // On a landscape tablet the development and help screens open as dialogs over this
                // screen; elsewhere they open as full activities.
                if (functions.isTabletLandscape()) {
                    showDialogDevelopment();
                } else {
                    startActivityDevelopment();
                }
                break;
            case OPTION_ABOUT_PRO:
                optionAboutPRO();
                break;
            case OPTION_RATE_APP:
                showDialogRateApp();
                break;
            case OPTION_ABOUT:
                customDialog.showDialogAbout();
                break;
            case OPTION_HELP:
                if (functions.isTabletLandscape()) {
                    showDialogHelp();
                } else {
                    startActivityHelp();
                }
                break;
            // Headers fall through to default on purpose so tapping a section title is a no-op.
            case HEADER_BASIC_SETTINGS:
            case HEADER_APPEARANCE:
            case HEADER_SYSTEM:
            case HEADER_OTHERS:
            default:
                break;
        }
    }

    // ******************************************** METHODS FLOATING BUTTON

    @SuppressLint("NonConstantResourceId")
    private void showDialogFloatingButton() {

        // Lets the user choose how the floating button and the save button are shown. Each radio
        // change is stored immediately; the host is only told to re-read the setting when Close is
        // pressed.
        int radio;

        @SuppressLint("InflateParams")
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_floating_button, true);
        theme.setTitleDialog(R.id.titleDialog1);
        theme.setTitleDialog(R.id.titleDialog2);
        customDialog.setRadioButtonDialog(R.id.radioFloatingButton1);
        customDialog.setRadioButtonDialog(R.id.radioFloatingButton2);
        customDialog.setRadioButtonDialog(R.id.radioFloatingButton3);
        customDialog.setRadioButtonDialog(R.id.radioButtonSave1);
        customDialog.setRadioButtonDialog(R.id.radioButtonSave2);
        customDialog.setRadioButtonDialog(R.id.radioButtonSave3);
        ImageView image = dialog.findViewById(R.id.imageFloatingButton);
        RadioGroup radioFloatingButton = dialog.findViewById(R.id.radioFloatingButton);
        RadioGroup radioButtonSave = dialog.findViewById(R.id.radioButtonSave);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        // Check
        radio = preferences.getInt("floating_button", FLOATING_BUTTON_SIMPLE);
        // The stored value picks both the preview image and the checked radio. A value outside 0
        // to 2 leaves no radio checked and the layout's default image. The radios are checked
        // before the listeners are attached, so presetting them writes nothing back.
        switch (radio) {
            case FLOATING_BUTTON_HIDE:
                image.setImageResource(R.drawable.floating_button_01);
                radioFloatingButton.check(R.id.radioFloatingButton1);
                break;
            case FLOATING_BUTTON_SIMPLE:
                image.setImageResource(R.drawable.floating_button_02);
                radioFloatingButton.check(R.id.radioFloatingButton2);
                break;
            case FLOATING_BUTTON_MENU:
                image.setImageResource(R.drawable.floating_button_03);
                radioFloatingButton.check(R.id.radioFloatingButton3);
                break;
        }
        // Defaults to BUTTON_SAVE_DOWN when nothing is stored yet.
        radio = preferences.getInt("button_save", BUTTON_SAVE_DOWN);
        switch (radio) {
            case BUTTON_SAVE_TOP:
                radioButtonSave.check(R.id.radioButtonSave1);
                break;
            case BUTTON_SAVE_DOWN:
                radioButtonSave.check(R.id.radioButtonSave2);
                break;
            case BUTTON_SAVE_BOTH:
                radioButtonSave.check(R.id.radioButtonSave3);
                break;
        }

        // OnCheckedChange
        radioFloatingButton.setOnCheckedChangeListener((group, checkedId) -> {
            // Each choice updates the preview and saves its constant at once, so the preference is
            // already changed even if the dialog is later dismissed without Close.
            switch (checkedId) {
                case R.id.radioFloatingButton1:
                    image.setImageResource(R.drawable.floating_button_01);
                    preferences.edit().putInt("floating_button", FLOATING_BUTTON_HIDE).apply();
                    break;
                case R.id.radioFloatingButton2:
                    image.setImageResource(R.drawable.floating_button_02);
                    preferences.edit().putInt("floating_button", FLOATING_BUTTON_SIMPLE).apply();
                    break;
                case R.id.radioFloatingButton3:
                    image.setImageResource(R.drawable.floating_button_03);
                    preferences.edit().putInt("floating_button", FLOATING_BUTTON_MENU).apply();
                    break;
            }
        });
        // Same pattern for the save button position, without a preview image.
        radioButtonSave.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioButtonSave1:
                    preferences.edit().putInt("button_save", BUTTON_SAVE_TOP).apply();
                    break;
                case R.id.radioButtonSave2:
                    preferences.edit().putInt("button_save", BUTTON_SAVE_DOWN).apply();
                    break;
                case R.id.radioButtonSave3:
                    preferences.edit().putInt("button_save", BUTTON_SAVE_BOTH).apply();
                    break;
            }
        });

        // OnClick
        buttonClose.setOnClickListener(v -> {
            // The host is notified before dismissal so it can apply the floating button style that
            // was just saved.
            listenerFloatingButton.setFloatingButton();
            dialog.dismiss();
        });
    }

    // ********************************************* METHODS THEME

    private void showDialogChangeColors() {
        // Shows sixteen theme swatches, eight light and eight dark. Tapping one applies that theme
        // and closes the dialog; the current theme gets a check mark and, without a licence, most
        // swatches are locked.
        @SuppressLint("InflateParams")

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_change_colors, true);
        customDialog.setTextDialog(R.id.textLight);
        customDialog.setTextDialog(R.id.textDark);
        // Looked up into fields so markSelectedTheme, which takes no parameters, can reach them.
        buttonLightBlack = dialog.findViewById(R.id.buttonLightBlack);
        buttonLightBlue = dialog.findViewById(R.id.buttonLightBlue);
        buttonLightGreen = dialog.findViewById(R.id.buttonLightGreen);
        buttonLightPink = dialog.findViewById(R.id.buttonLightPink);
        buttonLightPurple = dialog.findViewById(R.id.buttonLightPurple);
        buttonLightRed = dialog.findViewById(R.id.buttonLightRed);
        buttonLightWhite = dialog.findViewById(R.id.buttonLightWhite);
        buttonLightYellow = dialog.findViewById(R.id.buttonLightYellow);
        buttonDarkBlack = dialog.findViewById(R.id.buttonDarkBlack);
        buttonDarkBlue = dialog.findViewById(R.id.buttonDarkBlue);
        buttonDarkGreen = dialog.findViewById(R.id.buttonDarkGreen);
        buttonDarkPink = dialog.findViewById(R.id.buttonDarkPink);
        buttonDarkPurple = dialog.findViewById(R.id.buttonDarkPurple);
        buttonDarkRed = dialog.findViewById(R.id.buttonDarkRed);
        buttonDarkWhite = dialog.findViewById(R.id.buttonDarkWhite);
        buttonDarkYellow = dialog.findViewById(R.id.buttonDarkYellow);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        // Close dismisses without changing the theme; only a swatch tap calls setTheme.
        buttonClose.setOnClickListener(v -> dialog.dismiss());

        // Set colors of theme
        markSelectedTheme();

        // Configure onClick
        buttonLightBlack.setOnClickListener(v -> {
            // Each swatch passes its own theme key, the same string markSelectedTheme later
            // compares against the "color_app" preference.
            setTheme("light_black");
            dialog.dismiss();
        });
        buttonLightBlue.setOnClickListener(v -> {
            setTheme("light_blue");
            dialog.dismiss();
        });
        buttonLightGreen.setOnClickListener(v -> {
            setTheme("light_green");
            dialog.dismiss();
        });
        buttonLightPink.setOnClickListener(v -> {
            setTheme("light_pink");
            dialog.dismiss();
        });
        buttonLightPurple.setOnClickListener(v -> {
            setTheme("light_purple");
            dialog.dismiss();
        });
        buttonLightRed.setOnClickListener(v -> {
            setTheme("light_red");
            dialog.dismiss();
        });
        buttonLightWhite.setOnClickListener(v -> {
            setTheme("light_white");
            dialog.dismiss();
        });
        buttonLightYellow.setOnClickListener(v -> {
            setTheme("light_yellow");
            dialog.dismiss();
        });
        buttonDarkBlack.setOnClickListener(v -> {
            setTheme("dark_black");
            dialog.dismiss();
        });
        buttonDarkBlue.setOnClickListener(v -> {
            setTheme("dark_blue");
            dialog.dismiss();
        });
        buttonDarkGreen.setOnClickListener(v -> {
            setTheme("dark_green");
            dialog.dismiss();
        });
        buttonDarkPink.setOnClickListener(v -> {
            setTheme("dark_pink");
            dialog.dismiss();
        });
        buttonDarkPurple.setOnClickListener(v -> {
            setTheme("dark_purple");
            dialog.dismiss();
        });
        buttonDarkRed.setOnClickListener(v -> {
            setTheme("dark_red");
            dialog.dismiss();
        });
        buttonDarkWhite.setOnClickListener(v -> {
            setTheme("dark_white");
            dialog.dismiss();
        });
        buttonDarkYellow.setOnClickListener(v -> {
            setTheme("dark_yellow");
            dialog.dismiss();
        });

        // Disable themes when license is not PRO
        if (!purchaseManager.isLicensed()) {
            // Locking runs after the click listeners are attached. Android's setOnClickListener
            // makes a view clickable again, so setClickable(false) must come last to take effect.
            // Only light black, dark black and dark white stay usable. If the saved theme is a
            // locked one, the padlock replaces its check mark.
            disableButton(buttonLightBlue);
            disableButton(buttonLightGreen);
            disableButton(buttonLightPink);
            disableButton(buttonLightPurple);
            disableButton(buttonLightRed);
            disableButton(buttonLightWhite);
            disableButton(buttonLightYellow);
            disableButton(buttonDarkBlue);
            disableButton(buttonDarkGreen);
            disableButton(buttonDarkPink);
            disableButton(buttonDarkPurple);
            disableButton(buttonDarkRed);
            disableButton(buttonDarkYellow);
        }

        // Staggered entrance animations: swatches zoom in from different directions over 500, 750
        // or 1000 ms, so they arrive at different moments.
        YoYo.with(Techniques.ZoomInLeft).duration(500).playOn(buttonLightBlack);
        YoYo.with(Techniques.ZoomInLeft).duration(750).playOn(buttonLightPurple);
        YoYo.with(Techniques.ZoomInRight).duration(1000).playOn(buttonLightPink);
        YoYo.with(Techniques.ZoomInRight).duration(500).playOn(buttonLightYellow);
        YoYo.with(Techniques.ZoomIn).duration(750).playOn(buttonLightBlue);
        YoYo.with(Techniques.ZoomIn).duration(1000).playOn(buttonLightWhite);
        YoYo.with(Techniques.ZoomInDown).duration(500).playOn(buttonLightGreen);
        YoYo.with(Techniques.ZoomInDown).duration(750).playOn(buttonLightRed);

        YoYo.with(Techniques.ZoomInLeft).duration(1000).playOn(buttonDarkBlack);
        YoYo.with(Techniques.ZoomInLeft).duration(500).playOn(buttonDarkPurple);
        YoYo.with(Techniques.ZoomInRight).duration(750).playOn(buttonDarkPink);
        YoYo.with(Techniques.ZoomInRight).duration(1000).playOn(buttonDarkYellow);
        YoYo.with(Techniques.ZoomIn).duration(500).playOn(buttonDarkBlue);
        YoYo.with(Techniques.ZoomIn).duration(750).playOn(buttonDarkWhite);
        YoYo.with(Techniques.ZoomInDown).duration(1000).playOn(buttonDarkGreen);
        YoYo.with(Techniques.ZoomInDown).duration(500).playOn(buttonDarkRed);
    }

    /**
     * Replaces the swatch with a padlock image and makes it ignore taps.
     */
    private void disableButton(ImageButton buttonImageButton) {
        buttonImageButton.setImageResource(R.drawable.simple_padlock);
        buttonImageButton.setClickable(false);
    }

    /**
     * Draws the check mark drawable tinted with the given color; SRC_ATOP keeps the mark's shape
     * and replaces its color.
     */
    private void updateImageButton(ImageButton button, int color) {
        button.setImageResource(R.drawable.ok);
        button.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Checks the swatch whose key matches the stored theme, defaulting to light black when none is
     * stored. An unknown key marks nothing. The mark is black on the pale swatches (light pink,
     * light and dark white, light and dark yellow) and white on the rest, so it stays visible.
     */
    private void markSelectedTheme() {
        String theme = preferences.getString("color_app", "light_black");
        if (theme.equals("light_black")) {
            updateImageButton(buttonLightBlack, Color.WHITE);
        }
        if (theme.equals("light_blue")) {
            updateImageButton(buttonLightBlue, Color.WHITE);
        }
        if (theme.equals("light_green")) {
            updateImageButton(buttonLightGreen, Color.WHITE);
        }
        if (theme.equals("light_pink")) {
            updateImageButton(buttonLightPink, Color.BLACK);
        }
        if (theme.equals("light_purple")) {
            updateImageButton(buttonLightPurple, Color.WHITE);
        }
        if (theme.equals("light_red")) {
            updateImageButton(buttonLightRed, Color.WHITE);
        }
        if (theme.equals("light_white")) {
            updateImageButton(buttonLightWhite, Color.BLACK);
        }
        if (theme.equals("light_yellow")) {
            updateImageButton(buttonLightYellow, Color.BLACK);
        }
        if (theme.equals("dark_black")) {
            updateImageButton(buttonDarkBlack, Color.WHITE);
        }
        if (theme.equals("dark_blue")) {
            updateImageButton(buttonDarkBlue, Color.WHITE);
        }
        if (theme.equals("dark_green")) {
            updateImageButton(buttonDarkGreen, Color.WHITE);
        }
        if (theme.equals("dark_pink")) {
            updateImageButton(buttonDarkPink, Color.WHITE);
        }
        if (theme.equals("dark_purple")) {
            updateImageButton(buttonDarkPurple, Color.WHITE);
        }
        if (theme.equals("dark_red")) {
            updateImageButton(buttonDarkRed, Color.WHITE);
        }
        if (theme.equals("dark_white")) {
            updateImageButton(buttonDarkWhite, Color.BLACK);
        }
        if (theme.equals("dark_yellow")) {
            updateImageButton(buttonDarkYellow, Color.BLACK);
        }
    }

    /**
     * Applies a chosen theme key such as "dark_blue": the host activity is told first, then this
     * fragment restyles its own layout and list so the change is visible at once.
     */
    private void setTheme(String theme) {
        listenerTheme.updateTheme(theme);

        // The field theme is qualified with this because the parameter of the same name holds the
        // key string.
        this.theme.setNewTheme(theme);
        this.theme.setLayoutMain(R.id.layoutMain);
        // Restyles the existing list view, and the adapter is notified so rows are redrawn in the
        // new colors.
        listSettings = this.theme.setListView(R.id.listSettings);
        adapter.notifyDataSetChanged();
        // Set a new value to get current color
        preferences.edit().putBoolean("set_analytic_color", true).apply();
        // Reports the new theme color to analytics under "application"; this depends on onResume
        // having created the analytics helper.
        analytics.setTracker(this.theme.color, "application");
    }

    // ********************************************* METHODS RATE APP

    private void openGooglePlay() {
        // Tries the store app's market URI for this package first.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + functions.getPackageApp())));
        } catch (ActivityNotFoundException e) {
            // If no activity handles the market scheme, the error is logged and the same package
            // is opened through the web store address.
            FirebaseCrashlytics.getInstance().recordException(e);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + functions.getPackageApp())));
        }
    }

    /**
     * Asks the user to rate the app; OK opens the store listing via openGooglePlay and closes the
     * dialog, Cancel only closes it.
     */
    private void showDialogRateApp() {

        @SuppressLint("InflateParams")
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_rate_app, true);
        ImageView imageHeart = dialog.findViewById(R.id.imageHeart);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Start animation
        YoYo.with(Techniques.Tada).duration(1000).playOn(imageHeart);

        // Dialog action
        buttonOk.setOnClickListener(v -> {
            openGooglePlay();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    // ********************************************* METHODS SUGGESTIONS

    // Dialog: Translations section - Select the original string to translate
    private void showDialogStrings(EditText editText) {

        @SuppressLint("InflateParams")
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // Lets the user pick one of the app's strings to translate. The pick is stored in
        // originalString and copied into the edit box as a starting point for the suggested
        // translation.
        final List<String> listStrings = functions.getListStrings();
        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(dialog.getContext(), android.R.layout.simple_list_item_1, listStrings));
        listView.setOnItemClickListener((parent, view, which, id) -> {
            // originalString is a field, so it outlives this picker and is what
            // sendSuggestionTranslation compares the edited text against.
            originalString = listStrings.get(which);
            editText.setText(originalString);
            dialog.dismiss();
        });
    }

    // Dialog: Translations section - Send the email
    private void sendSuggestionTranslation(EditText editText, Dialog dialog) {

        // Rejects an empty suggestion first (attention message 36), then one identical to the
        // picked original (attention message 15). Only a changed, non-empty text opens the mail
        // chooser.
        if (editText.getText().toString().isEmpty()) {
            customDialog.createDialog(R.string.message_attention_36, "", R.layout.dialog_attention);
        } else {
            // If nothing was picked, originalString is still "" (or the previous pick), so any
            // non-empty text counts as changed.
            if (originalString.equals(editText.getText().toString())) {
                customDialog.createDialog(R.string.message_attention_15, "", R.layout.dialog_attention);
            } else {
                String language = context.getString(R.string.language);
                // For example, picking "Save" and typing "Guardar" yields the language name, a new
                // line, 'Save', a line with ->, and then 'Guardar'.
                String message = language + "\n'" + originalString + "' \n->\n'" + editText.getText().toString() + "'";
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
                intent.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion() + " translation suggestion");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.setType("message/rfc822");
                // The translation dialog is dismissed only after the chooser is launched, so a
                // rejected suggestion leaves it open for correction.
                startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
                dialog.dismiss();
            }
        }
    }

    // Dialog: Translations section
    private void showDialogTranslations() {

        @SuppressLint("InflateParams")
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_translate, true);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        TextView textString = customDialog.setSpinnerDialog(R.id.spinnerString);
        EditText editString = customDialog.setEditDialog(R.id.editString);
        Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Tapping the string field opens the picker, which fills editString; Send validates and
        // mails it.
        textString.setOnClickListener(v -> showDialogStrings(editString));
        buttonSend.setOnClickListener(v -> sendSuggestionTranslation(editString, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    // Dialog: Reading the FAQ
    private void showDialogReadFAQ() {

        // Asks whether the user has read the FAQ before writing. OK continues to the suggestion
        // form, while Cancel opens the FAQ instead.
        @SuppressLint("InflateParams")
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textConfirm = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textConfirm.setText(R.string.message_question_14);

        // Set dialog action
        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            showDialogSuggestions();
        });
        buttonCancel.setOnClickListener(v -> {
            dialog.dismiss();
            functions.openFAQ();
        });
    }

    // Dialog: Send suggestions
    private void sendSuggestion(EditText editText, Dialog dialog) {
        // Device details from functions are appended after a blank line so the support mail
        // carries them with the user's text.
        String message = editText.getText().toString() + "\n \n" + functions.getDeviceInfo();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion());
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
        dialog.dismiss();
    }

    // Dialog: Send suggestions
    private void showDialogSuggestions() {

        // Builds a mail form whose recipient is fixed to the support address and not editable,
        // with the subject row hidden because sendSuggestion sets its own subject.
        @SuppressLint("InflateParams")
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_send_mail, true);
        customDialog.setTextDialog(R.id.textTitle);
        customDialog.setTextDialog(R.id.textSendTo);
        View subject = dialog.findViewById(R.id.layoutSubject);
        subject.setVisibility(View.GONE);
        EditText editSendTo = customDialog.setEditDialog(R.id.editSendTo);
        editSendTo.setText(R.string.support_email);
        editSendTo.setEnabled(false);
        EditText editBody = dialog.findViewById(R.id.editBody);
        Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Configure Button
        buttonSend.setEnabled(false);
        // Send starts disabled. The watcher built by functions receives both the body and the
        // button, so any change to Send's enabled state as the user types is left to that watcher.
        editBody.setTextColor(theme.getTextColor());
        editBody.addTextChangedListener(functions.getWatcher(editBody, buttonSend));

        // Set dialog action
        buttonSend.setOnClickListener(v -> sendSuggestion(editBody, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    // Dialog: Review activity information for tablets
    private void showDialogDevelopment() {

        // Tablet version of the contact screen: the development layout is inflated into the
        // dialog's container and styled with a local Theme bound to that inflated view.
        @SuppressLint("InflateParams")
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_for_tablet, false);
        TextView title = customDialog.setTitleDialog(R.id.titleDialog);
        ViewGroup viewGroup = dialog.findViewById(R.id.frameContainer);
        View view = activity.getLayoutInflater().inflate(R.layout.fragment_development, viewGroup);
        // This local Theme shadows the field, so styling applies to the dialog's content, not to
        // the settings screen.
        Theme theme = new Theme(context, view);
        TextView textFAQ = theme.setTextView(R.id.text1);
        TextView textComments = theme.setTextView(R.id.text2);
        TextView textContributions = theme.setTextView(R.id.text3);
        Button buttonFAQ = theme.setButton(R.id.buttonFAQ);
        Button buttonSuggestions = theme.setButton(R.id.buttonSuggestions);
        Button buttonTranslations = theme.setButton(R.id.buttonTranslations);
        title.setText(R.string.title_contact);

        // Set theme
        theme.setDialogLayout(R.id.layoutMain);

        // Adapter
        AdapterContribution adapterContribution = new AdapterContribution(context, getListContributions());
        ListView listView = theme.setListView(R.id.listContributions);
        listView.setAdapter(adapterContribution);

        // Buttons
        buttonFAQ.setOnClickListener(v -> functions.openFAQ());
        // Suggestions go through the FAQ question first; translations open the translation form
        // directly.
        buttonSuggestions.setOnClickListener(v -> showDialogReadFAQ());
        buttonTranslations.setOnClickListener(v -> showDialogTranslations());
        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(v -> dialog.dismiss());
    }

    // Get data for language collaboration
    private List<ModelContribution> getListContributions() {
        // Nine entries: the collaborators heading string followed by eight translation credit
        // strings, in fixed order.
        List<ModelContribution> list = new ArrayList<>();
        list.add(new ModelContribution(context.getString(R.string.contact_collaborators)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_01)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_02)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_03)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_04)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_05)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_06)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_07)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_08)));
        return list;
    }

    // Dialog: Review activity help to tablets
    private void showDialogHelp() {

        // Tablet version of the help screen, inflated into the dialog container and styled through
        // a local Theme.
        @SuppressLint("InflateParams")
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_for_tablet, false);
        TextView title = customDialog.setTitleDialog(R.id.titleDialog);
        ViewGroup viewGroup = dialog.findViewById(R.id.frameContainer);
        View view = activity.getLayoutInflater().inflate(R.layout.fragment_help, viewGroup);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

        // Set theme
        Theme theme = new Theme(context, view);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setImageView(R.id.image_add_income);
        theme.setImageView(R.id.image_add_expense);
        theme.setImageView(R.id.image_transfer);
        theme.setImageView(R.id.image_movement_list);
        theme.setImageView(R.id.image_budgets);
        theme.setImageView(R.id.image_report_by_date);
        theme.setImageView(R.id.image_report_by_category);
        theme.setImageView(R.id.image_trends);
        theme.setImageView(R.id.image_agenda);
        theme.setImageView(R.id.image_accounts);
        theme.setImageView(R.id.image_frequent_records);
        theme.setImageView(R.id.image_settings);
        theme.setTextView(R.id.title_add_income);
        theme.setTextView(R.id.title_add_expense);
        theme.setTextView(R.id.title_transfer);
        theme.setTextView(R.id.title_movement_list);
        theme.setTextView(R.id.title_budgets);
        theme.setTextView(R.id.title_report_by_date);
        theme.setTextView(R.id.title_report_by_category);
        theme.setTextView(R.id.title_trends);
        theme.setTextView(R.id.title_agenda);
        theme.setTextView(R.id.title_accounts);
        theme.setTextView(R.id.title_frequent_records);
        theme.setTextView(R.id.title_settings);
        theme.setTextView(R.id.text_add_income);
        theme.setTextView(R.id.text_add_expense);
        theme.setTextView(R.id.text_transfer);
        theme.setTextView(R.id.text_movement_list);
        theme.setTextView(R.id.text_budgets);
        theme.setTextView(R.id.text_report_by_date);
        theme.setTextView(R.id.text_report_by_category);
        theme.setTextView(R.id.text_trends);
        theme.setTextView(R.id.text_agenda);
        theme.setTextView(R.id.text_accounts);
        theme.setTextView(R.id.text_frequent_records);
        theme.setTextView(R.id.text_settings);

        // Remove premium functions
        if (!purchaseManager.isLicensed()) {
            // Without a licence, the four premium feature sections are hidden so the help lists
            // only what the user can use.
            LinearLayout layoutBudgets = view.findViewById(R.id.layoutBudgets);
            LinearLayout layoutTrends = view.findViewById(R.id.layoutTrends);
            LinearLayout layoutAgenda = view.findViewById(R.id.layoutAgenda);
            LinearLayout layoutAccounts = view.findViewById(R.id.layoutAccounts);
            layoutBudgets.setVisibility(View.GONE);
            layoutTrends.setVisibility(View.GONE);
            layoutAgenda.setVisibility(View.GONE);
            layoutAccounts.setVisibility(View.GONE);
        }

        title.setText(R.string.title_help);

        // Set Dialog action
        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    // Launch activity: Development
    private void startActivityDevelopment() {
        // Both full-screen alternatives use the same slide-in animation pair.
        startActivity(new Intent(context, ActivityDevelopment.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    // Launch activity: Help
    private void startActivityHelp() {
        startActivity(new Intent(context, ActivityHelp.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    // ********************************************* METHODS DATE FORMAT

    @SuppressLint("NonConstantResourceId")
    private void showDialogDateFormat() {

        // Presets the date format, time format and week start radios from stored strings, then
        // saves each change as the same string. Stored values double as display keys, so a stored
        // value other than the listed ones leaves its group unchecked.
        @SuppressLint("InflateParams")
        final String dateFormat = preferences.getString("date_format", "dd/mm/yyyy"),
                timeFormat = preferences.getString("time_format", "12:00 pm"),
                weekStartDay = preferences.getString("week_start_day", "sunday");
        // Defaults when nothing is stored: day/month/year, 12-hour clock, week starting on Sunday.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_date_format, true);
        customDialog.setTitleDialog(R.id.titleDialog2);
        customDialog.setTitleDialog(R.id.titleDialog3);
        customDialog.setRadioButtonDialog(R.id.radioDate1);
        customDialog.setRadioButtonDialog(R.id.radioDate2);
        customDialog.setRadioButtonDialog(R.id.radioDate3);
        customDialog.setRadioButtonDialog(R.id.radioTime1);
        customDialog.setRadioButtonDialog(R.id.radioTime2);
        customDialog.setRadioButtonDialog(R.id.radioWeek1);
        customDialog.setRadioButtonDialog(R.id.radioWeek2);
        RadioGroup radioDate = dialog.findViewById(R.id.radioDate);
        RadioGroup radioTime = dialog.findViewById(R.id.radioTime);
        RadioGroup radioWeek = dialog.findViewById(R.id.radioWeek);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        // Set time format selected
        if (dateFormat.equals("dd/mm/yyyy")) {
            radioDate.check(R.id.radioDate1);
        }
        // Independent ifs rather than else-if, but the strings are mutually exclusive, so at most
        // one radio per group is checked.
        if (dateFormat.equals("mm/dd/yyyy")) {
            radioDate.check(R.id.radioDate2);
        }
        if (dateFormat.equals("yyyy/mm/dd")) {
            radioDate.check(R.id.radioDate3);
        }
        if (timeFormat.equals("12:00 pm")) {
            radioTime.check(R.id.radioTime1);
        }
        if (timeFormat.equals("24:00 hrs")) {
            radioTime.check(R.id.radioTime2);
        }
        if (weekStartDay.equals("sunday")) {
            radioWeek.check(R.id.radioWeek1);
        }
        if (weekStartDay.equals("monday")) {
            radioWeek.check(R.id.radioWeek2);
        }

        // Action
        radioDate.setOnCheckedChangeListener((group, checkedId) -> {
            // Listeners are attached after presetting, so opening the dialog does not rewrite the
            // preferences.
            switch (checkedId) {
                case R.id.radioDate1:
                    preferences.edit().putString("date_format", "dd/mm/yyyy").apply();
                    break;
                case R.id.radioDate2:
                    preferences.edit().putString("date_format", "mm/dd/yyyy").apply();
                    break;
                case R.id.radioDate3:
                    preferences.edit().putString("date_format", "yyyy/mm/dd").apply();
                    break;
            }
        });
        radioTime.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioTime1:
                    preferences.edit().putString("time_format", "12:00 pm").apply();
                    break;
                case R.id.radioTime2:
                    preferences.edit().putString("time_format", "24:00 hrs").apply();
                    break;
            }
        });
        radioWeek.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioWeek1:
                    preferences.edit().putString("week_start_day", "sunday").apply();
                    break;
                case R.id.radioWeek2:
                    preferences.edit().putString("week_start_day", "monday").apply();
                    break;
            }
        });
        // Changes are already saved by then, so Close only dismisses.
        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }

    // ********************************************* METHODS TRANSFERS

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private void showDialogTransfers() {

        // Four switches control whether transfers are counted in date reports, category reports,
        // summaries and budgets. Each defaults to on and is saved the moment it is toggled.
        @SuppressLint("InflateParams")
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_transfers_config, true);
        TextView textTranfer = customDialog.setTextDialog(R.id.textInfo);
        Switch switch1 = customDialog.setSwitchDialog(R.id.switchTransfer01);
        Switch switch2 = customDialog.setSwitchDialog(R.id.switchTransfer02);
        Switch switch3 = customDialog.setSwitchDialog(R.id.switchTransfer03);
        Switch switch4 = customDialog.setSwitchDialog(R.id.switchTransfer04);
        Switch switch5 = customDialog.setSwitchDialog(R.id.switchTransfer05);
        // The fifth switch is hidden and has no listener or stored key.
        switch5.setVisibility(View.GONE);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        // Set initial position
        switch1.setChecked(preferences.getBoolean("transfers_reports_by_date", true));
        // Checked states are set before listeners are attached, so presetting does not trigger
        // writes.
        switch2.setChecked(preferences.getBoolean("transfers_reports_by_category", true));
        switch3.setChecked(preferences.getBoolean("transfers_summaries", true));
        switch4.setChecked(preferences.getBoolean("transfers_budgets", true));

        // Action - OnCheckedChange
        switch1.setOnCheckedChangeListener((compoundButton, isChecked) -> preferences.edit().putBoolean("transfers_reports_by_date", isChecked).apply());
        // Each toggle writes its own boolean immediately; there is no Save step.
        switch2.setOnCheckedChangeListener((compoundButton, isChecked) -> preferences.edit().putBoolean("transfers_reports_by_category", isChecked).apply());
        switch3.setOnCheckedChangeListener((compoundButton, isChecked) -> preferences.edit().putBoolean("transfers_summaries", isChecked).apply());
        switch4.setOnCheckedChangeListener((compoundButton, isChecked) -> preferences.edit().putBoolean("transfers_budgets", isChecked).apply());

        // Action - OnClick
        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }

    // ********************************************* METHODS DROPBOX

    @SuppressLint("NonConstantResourceId")
    private void showDialogDropbox() {

        // Only reachable with a licence (see select). The radio preset comes from the "dropbox"
        // int, 1 meaning enabled; any other value, including the default 0, shows disabled.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_dropbox, true);
        customDialog.setTitleDialog(R.id.titleDialog);
        customDialog.setTextDialog(R.id.textDropbox);
        customDialog.setRadioButtonDialog(R.id.radioEnabled);
        customDialog.setRadioButtonDialog(R.id.radioDisabled);
        RadioGroup radioDropbox = dialog.findViewById(R.id.radioDropbox);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        // Set initial position
        if (preferences.getInt("dropbox", 0) == 1) {
            // Preset before the listener is attached, so opening the dialog while enabled does not
            // relaunch the login screen.
            radioDropbox.check(R.id.radioEnabled);
        } else {
            radioDropbox.check(R.id.radioDisabled);
        }

        // Action - OnCheckedChange
        radioDropbox.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radioDisabled) {
                preferences.edit().putInt("dropbox", 0).apply();
                // Turning Dropbox off also removes the stored value under ACCESS_TOKEN, so
                // switching back on must go through login again.
                preferences.edit().remove(ACCESS_TOKEN).apply();
            } else if (checkedId == R.id.radioEnabled) {
                // Enabling stores 1 plus the two flags below and then starts the login activity;
                // the dialog closes because the flow continues in that activity.
                preferences.edit().putInt("dropbox", 1).apply();
                preferences.edit().putInt("dropbox_action", 2).apply();
                preferences.edit().putBoolean("dropbox_show_message", true).apply();
                activity.startActivity(new Intent(activity, ActivityDropboxLogin.class));
                dialog.dismiss();
            }
        });

        // Action - OnClick
        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }


    // ********************************************* METHODS LANGUAGE

    // Add language elements
    private void addLanguage(List<ModelLanguage> list, String language, int key) {
        // Each entry keeps the locale code, the string resource key, and that key's text in the
        // current locale, which is used for sorting and display.
        list.add(new ModelLanguage(language, key, context.getString(key)));
    }

    // Create the language list
    private List<ModelLanguage> getLanguages() {

        // The system-default entry (empty code) is kept apart so it stays first; only the named
        // languages are sorted.
        final List<ModelLanguage> list = new ArrayList<>();
        final List<ModelLanguage> listSorted = new ArrayList<>();

        //  Add system language
        addLanguage(list, "", R.string.language_default);
        // Add languages to temporal list
        addLanguage(listSorted, "ca", R.string.language_catalan);
        addLanguage(listSorted, "de", R.string.language_german);
        addLanguage(listSorted, "en", R.string.language_english);
        addLanguage(listSorted, "es", R.string.language_spanish);
        addLanguage(listSorted, "fr", R.string.language_french);
        addLanguage(listSorted, "in", R.string.language_indonesian);
        addLanguage(listSorted, "it", R.string.language_italian);
        addLanguage(listSorted, "ko", R.string.language_korean);
        addLanguage(listSorted, "pt", R.string.language_portuguese);
        addLanguage(listSorted, "ro", R.string.language_romanian);
        addLanguage(listSorted, "ru", R.string.language_russian);
        addLanguage(listSorted, "uk", R.string.language_ukrainian);
        addLanguage(listSorted, "zh", R.string.language_chinese);
        // Sort the new list of languages
        Collections.sort(listSorted, (o1, o2) -> o1.getValue().compareToIgnoreCase(o2.getValue()));
        // Add the languages to the list
        list.addAll(listSorted);
        // Select language
        String languageCode = preferences.getString("application_language", "");
        // The stored code defaults to "", which matches the system-default entry. With nothing
        // stored, "Default" is shown as selected; a stored "fr" selects only the French entry.
        Log.i("LANGUAGE_CODE", "code: " + languageCode);
        // Names are compared in the current UI language, so the sorted order can change after the
        // language changes.
        for (ModelLanguage language : list) {
            if (languageCode.equals(language.getCode())) {
                language.setSelected(true);
            }
        }
        return list;
    }

    // Dialog: Language selection
    private void showDialogChangeLanguage() {

        @SuppressLint("InflateParams")
        final List<ModelLanguage> list = getLanguages();
        // The list is built each time the dialog opens, so the selected mark and the order reflect
        // the latest stored language.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterLanguages adapterLanguages = new AdapterLanguages(context, list);
        listView.setAdapter(adapterLanguages);
        // The tapped index addresses the same list the adapter was built from, default entry
        // included.
        listView.setOnItemClickListener((parent, view, which, id) -> {
            changeLanguage(list.get(which));
            dialog.dismiss();
        });
    }

    // Show changes made with a language
    @SuppressLint("SetTextI18n")
    private void changeLanguage(ModelLanguage language) {
        // Set language
        preferences.edit().putString("application_language", language.getCode()).apply();
        // The default entry is recognised by its resource key, not its empty code. It makes
        // Lingver follow the device locale; any other entry forces its code.
        if (language.getKey() == R.string.language_default) {
            Lingver.getInstance().setFollowSystemLocale(context);
        } else {
            Lingver.getInstance().setLocale(context, language.getCode());
        }
        // Existing views keep text from the old locale, so the settings rows are redrawn and the
        // host's header texts are set again from their resources.
        adapter.notifyDataSetChanged();
        // Refresh data
        TextView textViewTitle = activity.findViewById(R.id.textTitle);
        // These views are looked up in the host activity's layout, so that layout must contain all
        // three IDs.
        TextView textViewAppName = activity.findViewById(R.id.textAppName);
        TextView textViewAppVersion = activity.findViewById(R.id.textAppVersion);
        // For example, a licensed install shows the app version followed by " - " and the
        // professional label; otherwise the free label.
        String version = functions.getAppVersion() + " - " + context.getString(purchaseManager.isLicensed() ? R.string.professional : R.string.free);
        textViewTitle.setText(R.string.title_settings);
        textViewAppName.setText(R.string.app_name);
        textViewAppVersion.setText(version);
    }

    // ********************************************* METHODS NOTIFICATIONS

    private void applyNotificationSwitch(TextView textHours, int enabledColor, TextView textMinutes, int disabledColor,
                                         CompoundButton switchNotifications, boolean isChecked) {
        // Records the switch state for saveNotification and colors the time digits: the edit-text
        // color while enabled, the plain text color while disabled, matching
        // showDialogNotifications' initial coloring.
        isNotificationEnabled = isChecked;
        if (isChecked) {
            textHours.setTextColor(enabledColor);
            textMinutes.setTextColor(enabledColor);
        } else {
            textHours.setTextColor(disabledColor);
            textMinutes.setTextColor(disabledColor);
        }
    }

    /**
     * Persists the edited time. When enabled, the alarm is scheduled for the chosen time; when
     * disabled, the enabled flag is cleared and the alarm cancelled. In both cases the time and
     * flag are handed to save.
     */
    private void saveNotification() {
        AlarmNotification notification = new AlarmNotification(context, true);
        if (isNotificationEnabled) {
            notification.set(notificationHours, notificationMinutes);
        } else {
            preferences.edit().putBoolean("notifications_enabled", false).apply();
            notification.cancel();
        }
        // save runs on both paths, so the chosen hour and minute are kept even while notifications
        // are off.
        notification.save(notificationHours, notificationMinutes, isNotificationEnabled);
    }

    /**
     * Loads the reminder state into fields (defaults: enabled at 20:30), lets the arrows edit
     * them, and writes nothing until Save. Close discards the edits; the next opening reloads them
     * from preferences.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private void showDialogNotifications() {

        // Properties
        isNotificationEnabled = preferences.getBoolean("notifications_enabled", true);
        // The fields are overwritten from preferences on every opening, so edits abandoned with
        // Close do not carry over.
        notificationHours = preferences.getInt("notification_hours", 20);
        notificationMinutes = preferences.getInt("notification_minutes", 30);
        // Objects
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_notifications, true);
        LinearLayout linearHours = dialog.findViewById(R.id.layoutHours);
        LinearLayout linearMinutes = dialog.findViewById(R.id.layoutMinutes);
        linearHours.setBackgroundResource(theme.getRowBackgroundResource());
        linearMinutes.setBackgroundResource(theme.getRowBackgroundResource());
        Switch switchNotifications = customDialog.setSwitchTitleDialog(R.id.switchOnOff);
        ImageView imageHoursUp = customDialog.setImageDialog(R.id.imageHoursUp);
        ImageView imageHoursDown = customDialog.setImageDialog(R.id.imageHoursDown);
        ImageView imageMinutesUp = customDialog.setImageDialog(R.id.imageMinutesUp);
        ImageView imageMinutesDown = customDialog.setImageDialog(R.id.imageMinutesDown);
        customDialog.setTextDialog(R.id.textPoints);
        customDialog.setTextDialog(R.id.textHrs);
        TextView textHours = customDialog.setTextDialog(R.id.textHours);
        TextView textMinutes = customDialog.setTextDialog(R.id.textMinutes);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        // Set colors
        int hourColor = theme.getEditTextColor();
        // hourColor marks an active time and textColor an inactive one; the same pair is passed on
        // to applyNotificationSwitch.
        int textColor = theme.getTextColor();
        // Set value of notifications
        if (isNotificationEnabled) {
            // Initial coloring mirrors applyNotificationSwitch so the digits look the same before
            // and after a toggle.
            textHours.setTextColor(hourColor);
            textMinutes.setTextColor(hourColor);
        } else {
            textHours.setTextColor(textColor);
            textMinutes.setTextColor(textColor);
        }
        // Setting the checked state before attaching the listener avoids a redundant callback
        // during setup.
        switchNotifications.setChecked(isNotificationEnabled);
        textHours.setText(functions.doubleDigit(notificationHours));
        textMinutes.setText(functions.doubleDigit(notificationMinutes));

        switchNotifications.setOnCheckedChangeListener((compoundButton, isChecked) ->
                applyNotificationSwitch(textHours, hourColor, textMinutes, textColor, compoundButton, isChecked));

        // TextView Hours IMAGEVIEW 1

        imageHoursUp.setOnClickListener(v -> {
            // Wraps forward: 23 becomes 0, and a stored value above 23 also resets to 0 on the
            // first press.
            notificationHours = (notificationHours >= 23) ? 0 : notificationHours + 1;
            textHours.setText(functions.doubleDigit(notificationHours));
        });

        // TextView Hours IMAGEVIEW 2

        imageHoursDown.setOnClickListener(v -> {
            // Wraps backward: 0 becomes 23.
            notificationHours = (notificationHours <= 0) ? 23 : notificationHours - 1;
            textHours.setText(functions.doubleDigit(notificationHours));
        });

        // TextView Minute IMAGEVIEW 1

        imageMinutesUp.setOnClickListener(v -> {
            // Minutes wrap the same way, 59 becoming 0, without carrying into the hour.
            notificationMinutes = (notificationMinutes >= 59) ? 0 : notificationMinutes + 1;
            textMinutes.setText(functions.doubleDigit(notificationMinutes));
        });

        // TextView Minute IMAGEVIEW 2

        imageMinutesDown.setOnClickListener(v -> {
            // 0 becomes 59, again without changing the hour.
            notificationMinutes = (notificationMinutes <= 0) ? 59 : notificationMinutes - 1;
            textMinutes.setText(functions.doubleDigit(notificationMinutes));
        });

        // Save button

        buttonSave.setOnClickListener(v -> {
            // Saving uses the field values as edited by the arrows and the switch.
            saveNotification();
            dialog.dismiss();
        });

        // Close button

        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }

    // ********************************************* METHODS PASSWORD

    private void enablePasswordSelector(TextView textEnabled, TextView textDisabled, EditText editPassword1,
                                        EditText editPassword2, EditText editEmail, Switch switchBiometric, View view) {
        // Turns the selector to enabled; it simply delegates to updateSelector with true.
        updateSelector(true, textEnabled, textDisabled, editPassword1, editPassword2, editEmail, switchBiometric);
    }


    /**
     * Keeps the enabled/disabled selector, the input fields and isPasswordEnabled in step.
     * Enabling unlocks the fields and focuses the first password box. Disabling locks them, clears
     * both password boxes and turns biometrics off.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private void updateSelector(boolean isEnabled, TextView textEnabled, TextView textDisabled,
                                EditText editPassword1, EditText editPassword2, EditText editEmail,
                                Switch switchBiometric) {
        // Set password enabled
        editPassword1.setEnabled(isEnabled);
        // The email field is disabled along with the passwords but keeps its text; savePassword
        // clears the stored email anyway when saving in the disabled state.
        editPassword2.setEnabled(isEnabled);
        editEmail.setEnabled(isEnabled);
        // Update view color
        int buttonSelected = theme.getButtonFilledResource();
        int textColorSelected = context.getResources().getColor(R.color.white);
        // Resource 0 removes the background, so the unselected half shows only the selector
        // border.
        int buttonUnSelected = 0;
        int textColorUnSelected = theme.getTextColor();

        // Updated before the branch, so savePassword sees the selector's last state.
        isPasswordEnabled = isEnabled;
        if (isEnabled) {
            textEnabled.setBackgroundResource(buttonSelected);
            textEnabled.setTextColor(textColorSelected);
            textDisabled.setBackgroundResource(buttonUnSelected);
            textDisabled.setTextColor(textColorUnSelected);
            editPassword1.requestFocus();
        } else {
            textEnabled.setBackgroundResource(buttonUnSelected);
            textEnabled.setTextColor(textColorUnSelected);
            textDisabled.setBackgroundResource(buttonSelected);
            textDisabled.setTextColor(textColorSelected);
            editPassword1.setText("");
            editPassword2.setText("");
            // Unchecking fires the biometric switch listener if it is already attached; with
            // isChecked false, authenticateWithBiometric only re-confirms the unchecked state.
            switchBiometric.setChecked(false);
            isPasswordBiometric = false;
        }
    }

    /**
     * Opens the licence purchase screen with a bottom-in animation instead of the side slide used
     * elsewhere.
     */
    private void optionAboutPRO() {
        startActivity(new Intent(context, ActivityLicensePurchase.class));
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    private void optionCurrencyFormat() {
        startActivity(new Intent(activity, ActivityCurrencyFormat.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    private void optionEditCategories() {
        // Both flags are reset to false before opening the categories editor.
        preferences.edit().putBoolean("hide_tab_layout", false).apply();
        preferences.edit().putBoolean("activity_add_records", false).apply();
        startActivity(new Intent(activity, ActivityEditCategories.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Database tools live in their own activity; only the launch and transition happen here.
     */
    private void optionDatabase() {
        startActivity(new Intent(context, ActivityDatabase.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Loads the stored password state into fields and controls, then lets the user toggle
     * protection, edit the password and email, and opt into biometrics. Nothing is stored until
     * savePassword accepts the input.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private void showDialogPassword() {

        // Properties
        isPasswordEnabled = preferences.getBoolean("password_enabled", false);
        isPasswordBiometric = preferences.getBoolean("password_biometric", false);
        // The stored password fills both boxes, so pressing Save without edits passes the match
        // check.
        final String password = preferences.getString("password", "");
        final String email = preferences.getString("password_email", "");
        // Objects
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_password, true);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.text3);
        customDialog.setTextDialog(R.id.text4);
        LinearLayout linearLayout = dialog.findViewById(R.id.layoutSelector);
        linearLayout.setBackgroundResource(theme.getButtonBorderResource());
        final TextView textEnabled = theme.setSelector(dialog, R.id.textEnabled);
        final TextView textDisabled = theme.setSelector(dialog, R.id.textDisabled);
        final EditText editPassword1 = customDialog.setEditDialog(R.id.editPassword1);
        final EditText editPassword2 = customDialog.setEditDialog(R.id.editPassword2);
        final EditText editEmail = customDialog.setEditDialog(R.id.editEmail);
        final Switch switchBiometric = customDialog.setSwitchDialog(R.id.switchBiometric);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        // Check if there is a password
        editPassword1.setText(password);
        // The fields are filled before updateSelector runs. When protection is off, updateSelector
        // then clears the two password boxes again.
        editPassword2.setText(password);
        editEmail.setText(email);
        switchBiometric.setChecked(isPasswordBiometric);
        // Set selector to the stored state
        updateSelector(isPasswordEnabled, textEnabled, textDisabled, editPassword1, editPassword2, editEmail, switchBiometric);
        // Hide the biometric switch below SDK 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Biometric unlock is offered only from API 23 (Android 6.0) upward; below that the
            // switch is hidden.
            switchBiometric.setVisibility(View.GONE);
        }

        // Listeners
        textEnabled.setOnClickListener(view1 -> enablePasswordSelector(textEnabled, textDisabled, editPassword1, editPassword2, editEmail, switchBiometric, view1));
        // The disable side calls updateSelector directly, while the enable side goes through
        // enablePasswordSelector.
        textDisabled.setOnClickListener(view1 -> updateSelector(false, textEnabled, textDisabled, editPassword1, editPassword2, editEmail, switchBiometric));
        // The flag takes the user's choice first; authenticateWithBiometric may then revert it and
        // uncheck the switch.
        switchBiometric.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            isPasswordBiometric = isChecked;
            authenticateWithBiometric(switchBiometric, editPassword1, editPassword2);
        });

        // OnClick
        buttonSave.setOnClickListener(view1 -> savePassword(dialog, editPassword1, editPassword2, editEmail));
        // Cancel discards the dialog's edits. The fields are reloaded from preferences the next
        // time the dialog opens.
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Validates and stores the password state from the selector. With protection on, an empty
     * password or one containing a space is rejected with the same message (attention 08); for
     * example, "ab cd" has a space at index 2. A mismatch with the confirmation box shows
     * attention 09.
     */
    private void savePassword(Dialog dialog, EditText editPassword1, EditText editPassword2, EditText editEmail) {
        final String password = editPassword1.getText().toString();
        // indexOf returns -1 when there is no space; any other value means at least one space.
        int index = password.indexOf(" ");
        if (isPasswordEnabled) {
            if (password.equals("")) {
                customDialog.createDialog(R.string.message_attention_08, "", R.layout.dialog_attention);
            } else {
                if (index > -1) {
                    customDialog.createDialog(R.string.message_attention_08, "", R.layout.dialog_attention);
                } else {
                    if (password.equals(editPassword2.getText().toString())) {
                        // Get and save the password
                        SharedPreferences.Editor editor = preferences.edit();
                        // All four values go through one editor and one apply, so they are written
                        // together.
                        editor.putBoolean("password_enabled", true);
                        editor.putBoolean("password_biometric", isPasswordBiometric);
                        editor.putString("password", password);
                        editor.putString("password_email", editEmail.getText().toString());
                        editor.apply();
                        // Show message
                        int message = (isPasswordBiometric) ? R.string.biometric_message_02 : R.string.message_information_03;
                        // Success shows the biometric-specific message when biometrics were kept
                        // on, otherwise the general confirmation, and only then closes the dialog.
                        customDialog.createDialog(message, "", R.layout.dialog_information);
                        dialog.dismiss();
                    } else {
                        customDialog.createDialog(R.string.message_attention_09, "", R.layout.dialog_attention);
                    }
                }
            }
        } else {
            // With protection off, the password, email and biometric flag are all wiped, whatever
            // the boxes still contain.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("password_enabled", false);
            editor.putBoolean("password_biometric", false);
            editor.putString("password", "");
            editor.putString("password_email", "");
            editor.apply();
            dialog.dismiss();
        }
    }

    /**
     * Validates a biometric opt-in. It needs both password boxes filled, since the password
     * remains the fallback, and a device that can use weak biometrics; failing either resets the
     * flag. The switch is then set to the final flag.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private void authenticateWithBiometric(Switch switchBiometric, EditText editPassword1, EditText editPassword2) {
        if (isPasswordBiometric) {
            // Both boxes must be non-empty; otherwise a hint toast is shown and the opt-in is
            // undone.
            if (editPassword1.getText().toString().isEmpty() || editPassword2.getText().toString().isEmpty()) {
                functions.toast(R.string.biometric_message_01);
                isPasswordBiometric = false;
            } else {
                BiometricManager biometricManager = BiometricManager.from(context);
                // The three listed failures show a matching toast and reset the flag. Any other
                // status leaves the flag as the user set it.
                switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        isPasswordBiometric = true;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        functions.toast(R.string.biometric_error_01);
                        isPasswordBiometric = false;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                        functions.toast(R.string.biometric_error_02);
                        isPasswordBiometric = false;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                        functions.toast(R.string.biometric_error_03);
                        isPasswordBiometric = false;
                        break;
                }
            }
        }
        // setChecked only fires the listener when the state changes. Reverting to false causes one
        // more pass with the flag already false, and that pass ends here without further changes.
        switchBiometric.setChecked(isPasswordBiometric);
    }

    /**
     * Interface OnChangeThemeListener
     * Receives the new theme selected by the user and makes the corresponding changes
     */
    public interface OnChangeThemeListener {
        /**
         * Called by setTheme with the chosen key, such as "light_blue", before the fragment
         * restyles its own views.
         */
        void updateTheme(String color);
    }

    /**
     * Interface OnFloatingButtonListener
     * Receives the selection made by the user for the floating button and makes the corresponding changes
     */
    public interface OnFloatingButtonListener {
        /**
         * Called when the floating button dialog is closed with its Close button, after the new
         * choice has already been saved.
         */
        void setFloatingButton();
    }
}

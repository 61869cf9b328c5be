/*
 * Runs the screen for entering one expense: it collects an amount, category, account, date, time,
 * detail text and up to three photos, and writes them as a movement with sign "-". onAttach
 * requires a host that implements OnToolTipListener, and onCreateView requires the host to be
 * ActivityAddRecords, whose button is wired to the same save routine. saveMovement checks the
 * inputs, writes through Database, and then runs a card animation whose delayed callback clears
 * the form and releases the isSaving lock. SharedPreferences pass a newly created category back
 * from the category editor, which onResume applies, and also hold the guided-tour flags and the
 * rate-app counters.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.florent37.viewtooltip.ViewTooltip;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityEditCategories;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.dialogs.DialogCalculator;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.dialogs.datetime.time.TimePickerDialog;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.getkeepsafe.taptargetview.TapTargetView.Listener;
import mic.app.gastosdiarios.utils.CapturePhotos;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Fragment that shows the expense recording screen.
 * Allows the user to add a new record.
 */
public class FragmentAddExpense extends Fragment {

    /**
     * Duration in milliseconds of both the roll-out and the roll-in of the card after a save, and
     * also the delay before the form is reset.
     */
    private static final int SAVE_ANIMATION_DELAY = 180;
    /**
     * Duration in milliseconds of the shake played on the field that fails validation.
     */
    private static final int SHAKE_ANIMATION_DELAY = 1500;
    // Fragment
    private static final String TAG = "FRAGMENT_ADD_EXPENSE";
    // Tooltip Type
    public final static int TOOLTIP_EXIT = 1;
    /**
     * Both tooltip types go to OnToolTipListener.show, and the host decides what each one
     * displays.
     */
    public final static int TOOLTIP_REMEMBER = 2;
    /**
     * Set true once a valid expense starts saving and cleared only in resetViews after the save
     * animation delay, so extra taps in that window do nothing; the tour also reads it to tell
     * whether a save went through.
     */
    private boolean isSaving = false;    // Locking mechanism
    // Tutor
    private boolean isOnTour = false;
    /**
     * Keeps the category tooltip to one showing per fragment instance, even though the amount
     * watcher fires on every edit.
     */
    private boolean isShownCategory = false;
    /**
     * Date and time are taken from the clock only the first time; when the view is rebuilt on the
     * same instance, the values the user picked are kept.
     */
    private boolean isFirstOpen = true;
    // Information
    private String account;
    private String currentDate;
    /**
     * hour, minute and amPm are fed to functions.getTime to build the displayed time, and they
     * seed the time picker.
     */
    private int hour;
    private int minute;
    private int amPm;
    // Views
    private RelativeLayout layoutAccount;
    private RelativeLayout layoutAmount;
    private RelativeLayout layoutCategory;
    private CardView cardView;
    private ImageView imageCategory;
    private ImageView imageAccount;
    private EditText editAmount;
    private EditText editDetail;
    private TextView spinnerAccount;
    private TextView spinnerCategory;
    private TextView textDate;
    private TextView textTime;
    private Button buttonSave;
    private SharedPreferences preferences;

    // Common classes
    private SetAnalytics analytics;
    private CustomDialog customDialog;
    private Database database;
    private CapturePhotos capture;
    private Functions functions;
    private Theme theme;
    private Activity activity;
    private Context context;

    /**
     * The host activity must implement this; onAttach casts to it and fails if the host does not.
     */
    public interface OnToolTipListener {
        void show(Listener listener, int type);
    }

    private OnToolTipListener toolTipListener;

    /**
     * Gets the first selected account; if all accounts are selected, returns the first
     * account of the list, or the default 'Cash' when there are none.
     */
    private String getSelectedAccount() {
        String account = database.getFirstSelectedAccount();

        // The "all" string means no single account is selected, so the first account in the list,
        // or cash when the list is empty, is used instead.
        if (account.equals(context.getString(R.string.all))) {

            List<String> listAccount = database.getListAccounts();
            account = !listAccount.isEmpty() ? listAccount.get(0) : context.getString(R.string.cash);
        }
        return account;
    }

    /**
     * The placeholder text set here is also how saveMovement detects that no category was chosen,
     * so the two must use the same string resource.
     */
    private void resetSpinnerCategory() {
        imageCategory.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageCategory, theme.getTextColor());
        spinnerCategory.setText(R.string.spinner_category);
        spinnerCategory.setTextColor(theme.getTextColor());
    }

    /**
     * Keeps the date, time and account field, so several expenses can be entered in a row;
     * clearing isSaving here is what lets the next save proceed.
     */
    private void resetViews() {
        editAmount.setText("");
        editDetail.setText("");
        resetSpinnerCategory();
        spinnerAccount.setText(account);
        capture.clearPhotos();
        isSaving = false;
    }

    /**
     * Only the first failing check is reported, in the order amount, category, account, number
     * format. For example, "" or "0" or "-5" shakes the amount field, and a valid amount with the
     * placeholder category shakes the category field.
     */
    private void saveMovement() {

        if (!isSaving) {

            // The "-" sign marks the movement as an expense; showDialogCategories filters
            // categories by the same sign.
            String sign = "-";

            String amount = editAmount.getText().toString();
            String category = spinnerCategory.getText().toString();
            String hint = context.getString(R.string.spinner_category);
            boolean isValid = true;

            // The exact string "0", an empty field or any minus sign is rejected here; other
            // amount formats are checked later by isNotValidDouble.
            if ((amount.equals("")) || (amount.equals("0") || (amount.contains("-")))) {

                isValid = false;
                startAnimationAmount();
            } else if (category.equals(hint)) {

                isValid = false;
                startAnimationCategory();
            } else if (account.equals("")) {

                isValid = false;
                startAnimationAccount();
            } else if (functions.isNotValidDouble(amount)) {

                isValid = false;
                String message = context.getString(R.string.message_attention_46);
                customDialog.createDialog(R.string.message_attention_01, message, R.layout.dialog_attention);
            }

            if (isValid) {

                // Function that disables the view to avoid so many clicks
                isSaving = true;

                String details = editDetail.getText().toString();
                // Shadows the field: the stored account is whatever the spinner shows.
                String account = spinnerAccount.getText().toString();
                category = spinnerCategory.getText().toString();
                // The amount is normalized by getFormattedValue, and the display time is converted
                // back to stored form by getTimeApp, before both are written.
                amount = functions.getFormattedValue(amount);
                String time = functions.getTimeApp(textTime.getText().toString());

                // Temp photos are saved before their names are read; the names string is stored
                // with the movement.
                capture.saveTempPhotos();
                String photos = capture.getPhotoNames();

                database.writeMovement(0, account, category, amount, sign,
                        details, currentDate, time, photos, "", true, false);

                // Focus goes back to the amount field so the next expense can be typed straight
                // away.
                editAmount.requestFocus();
                functions.toast(R.string.message_toast_01);
                // This animation schedules resetViews, which also clears isSaving.
                startAnimationSave();

                // Suggestion to rate the App
                showDialogSuggestionRateApp();

                // Parameters: Screen / Button
                analytics.setTracker("new_record", "expense");
            }
        }
    }

    /**
     * The category is cleared because the category list depends on the account
     * (getListRowCategories takes it).
     */
    private void setAccount(String account, int resource) {
        imageAccount.setImageResource(resource);
        spinnerAccount.setText(account);
        resetSpinnerCategory();
    }

    private void showDialogAccounts() {

        // Get list of accounts
        final List<ModelAccounts> listAccounts = database.getListRowAccounts(account);

        // Create the dialog
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        // Setup the dialog
        ListView listView = customDialog.setListViewDialog(R.id.listView);

        // Setup the adapter
        boolean isTablet = functions.isTablet();
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, isTablet, listAccounts);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelAccounts row = listAccounts.get(position);

            // The field is updated together with the spinner so that later category lookups and
            // validation use the new account.
            FragmentAddExpense.this.account = row.getAccount();
            setAccount(row.getAccount(), row.getResource());
            dialog.dismiss();
        });
    }

    private void showDialogCalculator() {

        // The calculator starts from the current amount text; an empty result leaves the field
        // unchanged.
        String amount = editAmount.getText().toString();

        DialogCalculator.OnUpdateResultListener listener = result -> {
            if (!result.isEmpty()) {
                editAmount.setText(result);
            }
        };

        DialogCalculator dialogCalculator = DialogCalculator.newInstance(context, amount, listener);
        dialogCalculator.show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
    }

    private void showDialogCalendar() {

        // currentDate keeps the stored format that saveMovement writes, while textDate only shows
        // the display form from getDateToDisplay.
        DialogCalendar.OnDateSetListener listener = date -> {
            if (!date.isEmpty()) {
                currentDate = date;
                date = functions.getDateToDisplay(date);
                textDate.setText(date);
            }
        };

        DialogCalendar dialogCalendar = DialogCalendar.newInstance(context, currentDate, listener);
        dialogCalendar.show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    private void showDialogCategories() {

        String category = spinnerCategory.getText().toString();
        // Categories are looked up by the current category text, the expense sign "-" and the
        // current account; an empty result opens the offer to create categories instead.
        final List<ModelCategories> listRowCategories = database.getListRowCategories(category, "-", account, false);

        if (!listRowCategories.isEmpty()) {

            // Create the dialog
            boolean hasTitle = true;
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, hasTitle);

            // Setup the dialog
            ListView listView = customDialog.setListViewDialog(R.id.listView);

            // Setup the adapter
            AdapterCategoriesSelection adapter = new AdapterCategoriesSelection(
                    context, functions.isTablet(), listRowCategories);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener((parent, view, position, id) -> {
                ModelCategories row = listRowCategories.get(position);
                imageCategory.setImageResource(row.getResource());
                spinnerCategory.setText(row.getCategory());
                // The edit text color marks a real choice, as opposed to the placeholder color set
                // in resetSpinnerCategory.
                spinnerCategory.setTextColor(theme.getEditTextColor());

                // Continue the Tour
                startToolTipSave();

                dialog.dismiss();
            });
        } else {
            // Category list is empty
            customDialog.showDialogCreateCategories(account);
        }
    }

    /**
     * Shown only during the tour; both buttons end the tour through the exit or remember tooltip,
     * and only "got it" later goes back.
     */
    private void showDialogCongratulations() {

        if (isOnTour) {

            // Grant permission of open the drawer
            preferences.edit().putBoolean("tour_show_drawer", true).apply();

            // Create the dialog
            boolean hasTitle = true;
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_congratulations, hasTitle);

            TextView textGotIt = dialog.findViewById(R.id.textGotIt);
            textGotIt.setOnClickListener(v -> {
                startToolExit();
                dialog.dismiss();
            });

            // Repeat the example
            TextView textRepeat = dialog.findViewById(R.id.textRepeat);
            textRepeat.setOnClickListener(v -> {
                startToolRememberExit();
                dialog.dismiss();
            });
        }
    }

    private void showDialogSuggestionRateApp() {
        // Defaults start the counter at 1 with a goal of 20. The 20th call reads 20 and shows the
        // dialog; "No" raises the goal to 40, so the next prompt comes on the 40th save.
        boolean askRate = preferences.getBoolean("ask_rate", true);
        int savedExpenses = preferences.getInt("saved_expenses", 1);
        int goalToAsk = preferences.getInt("goal_to_ask", 20);

        // Call the dialog if the user reach here
        if (savedExpenses >= goalToAsk && askRate) {

            // Create the dialog
            boolean hasTitle = true;
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_rate_app, hasTitle);

            // Show the first animation of the heart
            View imageHeart = dialog.findViewById(R.id.imageHeart);
            YoYo.with(Techniques.Tada).duration(1000).playOn(imageHeart);

            // Setup the dialog
            customDialog.setTextDialog(R.id.text1);
            customDialog.setTextDialog(R.id.text2);
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonNo = customDialog.setButtonDialog(R.id.buttonCancel);
            CheckBox checkBox = customDialog.setCheckBoxDialog(R.id.checkDontShow);
            checkBox.setVisibility(View.VISIBLE);

            buttonOk.setOnClickListener(v -> {
                // Accepting turns off future prompts, whether or not the store opens.
                preferences.edit().putBoolean("ask_rate", false).apply();
                try {
                    // The market URI is tried first; if no activity handles it, the exception is
                    // recorded and the web store URL is opened instead.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://" + functions.getPackageApp())));
                } catch (ActivityNotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/" + functions.getPackageApp())));
                }

                dialog.dismiss();
            });

            buttonNo.setOnClickListener(v -> {
                preferences.edit().putInt("goal_to_ask", goalToAsk + 20).apply();
                dialog.dismiss();
            });

            // The checkbox writes the opposite of its state, so unchecking it turns prompting back
            // on.
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                boolean askAgain = !isChecked;
                preferences.edit().putBoolean("ask_rate", askAgain).apply();
            });
        }

        // Increase saved expenses by 1
        savedExpenses++;
        preferences.edit().putInt("saved_expenses", savedExpenses).apply();
    }


    private void showDialogTime() {

        // The picked hour decides amPm; the display text is built from the stored time format and
        // is converted back by getTimeApp on save.
        TimePickerDialog.OnTimeSetListener listener = (view, hourOfDay, minute, second) -> {
            hour = hourOfDay;
            FragmentAddExpense.this.minute = minute;
            amPm = functions.getAmPm(hourOfDay);

            String currentTime = functions.getTime(hour, FragmentAddExpense.this.minute, amPm);
            currentTime = functions.getTimeToDisplay(currentTime);
            textTime.setText(currentTime);
        };

        // The picker starts at the current hour and minute and follows the device's 24-hour
        // setting.
        TimePickerDialog dialogTime = TimePickerDialog.newInstance(listener, hour, minute,
                functions.is24HoursMode(), amPm);

        dialogTime.show(activity.getFragmentManager(), "dialog_fragment_time");
    }


    private void startActivityEditCategories() {
        // These flags are written before the editor starts so it can read them; a created category
        // comes back through "new_category", which updateCategoryNew reads in onResume.
        preferences.edit().putBoolean("hide_tab_layout", true).apply();
        preferences.edit().putInt("fragment_categories_list", 1).apply();
        preferences.edit().putBoolean("activity_add_records", true).apply();

        Intent intent = new Intent(activity, ActivityEditCategories.class);

        startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);

    }

    /**
     * Each validation failure shakes the field's layout and shows a toast, without changing any
     * input.
     */
    private void startAnimationAccount() {
        Techniques animation = Techniques.Shake;
        YoYo.with(animation).duration(SHAKE_ANIMATION_DELAY).playOn(layoutAccount);
        functions.toast(R.string.message_attention_24);
    }

    private void startAnimationAmount() {
        Techniques animation = Techniques.Shake;
        YoYo.with(animation).duration(SHAKE_ANIMATION_DELAY).playOn(layoutAmount);
        functions.toast(R.string.message_attention_01);
    }

    private void startAnimationCategory() {
        Techniques animation = Techniques.Shake;
        YoYo.with(animation).duration(SHAKE_ANIMATION_DELAY).playOn(layoutCategory);
        functions.toast(R.string.message_attention_11);
    }

    /**
     * The card rolls out, then after the same delay rolls back in while the fields reset, so the
     * clearing happens while the card is out of view.
     */
    private void startAnimationSave() {
        Techniques techniqueOut = Techniques.RollOut;
        Techniques techniqueIn = Techniques.RollIn;

        // Set compatibility with Android KitKat
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            techniqueOut = Techniques.ZoomOut;
            techniqueIn = Techniques.ZoomIn;
        }

        int delay = SAVE_ANIMATION_DELAY;
        YoYo.with(techniqueOut).duration(delay).playOn(cardView);

        final Techniques finalTechniqueIn = techniqueIn;
        // The main looper keeps resetViews on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            YoYo.with(finalTechniqueIn).duration(delay).playOn(cardView);
            resetViews();
        }, delay);
    }

    private void startToolExit() {
        // The tour flag is saved as false, so onCreateView will not restart the tour next time.
        if (isOnTour) {
            isOnTour = false;

            // Stop the tour
            preferences.edit().putBoolean("tour_add_expense", false).apply();

            Listener listener = new Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    // Go back
                    activity.onBackPressed();
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                }
            };

            toolTipListener.show(listener, TOOLTIP_EXIT);
        }
    }

    private void startToolRememberExit() {
        // Ends the tour like startToolExit, but tapping the target only closes it and stays on the
        // screen.
        if (isOnTour) {
            isOnTour = false;

            // Stop the tour
            preferences.edit().putBoolean("tour_add_expense", false).apply();

            Listener listener = new Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                }
            };

            toolTipListener.show(listener, TOOLTIP_REMEMBER);
        }
    }

    private void startToolTipAddCategory() {

        // Shown at most once; it hides itself after 3000 ms or when tapped.
        if (isOnTour && !isShownCategory) {
            // Tooltip
            String partTitle = context.getString(R.string.tutor_add_expenses_title_03);
            String partDescription = context.getString(R.string.tutor_add_expenses_text_03);

            String description = partTitle + ": " + partDescription;

            ViewTooltip.on(spinnerCategory)
                    .text(description)
                    .textSize(1, 25)
                    .textColor(getResources().getColor(R.color.tourTextColor))
                    .color(getResources().getColor(R.color.tourBackground))
                    .position(ViewTooltip.Position.BOTTOM)
                    .autoHide(true, 3000)
                    .clickToHide(true)
                    .show();

            isShownCategory = true;
        }
    }

    /**
     * This method does not check isOnTour; onCreateView calls it only while the tour flag is set.
     */
    private void startToolTipAddExpense() {

        // Tooltip
        String partTitle = context.getString(R.string.tutor_add_expenses_title_02);
        String partDescription = context.getString(R.string.tutor_add_expenses_text_02);

        String description = partTitle + ": " + partDescription;

        ViewTooltip.on(editAmount)
                .text(description)
                .textSize(1, 25)
                .textColor(getResources().getColor(R.color.tourTextColor))
                .color(getResources().getColor(R.color.tourBackground))
                .position(ViewTooltip.Position.BOTTOM)
                .autoHide(true, 3000)
                .clickToHide(true)
                .show();
    }

    /**
     * Tapping the highlighted save button runs the normal save. Since isSaving stays true until
     * the delayed reset, checking it right after the call tells whether validation passed.
     */
    private void startToolTipSave() {

        if (isOnTour) {
            Listener listener = new Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    // Save the expense
                    saveMovement();

                    // Show a congratulations dialog, only when the expense was saved
                    if (isSaving) showDialogCongratulations();
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                }
            };

            String title = context.getString(R.string.tutor_add_expenses_title_04);
            String description = context.getString(R.string.tutor_add_expenses_text_04);

            // Tapping the target saves and, once saved, shows the congratulations dialog.
            TapTargetView.showFor(activity, TapTarget.forView(buttonSave, title, description)
                    .outerCircleColor(R.color.tourBackground)   // Background of the circle
                    .targetCircleColor(R.color.tourCircle)      // Circle below the buttons
                    .textColor(R.color.tourTextColor)           // Text color
                    .cancelable(false)                          // Not cancelable
                    .drawShadow(true)
                    .tintTarget(false), listener);    // Don't tint the target
        }
    }

    private void updateCategoryNew() {
        // Setup the new Category
        String category = preferences.getString("new_category", "");
        Log.i(TAG, "updateCategoryNew() - " + category);

        if (!category.isEmpty()) {
            if (category.equals("delete_category")) {
                resetSpinnerCategory();
            } else {
                updateIcon();
                spinnerCategory.setText(category);
                spinnerCategory.setTextColor(theme.getEditTextColor());
            }
        }

        // Both keys are cleared afterwards so the same category is not applied again on the next
        // resume.
        preferences.edit().putInt("icon_category", R.drawable.category_empty).apply();
        preferences.edit().putString("new_category", "").apply();
    }

    private void updateIcon() {
        try {
            // Update the icon
            int icon = preferences.getInt("icon_category", R.drawable.cat_symbol_10);
            imageCategory.setImageResource(icon);
        } catch (Resources.NotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            imageCategory.setImageResource(R.drawable.cat_symbol_10);
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Get the activity for the dialog
        activity = (Activity) context;
        this.context = context;

        // A host without OnToolTipListener fails right here, when attached, instead of failing
        // later when the tour first needs it.
        try {
            toolTipListener = (OnToolTipListener) activity;
        } catch (ClassCastException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_add_records, container, false);

        // Common classes
        capture = new CapturePhotos(context, this);
        // Order matters: database comes before getSelectedAccount, functions before preferences,
        // and theme needs rootView before any of its view lookups.
        database = new Database(context);
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
        theme = new Theme(context, rootView);
        account = getSelectedAccount();
        preferences = functions.getSharedPreferences();

        // Layouts
        theme.setLayoutMain(R.id.layoutMain);

        // Cards
        cardView = theme.setCardView(R.id.cardView1);
        theme.setCardView(R.id.cardView2);

        // Layouts
        layoutAmount = rootView.findViewById(R.id.layoutAmount);
        layoutAccount = rootView.findViewById(R.id.layoutAccount);
        layoutCategory = rootView.findViewById(R.id.layoutCategory);
        ImageView imageCalculator = theme.setImageView(R.id.imageCalculator);

        // Image Views
        ImageView imageAmount = rootView.findViewById(R.id.imageAmount);
        imageAmount.setImageResource(R.drawable.cristal_add_expense);
        imageCategory = rootView.findViewById(R.id.imageCategory);
        imageAccount = rootView.findViewById(R.id.imageAccount);

        // Edits
        editAmount = theme.setEditText(R.id.editAmount);
        editDetail = theme.setEditText(R.id.editDetail);

        // Spinners
        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
        spinnerCategory = theme.setSpinner(R.id.spinnerCategory);
        textDate = theme.setSpinner(R.id.textDate);
        textTime = theme.setSpinner(R.id.textTime);

        // Photos
        ImageView imagePhoto01 = rootView.findViewById(R.id.imagePhoto01);
        ImageView imagePhoto02 = rootView.findViewById(R.id.imagePhoto02);
        ImageView imagePhoto03 = rootView.findViewById(R.id.imagePhoto03);

        // Lines
        theme.setLayoutLine(R.id.layoutLine1);
        theme.setLayoutLine(R.id.layoutLine2);
        LinearLayout layoutPhotos = rootView.findViewById(R.id.layoutPhotos);

        // Capture
        capture.setImageViews(imagePhoto01, imagePhoto02, imagePhoto03);
        capture.setLayoutPhotos(layoutPhotos);

        // Account
        setAccount(account, database.getAccountIcon(account));

        // Current date and time
        if (isFirstOpen) {
            isFirstOpen = false;

            currentDate = functions.getDate();
            hour = functions.getHour();
            minute = functions.getMinute();
            amPm = functions.getAmPm();
        }

        textDate.setText(functions.getDateToDisplay(currentDate));
        textTime.setText(functions.getTimeToDisplay(functions.getTime(hour, minute, amPm)));

        // App Tour
        isOnTour = preferences.getBoolean("tour_add_expense", false);
        Log.i("APP_TOUR", "isOnTour: " + isOnTour);

        if (isOnTour) {

            editAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // This reads the text before the change, so typing "5" into an empty field
                    // shows nothing, and typing "0" after it, making "50", shows the category
                    // tooltip.
                    String amount = editAmount.getText().toString();
                    if (!amount.equals("0") && !amount.isEmpty()) {

                        // Continue the Tour
                        startToolTipAddCategory();
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            startToolTipAddExpense();
        }

        // Click Listeners
        imageCalculator.setOnClickListener(v -> showDialogCalculator());
        spinnerCategory.setOnClickListener(v -> showDialogCategories());
        spinnerAccount.setOnClickListener(v -> showDialogAccounts());
        textDate.setOnClickListener(v -> showDialogCalendar());
        textTime.setOnClickListener(v -> showDialogTime());
        theme.setImageView(R.id.imageCamera).setOnClickListener(v -> capture.takePhotoFromCamera());
        theme.setImageView(R.id.imageGallery).setOnClickListener(v -> capture.takePhotoFromGallery());
        imagePhoto01.setOnClickListener(v -> capture.showDialogPhoto(0));
        imagePhoto02.setOnClickListener(v -> capture.showDialogPhoto(1));
        imagePhoto03.setOnClickListener(v -> capture.showDialogPhoto(2));

        // Categories
        theme.setImageView(R.id.imageIncomeCategory).setVisibility(View.GONE);
        theme.setImageView(R.id.imageExpenseCategory).setOnClickListener(v -> startActivityEditCategories());

        // Button Save
        buttonSave = theme.setButtonSave(R.id.buttonSave);
        buttonSave.setOnClickListener(v -> saveMovement());

        // Setup the listener to the fab button of ActivityAddRecords
        ActivityAddRecords records = (ActivityAddRecords) activity;
        records.setSaveExpense(FragmentAddExpense.this::saveMovement);

        // Hide the save button if it is disabled in the preferences
        int buttonValue = preferences.getInt("button_save", 1);

        // INVISIBLE hides the button but keeps its space; saving still works through the host's
        // action.
        if (buttonValue == 0) {
            buttonSave.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get the new category created
        updateCategoryNew();

        // saveMovement uses analytics, so a save relies on onResume having run first.
        analytics = new SetAnalytics(context);


        // Set the focus on the Input
        int pagerIndex = preferences.getInt("pager_index", 0);

        // Index 1 appears to be this page, so the amount field gets focus only then.
        if (pagerIndex == 1) {
            editAmount.requestFocus();
        }
    }
}

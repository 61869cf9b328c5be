/*
 * Edits or copies one stored movement. onCreate builds the themed form and wires its pickers, then
 * updateView reads the row whose id comes in the intent and fills the views and the activity
 * fields (account, sign, date, time and others) that the pickers and the save step share. The
 * account, category, date, time and amount pickers write back into those fields and views.
 * saveMovement validates the form and writes through Database before closing. Transfers lock
 * account, category and date and are saved by their date_idx, while photos move through
 * CapturePhotos, fed by onActivityResult and onRequestPermissionsResult.
 */
package mic.app.gastosdiarios.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.ads.BannerManager;
import mic.app.gastosdiarios.dialogs.DialogCalculator;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.dialogs.datetime.time.TimePickerDialog;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelPhoto;
import mic.app.gastosdiarios.utils.CapturePhotos;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityEditRecords extends AppCompatActivity {

    private static final String TAG = "ACTIVITY_EDIT_RECORDS";

    /**
     * Holds the photos shown in the three image views; it is filled from the record in updateView
     * and written back in saveMovement.
     */
    private CapturePhotos capture;
    private BannerManager bannerManager;
    private Database database;
    private CustomDialog customDialog;
    private Functions functions;
    private Theme theme;

    /**
     * Record values loaded by updateView; date and time keep their stored form, while textDate and
     * textTime show the display form from functions.
     */
    private String date;
    private String dateIdx;
    private String time;
    private String account;
    private String category;
    private String detail;
    private String sign;
    private String isoCode;
    private String code;

    /**
     * Both flags come from the record; isTransfer locks the account, category and date pickers and
     * picks the save path, and isConfirmed is passed through unchanged on save.
     */
    private boolean isTransfer;
    private boolean isConfirmed;

    /**
     * Row id from the intent; updateView sets it to 0 for a copy, so saveMovement uses id > 0 to
     * tell editing a transfer from copying one.
     */
    private long id;

    private CardView cardViewPhotos;
    private EditText editAmount;
    private EditText editDetail;
    private TextView spinnerAccount;
    private TextView spinnerCategory;
    private TextView textDate;
    private TextView textTime;
    private ImageView imageAccount, imageCategory;

    /**
     * Reads the record's "picture" column, splits it with functions.stringToList and wraps each
     * path in a ModelPhoto for capture.setPhotos.
     */
    private List<ModelPhoto> getPhotos(Cursor cursor) {

        String data = database.getString(cursor, "picture");

        List<String> items = functions.stringToList(data);
        List<ModelPhoto> photos = new ArrayList<>();

        for (String path : items)
            photos.add(new ModelPhoto(path));

        return photos;
    }

    /**
     * Starting account for the form: when the first selected account is the "all" label, the first
     * account in the list is used, or the cash label when there are no accounts. updateView later
     * overwrites it with the record's own account.
     */
    private String getSelectedAccount() {

        String account = database.getFirstSelectedAccount();

        if (account.equals(getString(R.string.all))) {
            List<String> listAccounts = database.getListAccounts();
            if (!listAccounts.isEmpty())
                account = listAccounts.get(0);
            else
                account = getString(R.string.cash);
        }

        return account;
    }

    /**
     * Puts the category picker back to its empty icon and prompt text; saveMovement rejects the
     * form while the prompt text is still shown.
     */
    private void resetSpinnerCategory() {

        imageCategory.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageCategory, theme.getTextColor());

        spinnerCategory.setText(R.string.spinner_category);
        spinnerCategory.setTextColor(theme.getTextColor());
    }

    /**
     * Rejects an amount that is empty, exactly "0", contains a minus sign or is not a valid
     * double, and a category still showing its prompt; each failure opens an attention dialog and
     * leaves the activity open. Only when every check passes is the movement written, a toast
     * shown and the activity closed.
     */
    private void saveMovement() {

        String message;
        String text = getString(R.string.spinner_category);

        String sValue = editAmount.getText().toString();
        String sTime = functions.getTimeApp(textTime.getText().toString());
        account = spinnerAccount.getText().toString();
        category = spinnerCategory.getText().toString();
        detail = editDetail.getText().toString();

        boolean check = false;

        if (sValue.equals("") || sValue.equals("0") || sValue.contains("-"))
            customDialog.createDialog(R.string.message_attention_01, "", R.layout.dialog_attention);

        else if (category.equals(text))
            customDialog.createDialog(R.string.message_attention_03, "", R.layout.dialog_attention);

        else if (functions.isNotValidDouble(sValue)) {
            message = getString(R.string.message_attention_46);
            customDialog.createDialog(R.string.message_attention_01, message, R.layout.dialog_attention);

        } else
            check = true;

        sValue = functions.getFormattedValue(sValue);

        if (check) {

            // Editing a transfer updates every row that shares its date_idx, so both of its sides
            // stay in step.
            if (isTransfer && id > 0) {
                database.updateTransfer(sValue, detail, date, sTime, dateIdx, isoCode);
                Log.i(TAG, "update transfer: " + dateIdx);

            } else if (isTransfer) {
                // A copy of a transfer copies both of its rows; those in this row's currency get the new amount.
                try (Cursor cursor = database.getReadableDatabase().query("table_movements", null,
                        "transfer=1 AND date_idx=?", new String[]{dateIdx}, null, null, "_id")) {
                    while (cursor.moveToNext()) {
                        String amount = database.getString(cursor, "iso_code").equals(isoCode) ? sValue : database.getString(cursor, "amount");
                        database.writeMovement(0, database.getString(cursor, "account"), database.getString(cursor, "category"),
                                amount, database.getString(cursor, "sign"), detail, date, sTime, "", "", isConfirmed, true);
                    }
                }
            } else {

                // Temporary photos are saved first so that getPhotoNames returns the names written
                // with the movement.
                capture.saveTempPhotos();

                // A copied record reaches here with id 0 and an empty code, both set in
                // updateView.
                database.writeMovement((int) id, account, category, sValue, sign, detail, date, sTime,
                        capture.getPhotoNames(), code, isConfirmed, isTransfer);
            }

            functions.toast(R.string.message_toast_01);

            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
        }
    }

    /**
     * Lists the accounts for the current one; picking a row sets the account text and icon and
     * clears the category, since the category list is looked up by account.
     */
    private void showDialogAccounts() {

        final List<ModelAccounts> listRow = database.getListRowAccounts(account);
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        boolean isTablet = functions.isTablet();

        AdapterAccountsSelection adapter = new AdapterAccountsSelection(this, isTablet, listRow);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, i, l) -> {

            ModelAccounts row = listRow.get(i);
            account = row.getAccount();

            spinnerAccount.setText(account);
            imageAccount.setImageResource(row.getResource());

            resetSpinnerCategory();

            dialog.dismiss();
        });
    }

    /**
     * Opens the calculator with the current amount text; an empty result leaves the amount as it
     * was.
     */
    private void showDialogCalculator() {

        String amount = editAmount.getText().toString();

        DialogCalculator.newInstance(this, amount, (value) -> {
            if (!value.isEmpty())
                editAmount.setText(value);

        }).show(getSupportFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
    }

    /**
     * Opens the calendar on the stored date; a non-empty choice replaces date and shows its
     * display form.
     */
    private void showDialogCalendar() {

        DialogCalendar.newInstance(this, date, (dateSelected) -> {

            if (!dateSelected.isEmpty()) {

                date = dateSelected;
                textDate.setText(functions.getDateToDisplay(dateSelected));
            }

        }).show(getSupportFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");

    }

    /**
     * Lists categories for the current text, sign and account with onlySigned false. A chosen row
     * sets the text, icon and edit-text colour, which is how the prompt check in saveMovement is
     * passed. With no rows it offers to create categories for the account instead.
     */
    private void showDialogCategories() {

        String category = spinnerCategory.getText().toString();
        boolean onlySigned = false;

        final List<ModelCategories> listRow = database.getListRowCategories(category, sign, account, onlySigned);

        if (!listRow.isEmpty()) {

            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            boolean isTablet = functions.isTablet();

            AdapterCategoriesSelection adapter = new AdapterCategoriesSelection(this, isTablet, listRow);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, i, l) -> {

                ModelCategories row = listRow.get(i);

                spinnerCategory.setText(row.getCategory());
                spinnerCategory.setTextColor(theme.getEditTextColor());
                imageCategory.setImageResource(row.getResource());

                dialog.dismiss();
            });

        } else
            customDialog.showDialogCreateCategories(account);
    }

    /**
     * Shown when the id is missing or has no row; closing it also finishes the activity, and the
     * second line shows the id that was looked up.
     */
    @SuppressLint("SetTextI18n")
    private void showDialogError() {

        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, true);

        TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);

        textLine1.setText(R.string.message_error_try_again);
        textLine2.setText("id = " + id);

        Button buttonClose = customDialog.setButtonDialog(R.id.buttonOk);
        buttonClose.setText(R.string.button_close);
        buttonClose.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
    }

    /**
     * Tapping the locked account, category or date of a transfer opens this notice instead of a
     * picker.
     */
    private void showDialogMessage() {

        String message = getString(R.string.message_transfer_02);
        customDialog.createDialog(R.string.message_transfer_01, message, R.layout.dialog_attention);
    }

    /**
     * Reads hour, minute and am/pm from fixed positions of the stored time; for "08:30 pm" that
     * gives hour 8, minute 30 and amPm 1. The chosen time is stored with functions.getTime and
     * shown in display form.
     */
    private void showDialogTime() {

        int hour = functions.strToInt(time.substring(0, 2));
        int minute = functions.strToInt(time.substring(3, 5));
        int amPm = time.substring(6, 8).equals("am") ? 0 : 1;

        TimePickerDialog.newInstance((view, hourOfDay, minute1, second) -> {

            time = functions.getTime(hourOfDay, minute1, functions.getAmPm(hourOfDay));
            textTime.setText(functions.getTimeToDisplay(time));

        }, hour, minute, functions.is24HoursMode(), amPm)

                .show(getFragmentManager(), "dialog_fragment_time");
    }

    /**
     * Loads the record named by the "id" extra, defaulting to 0, which matches no row and leads to
     * the error dialog. With "copy_record" set, the values are loaded the same way but id becomes
     * 0, the code is emptied and the title reads as a copy.
     */
    private void updateView() {

        Intent intent = getIntent();
        boolean copy = intent.getBooleanExtra("copy_record", false);

        id = intent.getLongExtra("id", 0);

        String sql = "SELECT * FROM table_movements WHERE _id = '" + id + "'";
        Cursor cursor = database.getCursor(sql);

        Log.i(TAG, "id: " + id);

        if (id > 0 && cursor.moveToFirst()) {

            Currency currency = new Currency(this);

            sql = "SELECT * FROM table_movements WHERE _id = '" + id + "'";
            Log.i(TAG, "sql: " + sql);

            category = database.getString(cursor, "category");
            account = database.getString(cursor, "account");
            double amount = database.getDouble(cursor, "amount");
            sign = database.getString(cursor, "sign");
            detail = database.getString(cursor, "detail");
            date = database.getString(cursor, "date");
            time = database.getString(cursor, "time");
            isoCode = database.getString(cursor, "iso_code");
            dateIdx = database.getString(cursor, "date_idx");

            isTransfer = database.getBoolean(cursor, "transfer");
            isConfirmed = database.getBoolean(cursor, "confirmed");
            // A generated record keeps its operation code; a copy is a manual record.
            code = copy ? "" : database.getString(cursor, "code");

            List<ModelPhoto> photos = getPhotos(cursor);
            capture.setPhotos(photos);
            capture.loadPhotos();

            if (copy) {
                id = 0;
                TextView textTitle = findViewById(R.id.textTitle);
                textTitle.setText(R.string.copy);
            }

            // These listeners replace the picker listeners set in onCreate, which is why
            // updateView has to run after them.
            if (isTransfer) {
                cardViewPhotos.setVisibility(View.GONE);
                spinnerCategory.setOnClickListener(v -> showDialogMessage());
                spinnerAccount.setOnClickListener(v -> showDialogMessage());
                textDate.setOnClickListener(v -> showDialogMessage());
            }

            int imageCatResource = database.getCategoryIcon(category, sign, account, isTransfer);
            int imageAccResource = database.getAccountIcon(account);

            imageAccount.setImageResource(imageAccResource);
            imageCategory.setImageResource(imageCatResource);

            // The amount is shown rounded by Currency; sign "+" switches the amount icon from the
            // expense image set in onCreate to the income one.
            editAmount.setText(currency.roundDouble(amount));
            spinnerAccount.setText(account);
            spinnerCategory.setText(category);
            editDetail.setText(detail);

            textDate.setText(functions.getDateToDisplay(date));
            textTime.setText(functions.getTimeToDisplay(time));

            if (sign.equals("+")) {
                ImageView imageView = findViewById(R.id.imageAmount);
                imageView.setImageResource(R.drawable.cristal_add_income);
            }

        } else
            showDialogError();

        // The cursor is closed on both paths, after the photos and fields have been read from it.
        cursor.close();
    }

    /**
     * Only RESULT_OK results reach CapturePhotos; a cancelled camera or gallery request changes
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "onActivityResult()");

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // gallery request
                case CapturePhotos.REQUEST_GALLERY:
                    capture.attendImageFromGallery(data);
                    break;
                // camera request
                case CapturePhotos.REQUEST_CAMERA:
                    capture.attendImageFromCamera();
                    break;
            }
        }
    }

    /**
     * Closes with the fade and bottom-out animation, the same pair used after a save.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    /**
     * Order matters: helpers are built before the views, the photo views are handed to capture
     * before any photos load, and updateView runs last so its transfer listeners override the
     * defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_records);

        capture = new CapturePhotos(this);
        database = new Database(this);
        customDialog = new CustomDialog(this);
        functions = new Functions(this);

        // Sets a starting account before updateView replaces it with the record's account.
        account = getSelectedAccount();

        bannerManager = new BannerManager(this);
        bannerManager.setBanner(R.string.id_banner_edit_records);

        theme = new Theme(this, findViewById(android.R.id.content));
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        theme.setLayoutMain(R.id.layoutActivityMain);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setCardView(R.id.cardView1);
        cardViewPhotos = theme.setCardView(R.id.cardView2);

        ImageView imageCalculator = theme.setImageView(R.id.imageCalculator);
        ImageView imageAmount = findViewById(R.id.imageAmount);

        imageAmount.setImageResource(R.drawable.cristal_add_expense);
        imageCategory = findViewById(R.id.imageCategory);
        imageAccount = findViewById(R.id.imageAccount);

        editAmount = theme.setEditText(R.id.editAmount);
        editDetail = theme.setEditText(R.id.editDetail);
        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
        spinnerCategory = theme.setSpinner(R.id.spinnerCategory);
        textDate = theme.setSpinner(R.id.textDate);
        textTime = theme.setSpinner(R.id.textTime);

        ImageView imageView01 = findViewById(R.id.imagePhoto01);
        ImageView imageView02 = findViewById(R.id.imagePhoto02);
        ImageView imageView03 = findViewById(R.id.imagePhoto03);
        LinearLayout layoutPhotos = findViewById(R.id.layoutPhotos);

        capture.setImageViews(imageView01, imageView02, imageView03);
        capture.setLayoutPhotos(layoutPhotos);

        theme.setLayoutLine(R.id.layoutLine1);
        theme.setLayoutLine(R.id.layoutLine2);

        ImageView imageIncomeCategory = theme.setImageView(R.id.imageIncomeCategory);
        ImageView imageExpenseCategory = theme.setImageView(R.id.imageExpenseCategory);

        // Income and expense category icons and the second line are hidden, as the sign here comes
        // from the record.
        imageIncomeCategory.setVisibility(View.GONE);
        imageExpenseCategory.setVisibility(View.GONE);

        View layoutLine2 = findViewById(R.id.layoutLine2);
        layoutLine2.setVisibility(View.GONE);

        ImageView imageCamera = theme.setImageView(R.id.imageCamera);
        imageCamera.setOnClickListener(v -> capture.takePhotoFromCamera());

        ImageView imageGallery = theme.setImageView(R.id.imageGallery);
        imageGallery.setOnClickListener(v -> capture.takePhotoFromGallery());

        imageView01.setOnClickListener(v -> capture.showDialogPhoto(0));
        imageView02.setOnClickListener(v -> capture.showDialogPhoto(1));
        imageView03.setOnClickListener(v -> capture.showDialogPhoto(2));

        ImageButton buttonClose = theme.setActionButton(R.id.actionButtonClose);
        buttonClose.setOnClickListener(v -> onBackPressed());

        ImageButton actionButtonSave = theme.setActionButton(R.id.actionButtonSave);
        actionButtonSave.setOnClickListener(v -> saveMovement());
        imageCalculator.setOnClickListener(v -> showDialogCalculator());
        spinnerCategory.setOnClickListener(v -> showDialogCategories());
        spinnerAccount.setOnClickListener(v -> showDialogAccounts());
        textDate.setOnClickListener(v -> showDialogCalendar());
        textTime.setOnClickListener(v -> showDialogTime());

        Button buttonSave = theme.setButtonSave(R.id.buttonSave);
        buttonSave.setOnClickListener(v -> saveMovement());

        // the preference decides which of the two save buttons stays visible
        SharedPreferences sharedPreferences = functions.getSharedPreferences();
        // A preference of 0 hides the bottom save button, 1 (the default) hides the toolbar save
        // button, and any other value keeps both visible.
        int buttonPref = sharedPreferences.getInt("button_save", 1);

        if (buttonPref == 0)
            buttonSave.setVisibility(View.INVISIBLE);

        if (buttonPref == 1)
            actionButtonSave.setVisibility(View.INVISIBLE);

        updateView();
    }

    /**
     * The banner is released before the activity is torn down; onPause and onResume forward the
     * same way.
     */
    @Override
    public void onDestroy() {
        bannerManager.setDestroy();
        super.onDestroy();
    }

    /**
     * Routes the back key through onBackPressed so the exit animation is applied.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK)
            this.onBackPressed();

        return false;
    }

    @Override
    public void onPause() {
        bannerManager.setPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        Log.i(TAG, "requestCode: " + requestCode);

        switch (requestCode) {

            // camera permission
            case CapturePhotos.REQUEST_PERMISSION_CAMERA:
                // Only an explicit denial shows the permission dialog; a grant, or an empty result
                // array, goes on to open the camera.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                    customDialog.showDialogPermission(CustomDialog.PERMISSION_CAMERA);

                else
                    capture.dispatchIntentCamera();
                break;

            // gallery permission
            case CapturePhotos.REQUEST_PERMISSION_GALLERY:
                // The gallery follows the same rule.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                    customDialog.showDialogPermission(CustomDialog.PERMISSION_GALLERY);

                else
                    capture.dispatchIntentGallery();
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerManager.setResume();
        // A new SetAnalytics is created on each resume.
        new SetAnalytics(this);
    }
}

/*
 * Shows a screen for choosing how money amounts are displayed and for managing the stored currency
 * list. The number style, symbol and ISO code switches, the side the currency sits on, and the
 * decimal count are read from SharedPreferences into fields. Each change redraws a sample amount
 * and writes those fields back. The currency list comes from a database cursor held in a field.
 * Tapping a row positions that cursor and records its id, so the edit, delete and apply actions
 * that follow read the tapped row. After any write, the list is refreshed by swapping in a new
 * cursor.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityCurrencyFormat;
import mic.app.gastosdiarios.adapters.AdapterCurrenciesCursor;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterSimpleText;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.models.ModelSimpleText;
import mic.app.gastosdiarios.utils.AddNewCurrencies;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * A fragment that must be hosted by ActivityCurrencyFormat, because onCreateView casts its
 * activity to that type to register the add-currency action.
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
public class FragmentCurrencyFormat extends Fragment {

    private static final int GRAVITY_LEFT = 0;
    private static final int GRAVITY_RIGHT = 1;
    /**
     * The three action codes match the item positions in the popup built by showListActions, so
     * their order there must stay the same.
     */
    private static final int CURRENCY_EDIT = 0;
    private static final int CURRENCY_DELETE = 1;
    private static final int CURRENCY_APPLY = 2;

    private SharedPreferences preferences;
    private Database database;
    /**
     * The cursor is shared by the list adapter and the row actions, and updateAdapter replaces it
     * after every write; onDestroy closes the last one.
     */
    private Cursor cursor;
    private AdapterCurrenciesCursor adapter;
    private Functions functions;
    private CustomDialog customDialog;
    private Context context;
    private Activity activity;
    private Theme theme;
    private String isoCode;
    private String symbol;
    private TextView textFormat1;
    private TextView textFormat2;
    private TextView textLeft;
    private TextView textRight;
    private TextView textSample;
    private TextView spinnerDecimals;
    private int decimals;
    private int gravity;
    /**
     * Format 0 uses ',' for grouping and '.' for decimals; any other value swaps them.
     */
    private int format;
    /**
     * Holds the list row id of the last tapped currency, not its position; it becomes the _id for
     * delete and edit.
     */
    private int pointer;
    private boolean isVisibleSymbol;
    private boolean isVisibleIsoCode;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_currency_format, container, false);

        // context is already set here because onAttach runs before onCreateView in the fragment
        // lifecycle.
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        preferences = functions.getSharedPreferences();
        database = new Database(context);

        theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);

        isVisibleSymbol = preferences.getBoolean("symbol_visible", false);
        isVisibleIsoCode = preferences.getBoolean("iso_code_visible", false);
        gravity = preferences.getInt("currency_gravity", GRAVITY_LEFT);
        format = preferences.getInt("currency_format", 0);
        decimals = preferences.getInt("decimals_number", 2);

        // The stored currency is read right after this object is constructed.
        new AddNewCurrencies(context);
        isoCode = database.getISOCode();
        symbol = database.getSymbol();
        // When no ISO code is stored, USD with "$" is used, and all rows are deselected before the
        // code is saved, so the stored selection matches what is shown.
        if (isoCode.isEmpty()) {
            isoCode = "USD";
            symbol = "$";
            database.unSelectAllCurrencies();
            database.setISOCode(isoCode);
        }

        textSample = theme.setTextView(R.id.textSample);
        textSample.setTextColor(theme.getAccentColor());
        // Besides drawing the sample, this also saves the preferences just read, so they are
        // written back once on every open.
        updateSample();
        LinearLayout layoutFormat = view.findViewById(R.id.layoutFormat);
        layoutFormat.setBackgroundResource(theme.getButtonBorderResource());
        textFormat1 = theme.setSelector(view, R.id.textFormat1);
        textFormat2 = theme.setSelector(view, R.id.textFormat2);
        LinearLayout layoutDirection = view.findViewById(R.id.layoutDirection);
        layoutDirection.setBackgroundResource(theme.getButtonBorderResource());
        textLeft = theme.setSelector(view, R.id.textLeft);
        textRight = theme.setSelector(view, R.id.textRight);
        List<String> gravities = functions.getListFromResource(R.array.gravities);
        textLeft.setText(gravities.get(0));
        // Only the first two entries of the gravities array are used, in the order left and then
        // right.
        textRight.setText(gravities.get(1));
        updateSelectors();

        theme.setTextView(R.id.textDecimals);
        spinnerDecimals = theme.setSpinner(R.id.spinnerDecimals);
        spinnerDecimals.setText(String.valueOf(decimals));
        Switch switchSymbol = theme.setSwitch(R.id.switchSymbol);
        Switch switchIsoCode = theme.setSwitch(R.id.switchIsoCode);
        switchSymbol.setChecked(isVisibleSymbol);
        switchIsoCode.setChecked(isVisibleIsoCode);

        textFormat1.setOnClickListener(v -> {
            format = 0;
            updateSelectors();
            updateSample();
        });
        textFormat2.setOnClickListener(v -> {
            format = 1;
            updateSelectors();
            updateSample();
        });
        textLeft.setOnClickListener(v -> {
            gravity = GRAVITY_LEFT;
            updateSelectors();
            updateSample();
        });
        textRight.setOnClickListener(v -> {
            gravity = GRAVITY_RIGHT;
            updateSelectors();
            updateSample();
        });
        // Opens a popup of decimal counts placed next to the spinner view.
        spinnerDecimals.setOnClickListener(this::showListDecimals);
        switchSymbol.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isVisibleSymbol = isChecked;
            updateSample();
        });
        switchIsoCode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isVisibleIsoCode = isChecked;
            updateSample();
        });

        ListView listView = theme.setListView(R.id.listCurrencies);
        cursor = getCursor();
        adapter = new AdapterCurrenciesCursor(context, cursor, database);
        listView.setAdapter(adapter);
        // The scroll is delayed, presumably so the list has rows laid out before it scrolls.
        scrollListCurrencies(listView);

        listView.setOnItemClickListener((adapterView, itemView, position, id) -> {
            // The row id is used as _id by delete and as the excluded row in the duplicate check
            // when editing. The cursor is moved to the tapped row, which edit, delete and apply read.
            pointer = (int) id;
            cursor.moveToPosition(position);
            showListActions(itemView);
        });
        ((ActivityCurrencyFormat) requireActivity()).setAddListener(() -> showDialogEdit(true));

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity; showListActions passes this
        // activity to its adapter.
        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new SetAnalytics is constructed on every resume, not just on the first display.
        new SetAnalytics(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Reads the code and symbol from the row the cursor was moved to on tap. It makes that code
     * the only selected one, offers to convert the accounts, and then refreshes the list and the
     * sample. The selection stays changed even if the offer is cancelled.
     */
    private void applyCurrency() {
        isoCode = database.getString(cursor, "iso_code");
        symbol = database.getString(cursor, "symbol");
        database.unSelectAllCurrencies();
        database.setISOCode(isoCode);
        showDialogUpdateAccounts(isoCode);
        updateAdapter();
        updateSample();
    }

    private void delete(View view) {
        // The row id from the tap is matched as a quoted _id value.
        database.delete("table_currencies", "_id="+"'"+pointer+"'");
        functions.toast(R.string.message_toast_02);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.delete);
        view.startAnimation(animation);
        // The list is reloaded only after the animation delay, so the removed row can finish
        // animating before the adapter drops it.
        new Handler(Looper.getMainLooper()).postDelayed(this::updateAdapter, functions.getAnimationDelay());
    }

    /**
     * All columns, ordered by iso_code; each refresh re-runs this query.
     */
    private Cursor getCursor() {
        return database.getCursorOrder("table_currencies", "*", "iso_code");
    }

    /**
     * Builds number + 1 zeros, or "00" when number is 0; for 2 it returns "000". updateSample then
     * caps the fraction digits at decimals, so the extra zero is not printed.
     */
    private String getDecimals(int number) {
        StringBuilder decimals = new StringBuilder();
        for (int i=0; i<=number; i++) {
            decimals.append("0");
        }
        if (number == 0) {
            decimals = new StringBuilder("00");
        }
        return decimals.toString();
    }

    private void saveCurrency(boolean createNew, EditText editISOCode, EditText editSymbol, Dialog dialog) {
        String newISOCode = editISOCode.getText().toString().trim();
        String newSymbol = editSymbol.getText().toString().trim();
        // A new code must not exist at all. When editing, the check excludes the row being edited,
        // so a currency can be saved under its own code.
        if (createNew) {
            if (database.existISOCode(newISOCode)) {
                customDialog.createDialog(R.string.message_exist_iso_code, "", R.layout.dialog_attention);
                return;
            }
        } else {
            if (database.existISOCode(newISOCode, pointer)) {
                customDialog.createDialog(R.string.message_exist_iso_code, "", R.layout.dialog_attention);
                return;
            }
        }

        // The empty checks run after the duplicate check, so a blank code is first tested against
        // stored codes. Any failed check leaves the dialog open.
        if (newISOCode.isEmpty()) {
            customDialog.createDialog(R.string.message_attention_43, "", R.layout.dialog_attention);
            return;
        } else if (newSymbol.isEmpty()) {
            customDialog.createDialog(R.string.message_attention_44, "", R.layout.dialog_attention);
            return;
        }

        // An id of 0 asks writeCurrency for a new row; when editing, the tapped row id is passed
        // so that row is overwritten.
        int id = 0;
        if (!createNew) {
            id = pointer;
        }
        database.writeCurrency(id, newISOCode, newSymbol, "");
        updateAdapter();
        dialog.dismiss();
    }

    private void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("decimals_number", decimals);
        editor.putBoolean("symbol_visible", isVisibleSymbol);
        editor.putBoolean("iso_code_visible", isVisibleIsoCode);
        editor.putInt("currency_gravity", gravity);
        editor.putInt("currency_format", format);
        // apply() writes in the background, so a read right after may not yet see these values on
        // disk; the in-memory preferences already hold them.
        editor.apply();
    }

    private void scrollListCurrencies(ListView listView) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            // Walks every row and scrolls to each selected one, so with several selected rows the
            // last one wins. The cursor ends past the last row, which is harmless because a tap
            // moves it again before any action reads it.
            if (cursor.moveToFirst()) {
                do {
                    if (database.getBoolean(cursor, "selected")) {
                        listView.smoothScrollToPosition(cursor.getPosition());
                    }
                } while (cursor.moveToNext());
            }
        }, 200);
    }

    private void showDialogDelete(View view) {
        // The currently selected currency cannot be deleted; only an attention message is shown
        // and nothing is removed.
        if (database.getBoolean(cursor, "selected")) {
            customDialog.createDialog(R.string.message_attention_45, "", R.layout.dialog_attention);
        } else {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
            TextView textBody = customDialog.setTextDialog(R.id.textBody);
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

            textBody.setText(R.string.message_question_01);
            // The dialog is dismissed before delete starts, so the row animation plays with the
            // confirm box closed.
            buttonOk.setOnClickListener(v -> {
                dialog.dismiss();
                delete(view);
            });
            buttonCancel.setOnClickListener(v -> dialog.dismiss());
        }
    }

    private void showDialogEdit(boolean createNew) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_currency, true);

        TextView textTitle = customDialog.setTitleDialog(R.id.titleDialog);
        textTitle.setText(createNew ? R.string.currency_new : R.string.currency_edit);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        EditText editISOCode = customDialog.setEditDialog(R.id.editISOCode);
        // AllCaps turns typed letters into upper case, so stored ISO codes entered here are upper
        // case.
        editISOCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        EditText editSymbol = customDialog.setEditDialog(R.id.editSymbol);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        if (createNew) {
            editISOCode.setText("");
            editSymbol.setText("");

        } else {
            // Edit mode fills the fields from the row the cursor was moved to when the row was
            // tapped.
            editISOCode.setText(database.getString(cursor, "iso_code"));
            editSymbol.setText(database.getString(cursor, "symbol"));
        }

        // The dialog is passed along so saveCurrency can close it, and it does so only after a
        // successful write.
        buttonSave.setOnClickListener(v1 -> saveCurrency(createNew, editISOCode, editSymbol, dialog));
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void showDialogUpdateAccounts(String newISOCode) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_17);
        // Confirming rewrites the accounts to the new code; cancelling only closes the box and
        // leaves the accounts unchanged.
        buttonOk.setOnClickListener(v -> updateCurrencyAccounts(newISOCode, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void showListActions(View view) {
        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);
        List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText(R.drawable.option_edit, R.string.edit));
        list.add(new ModelImageText(R.drawable.option_delete, R.string.delete));
        list.add(new ModelImageText(R.drawable.option_change_icon, R.string.select_currency));
        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterImageText(activity, functions.isTablet(), list, true));
        // The dialog is dismissed after any choice, including positions that match no case.
        listView.setOnItemClickListener((parent, v, position, id) -> {
            switch (position) {
                case CURRENCY_EDIT:
                    showDialogEdit(false);
                    break;
                case CURRENCY_DELETE:
                    showDialogDelete(view);
                    break;
                case CURRENCY_APPLY:
                    applyCurrency();
                    break;
            }
            dialog.dismiss();
        });
        // Positions the popup relative to the tapped row view; that same view is later animated on
        // delete.
        customDialog.setPositionChange(dialog, view);
    }

    private void showListDecimals(View view) {
        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);
        List<ModelSimpleText> list = new ArrayList<>();
        // The choices are 0 and 2 to 6; 1 is not offered, so position 0 maps to 0 and each later
        // position p maps to p + 1. For example, position 3 gives 4.
        list.add(new ModelSimpleText("0", decimals == 0));
        list.add(new ModelSimpleText("2", decimals == 2));
        list.add(new ModelSimpleText("3", decimals == 3));
        list.add(new ModelSimpleText("4", decimals == 4));
        list.add(new ModelSimpleText("5", decimals == 5));
        list.add(new ModelSimpleText("6", decimals == 6));
        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterSimpleText(context, list));
        listView.setOnItemClickListener((parent, v, position, id) -> {
            switch (position) {
                case 0:
                    decimals = 0;
                    break;
                case 1:
                    decimals = 2;
                    break;
                case 2:
                    decimals = 3;
                    break;
                case 3:
                    decimals = 4;
                    break;
                case 4:
                    decimals = 5;
                    break;
                case 5:
                    decimals = 6;
                    break;
            }
            spinnerDecimals.setText(String.valueOf(decimals));
            updateSample();
            dialog.dismiss();
        });
        customDialog.setPositionChange(dialog, view);
    }

    private void updateAdapter() {
        // Re-runs the query and hands the new cursor to the adapter, so later row actions read the
        // fresh result set.
        cursor = getCursor();
        adapter.changeCursor(cursor);
    }

    private void updateCurrencyAccounts(String newISOCode, Dialog dialog) {
        // The toast is shown without checking the outcome of updateCurrencyAccounts.
        database.updateCurrencyAccounts(newISOCode);
        Toast.makeText(context, R.string.message_toast_01, Toast.LENGTH_LONG).show();
        dialog.dismiss();
    }

    private void updateSample() {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        char groupingSeparator = ',';
        char decimalSeparator = '.';
        // With format 1, the chars are swapped to '.' for grouping and ',' for decimals; they are
        // handed to Currency.setSeparators with dfs.
        if (format == 1) {
            groupingSeparator = '.';
            decimalSeparator = ',';
        }
        // For decimals 2, the base pattern is "#,##0.000". The symbol branch puts the currency
        // sign placeholder before the number with a space, or after it when the gravity is right.
        String pattern = "#,##0." + getDecimals(decimals);
        if (isVisibleSymbol) {
            // The symbol is set on dfs only when it is shown, because the pattern contains the
            // currency sign only in that branch.
            dfs.setCurrencySymbol(symbol);
            pattern = "\u00a4 #,##0." + getDecimals(decimals);
            if (gravity == GRAVITY_RIGHT) {
                pattern = "#,##0." + getDecimals(decimals) + " \u00a4";
            }
        }
        Currency.setSeparators(dfs, groupingSeparator, decimalSeparator);

        DecimalFormat decimalFormat = new DecimalFormat(pattern, dfs);
        // Lowering the maximum below the pattern's minimum also lowers the minimum. With decimals
        // 2, 6785.0 prints two fraction digits; with decimals 0, it prints none and no decimal
        // separator.
        decimalFormat.setMaximumFractionDigits(Math.max(decimals, 0));
        String text = decimalFormat.format(6785.0);

        // The ISO code is added to the already formatted amount, so with both switches on, the
        // text shows the code and the symbol, for example code, space, then symbol and amount for
        // left gravity.
        if (isVisibleIsoCode) {
            String amount = decimalFormat.format(6785.0);
            text = isoCode + " " + amount;
            if (gravity == GRAVITY_RIGHT) {
                text = amount + " " + isoCode;
            }
        }
        textSample.setText(text);
        // Saving here means every control that changes the sample also persists its setting, with
        // no separate save step.
        savePreferences();
    }

    private void updateSelectors() {
        int selector = theme.getButtonFilledResource();
        int selectedColor = context.getResources().getColor(R.color.white);
        int textColor = theme.getTextColor();

        // Exactly one button of each pair gets the filled background and white text; any format
        // other than 0 and any gravity other than left highlight the second button.
        if (format == 0) {
            textFormat1.setBackgroundResource(selector);
            textFormat1.setTextColor(selectedColor);
            textFormat2.setBackgroundResource(0);
            textFormat2.setTextColor(textColor);
        } else {
            textFormat1.setBackgroundResource(0);
            textFormat1.setTextColor(textColor);
            textFormat2.setBackgroundResource(selector);
            textFormat2.setTextColor(selectedColor);
        }
        if (gravity == GRAVITY_LEFT) {
            textLeft.setBackgroundResource(selector);
            textLeft.setTextColor(selectedColor);
            textRight.setBackgroundResource(0);
            textRight.setTextColor(textColor);
        } else {
            textLeft.setBackgroundResource(0);
            textLeft.setTextColor(textColor);
            textRight.setBackgroundResource(selector);
            textRight.setTextColor(selectedColor);
        }
    }

}

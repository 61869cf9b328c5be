package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.dialogs.DialogCalculator;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.dialogs.datetime.time.TimePickerDialog;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.NetworkState;
import mic.app.gastosdiarios.utils.RequestExchangeRate;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentTransfer extends Fragment {

    private static final int SAVE_ANIMATION_DELAY = 180;
    private static final int SHAKE_ANIMATION_DELAY = 1500;

    private static final int SOURCE_ACCOUNT = 0;
    private static final int TARGET_ACCOUNT = 1;

    private SetAnalytics analytics;
    private Database database;
    private CustomDialog customDialog;
    private Functions functions;
    private SharedPreferences preferences;
    private Theme theme;

    private Activity activity;
    private Context context;

    private CardView cardView;
    private EditText editAmount;
    private EditText editDetail;
    private RelativeLayout layoutAmount;
    private RelativeLayout layoutSource;
    private RelativeLayout layoutTarget;
    private ImageView imageSource;
    private ImageView imageTarget;
    private TextView spinnerSource;
    private TextView spinnerTarget;
    private TextView textDate;
    private TextView textTime;

    private String sourceAccount;
    private String targetAccount;
    private String currentDate;

    private int sourceIcon;
    private int targetIcon;
    private int hour;
    private int minute;
    private int amPm;

    /**
     * Blocks a second save between save() and the form reset after the save animation. Both the
     * button and the host activity call saveTransfer, so taps on either can arrive in that window.
     */
    private boolean isSaving = false;
    /**
     * These fields outlive the view. When the view is rebuilt, the chosen date, time and accounts
     * are kept (the accounts until a save resets the form), and only the first build loads the
     * current date and time.
     */
    private boolean isFirstOpen = true;

    /**
     * Método onCreateView.
     *
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Obtener la vista del layout
        View view = inflater.inflate(R.layout.fragment_transfer, container, false);

        // Clase para trabajar con la base de datos
        database = new Database(context);
        // Clase para mostrar el dialog
        customDialog = new CustomDialog(context);
        // Clase con las funciones
        functions = new Functions(context);
        // Clase para establecer el tema
        theme = new Theme(context, view);
        // Instanciar el objeto para obtener los datos de preferencias
        preferences = functions.getSharedPreferences();

        theme.setLayoutMain(R.id.layoutMain);
        cardView = theme.setCardView(R.id.cardView);
        layoutAmount = view.findViewById(R.id.layoutAmount);
        layoutSource  = view.findViewById(R.id.layoutSource);
        layoutTarget  = view.findViewById(R.id.layoutTarget);
        ImageView imageCalculator = theme.setImageView(R.id.imageCalculator);
        imageSource = view.findViewById(R.id.imageSource);
        imageTarget = view.findViewById(R.id.imageTarget);
        editAmount = theme.setEditText(R.id.editAmount);
        editDetail = theme.setEditText(R.id.editDetail);
        spinnerSource = theme.setSpinner(R.id.spinnerSource);
        spinnerTarget = theme.setSpinner(R.id.spinnerTarget);
        textDate = theme.setSpinner(R.id.textDate);
        textTime = theme.setSpinner(R.id.textTime);

        // Establecer los valores por defecto al iniciar
        if (isFirstOpen) {
            isFirstOpen = false;
            // Fecha
            currentDate = functions.getDate();
            // Tiempo
            hour = functions.getHour();
            minute = functions.getMinute();
            amPm = functions.getAmPm();
        }

        // Cuenta origen
        if (sourceAccount != null) {
            // A chosen account held in the fields is shown again after the view is rebuilt.
            // Otherwise the placeholder is shown.
            setSourceAccount(sourceAccount, sourceIcon);
        } else {
            resetSourceAccount();
        }

        // Cuenta destino
        if (targetAccount != null) {
            setTargetAccount(targetAccount, targetIcon);
        } else {
            resetTargetAccount();
        }

        // Establecer la fecha y la hora
        textDate.setText(functions.getDateToDisplay(currentDate));
        textTime.setText(functions.getTimeToDisplay(functions.getTime(hour, minute, amPm)));

        // Mostrar la calculadora
        imageCalculator.setOnClickListener((View v) -> showDialogCalculator());
        // Mostrar el dialogo con las cuentas origen
        spinnerSource.setOnClickListener((View v) -> showDialogAccounts(SOURCE_ACCOUNT));
        // Mostrar el dialogo con las cuentas destino
        spinnerTarget.setOnClickListener((View v) -> showDialogAccounts(TARGET_ACCOUNT));
        // Mostrar el dialogo con el calendario
        textDate.setOnClickListener((View v) -> showDialogCalendar());
        // Mostrar el TimePickerDialog con el reloj
        textTime.setOnClickListener((View v) -> showDialogTime());

        // Botón guardar
        Button buttonSave = theme.setButtonSave(R.id.buttonSave);
        // When the "button_save" preference is 0, the button is hidden with INVISIBLE, which keeps
        // its space in the layout. The cast that follows requires the host to be
        // ActivityAddRecords and lets the activity trigger the same save as this button.
        buttonSave.setOnClickListener((View v) -> saveTransfer());
        // Escuchar clic desde la Actividad contenedora
        ((ActivityAddRecords) activity).setSaveTransfer(this::saveTransfer);

        // Ajustes de botones
        if (preferences.getInt("button_save", 1) == 0) buttonSave.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * Método resetSourceAccount.
     */
    private void resetSourceAccount() {
        sourceAccount = null;
        imageSource.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageSource, theme.getTextColor());
        spinnerSource.setText(R.string.spinner_source);
        spinnerSource.setTextColor(theme.getTextColor());
    }

    /**
     * Método resetTargetAccount.
     */
    private void resetTargetAccount() {
        targetAccount = null;
        imageTarget.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageTarget, theme.getTextColor());
        spinnerTarget.setText(R.string.spinner_target);
        spinnerTarget.setTextColor(theme.getTextColor());
    }

    /**
     * Método resetViews.
     */
    private void resetViews() {
        // Cuentas
        resetSourceAccount();
        resetTargetAccount();
        // Importe y detalle
        editAmount.setText("");
        editDetail.setText("");
        // Evitar duplicados
        isSaving = false;
    }

    /**
     * Método save.
     *
     * @param sourceAccount cuenta origen
     * @param targetAccount cuenta destino
     * @param sourceAmount movimiento para cuenta origen
     * @param targetAmount movimiento para cuenta destino
     * @param detail concepto del movimiento
     */
    private void save(String sourceAccount, String targetAccount, String sourceAmount, String targetAmount, String detail) {
        // This is set first, so a repeated save during the animation is ignored until resetViews
        // clears it. analytics is created in onResume, so save must only run after the fragment
        // has resumed. The source row is written with "-" and the target row with "+". Both rows
        // use currentDate and the displayed time converted by getTimeApp.
        isSaving = true;
        // Análisis de Google Analytics
        analytics.setTracker("new_record", "transfer");
        // Cambiar el formato de AM/PM por 24 horas si fuese necesario
        String time = functions.getTimeApp(textTime.getText().toString());
        // Guardar con el movimiento de cuenta origen
        database.writeMovement(0, sourceAccount, context.getString(R.string.transfer), sourceAmount, "-", detail,
                currentDate, time, "","", true, true);
        // Guardar con el movimiento de cuenta destino
        database.writeMovement(0, targetAccount, context.getString(R.string.transfer), targetAmount, "+", detail,
                currentDate, time, "","", true, true);
        // Mostrar mensaje
        functions.toast(R.string.message_toast_01);
        // Iniciar animación para indicar guardado
        startAnimationSave();
    }

    /**
     * Método saveTransfer.
     */
    private void saveTransfer() {
        if (!isSaving) {
            // Validation is an else-if chain, so only the first failing check shakes its field and
            // shows its message.
            boolean isValidator = true;
            // Cuentas
            String accountSourceText = context.getString(R.string.spinner_source);
            String accountTargetText = context.getString(R.string.spinner_target);
            // When a spinner still shows its placeholder string, no account was chosen. An account
            // whose name equals that string is treated as unselected.
            String sourceAccount = spinnerSource.getText().toString();
            String targetAccount = spinnerTarget.getText().toString();
            // Both ISO codes are looked up before validation, even when a spinner still shows its
            // placeholder.
            String sourceCurrencyISO = database.getISOCodeFromAccount(sourceAccount);
            String targetCurrencyISO = database.getISOCodeFromAccount(targetAccount);
            // Cantidad
            String valueAmount = editAmount.getText().toString();
            // Detalle
            String valueDetail = editDetail.getText().toString();
            // The built detail is the user's text, then a space if that text is not empty, then a
            // parenthesised note naming both accounts. With an empty detail the result starts
            // directly at "(".
            String detail = (valueDetail + (valueDetail.isEmpty() ? "" : " ")) + "(" + context.getString(R.string.transfer) + " " +
                    context.getString(R.string.account_text_05) + " " + sourceAccount + " -> " +
                    context.getString(R.string.account_text_06) + " " + targetAccount + ")";
            // Comprobar los de campos obligatorios
            if (valueAmount.equals("") || valueAmount.equals("0") || valueAmount.contains("-")) {
                // Only empty text, the exact text "0", or text containing a minus sign is caught
                // here. A value such as "0.00" passes on to the later checks.
                isValidator = false;
                startAnimationAmount();
            }
            else if (sourceAccount.equals(accountSourceText)) {
                isValidator = false;
                startAnimationSource();
            }
            else if (targetAccount.equals(accountTargetText)) {
                isValidator = false;
                startAnimationTarget();
            }
            else if (sourceAccount.equals(targetAccount)) {
                isValidator = false;
                startAnimationSameAccount();
            }
            // Comprobar que el importe introducido es válido
            else if (functions.isNotValidDouble(valueAmount)) {
                isValidator = false;
                String message = context.getString(R.string.message_attention_46);
                customDialog.createDialog(R.string.message_attention_01, message, R.layout.dialog_attention);
            }
            // Convertir importe de la moneda origen a la moneda destino
            if (isValidator && !sourceAccount.equals(accountSourceText) && !targetAccount.equals(accountTargetText) &&
                    !sourceCurrencyISO.equals(targetCurrencyISO)) {
                // This check is separate from the else-if chain above. Whenever both accounts are
                // chosen and their currencies differ, the direct save below is skipped and the
                // converter dialog's OK button saves instead.
                isValidator = false;
                showDialogConverter(sourceAccount, targetAccount, valueAmount, detail);
            }
            // Guardar la transferencia
            if (isValidator) {
                // The currencies match, so the target amount equals the formatted source amount.
                String sourceAmount = functions.getFormattedValue(valueAmount);
                save(sourceAccount, targetAccount, sourceAmount, sourceAmount, detail);
            }
        }
    }

    /**
     * Método setSourceAccount.
     *
     * @param account nombre de la cuenta
     * @param resource icono de la cuenta
     */
    private void setSourceAccount(String account, int resource) {
        sourceAccount = account;
        sourceIcon = resource;
        imageSource.setImageResource(resource);
        spinnerSource.setText(sourceAccount);
        spinnerSource.setTextColor(theme.getEditTextColor());
    }

    /**
     * Método setTargetAccount.
     *
     * @param account nombre de la cuenta
     * @param resource icono de la cuenta
     */
    private void setTargetAccount(String account, int resource) {
        targetAccount = account;
        targetIcon = resource;
        imageTarget.setImageResource(resource);
        spinnerTarget.setText(targetAccount);
        spinnerTarget.setTextColor(theme.getEditTextColor());
    }

    /**
     * Método getAccount.
     *
     * @param type tipo de cuenta
     * @return String
     */
    private String getAccount(int type) {
        // Returns the shown text, which is the placeholder string when no account has been chosen.
        String account;
        if (type == SOURCE_ACCOUNT) {
            account = spinnerSource.getText().toString();
        } else {
            account = spinnerTarget.getText().toString();
        }
        return account;
    }

    /**
     * Método showDialogAccounts.
     *
     * @param type tipo de cuenta
     */
    private void showDialogAccounts(int type) {
        // Cargar la cuenta actual
        String account = getAccount(type);
        // The current spinner text, possibly the placeholder, is passed to the query. The click
        // handler indexes the same list the adapter shows, so positions match.
        final List<ModelAccounts> list = database.getListRowAccounts(account);
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterAccountsSelection(context, functions.isTablet(), list));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelAccounts modelAccounts = list.get(position);
            if (type == SOURCE_ACCOUNT) {
                setSourceAccount(modelAccounts.getAccount(), modelAccounts.getResource());
            } else {
                setTargetAccount(modelAccounts.getAccount(), modelAccounts.getResource());
            }
            dialog.dismiss();
        });
    }

    /**
     * Método showDialogCalculator.
     */
    private void showDialogCalculator() {
        String expression = editAmount.getText().toString();
        DialogCalculator.newInstance(context, expression,
                expressionResult -> {
                    // An empty result leaves the amount unchanged.
                    if (!expressionResult.isEmpty()) {
                        editAmount.setText(expressionResult);
                    }
                })
                .show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
    }

    /**
     * Método showDialogCalendar.
     */
    private void showDialogCalendar() {
        DialogCalendar.newInstance(context, currentDate,
                dateResult -> {
                    // An empty result keeps the previous date.
                    if (!dateResult.isEmpty()) {
                        currentDate = dateResult;
                        textDate.setText(functions.getDateToDisplay(currentDate));
                    }
                })
                .show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * Método showDialogConverter.
     *
     * Hacer los cálculos de conversión entre las monedas y guardar.
     *
     * @param sourceAccount nombre de la cuenta origen
     * @param targetAccount nombre de la cuenta destino
     * @param valueSourceAmount importe origen
     * @param valueDetail detalle del movimiento
     */
    private void showDialogConverter(String sourceAccount, String targetAccount,
                                     String valueSourceAmount, String valueDetail) {
        String sourceCurrencyISO = database.getISOCodeFromAccount(sourceAccount);
        String targetCurrencyISO = database.getISOCodeFromAccount(targetAccount);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_currency_converter, true);
        TextView textInfo = customDialog.setTextDialog(R.id.textInfo);
        TextView textSourceIsoCode = dialog.findViewById(R.id.textSourceIsoCode);
        TextView textTargetIsoCode = dialog.findViewById(R.id.textTargetIsoCode);
        ImageView imageLoading = dialog.findViewById(R.id.imageLoading);
        EditText editSourceAmount = customDialog.setEditDialog(R.id.editSourceAmount);
        EditText editTargetAmount = customDialog.setEditDialog(R.id.editTargetAmount);
        NetworkState networkState = new NetworkState(context);

        // Verificar la conexión a internet
        if (!networkState.isOnline()) {
            // Being offline only changes the info text. The dialog still opens and the rate step
            // still runs.
            textInfo.setText(R.string.message_attention_40);
        }

        // Códigos ISO monedas
        textSourceIsoCode.setText(sourceCurrencyISO);
        textTargetIsoCode.setText(targetCurrencyISO);
        // Importe monedas
        editSourceAmount.setText(valueSourceAmount);
        // Botones
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        // Validar el EditText
        if (editTargetAmount.getText().toString().isEmpty()) buttonOk.setEnabled(false);
        // OK starts disabled because the target field is empty when the dialog opens. The first
        // rate request is fired by the performClick at the end of this method.
        editTargetAmount.addTextChangedListener(functions.getWatcher(editTargetAmount, buttonOk));
        // Clic sobre el icono para refrescar el valor del cambio
        imageLoading.setOnClickListener(view -> onRateClick(imageLoading, sourceCurrencyISO, targetCurrencyISO, valueSourceAmount, editTargetAmount, view));
        // Clic sobre el botón ok
        buttonOk.setOnClickListener(view -> onConvertConfirm(dialog, editTargetAmount, sourceAccount, targetAccount, valueSourceAmount, valueDetail, view));
        // Clic sobre el botón cerrar
        buttonClose.setOnClickListener(view -> dialog.dismiss());
        // Obtener la tasa de cambio al abrir el dialog
        imageLoading.performClick();
    }

    /**
     * The converted amount is the source amount times the rate, rounded by roundDouble. For
     * example, 100 at a rate of 0.92 gives 92. The rotate animation runs until the callback clears
     * it.
     */
    private void onRateClick(ImageView view, String sourceCurrencyISO, String targetCurrencyISO, String valueSourceAmount, EditText editTargetAmount, View v) {
        // Solicitar el tipo de cambio y mostrar el importe convertido
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));
        new RequestExchangeRate(sourceCurrencyISO, targetCurrencyISO,
                (success, rateDisplay) -> {
                    view.clearAnimation();
                    // A failed request leaves the target amount for the user to enter.
                    if (!success) return;
                    double rate = functions.strToDouble(rateDisplay);
                    double sourceAmount = functions.strToDouble(valueSourceAmount);
                    double convertedAmount = sourceAmount * rate;
                    editTargetAmount.setText(functions.roundDouble(convertedAmount));
                });
    }

    /**
     * Saves the source amount as passed in and the target amount as it stands in the dialog, which
     * the user may have edited by hand.
     */
    private void onConvertConfirm(Dialog dialog, EditText editTargetAmount, String sourceAccount, String targetAccount, String valueSourceAmount, String valueDetail, View v) {
        // Cerrar el dialog
        dialog.dismiss();
        // Cantidad transferencia
        String valueTargetAmount = editTargetAmount.getText().toString();
        // Guardar los datos
        save(sourceAccount, targetAccount, valueSourceAmount, valueTargetAmount, valueDetail);
    }

    /**
     * Método showDialogTime.
     */
    private void showDialogTime() {
        // amPm is recomputed from the 24-hour value. This picker is shown through the activity's
        // framework fragment manager, not the parent fragment manager used by the other dialogs.
        TimePickerDialog.newInstance((view, hourOfDay, minute, second) -> {
            hour = hourOfDay;
            this.minute = minute;
            amPm = functions.getAmPm(hourOfDay);
            textTime.setText(functions.getTimeToDisplay(functions.getTime(hour, this.minute, amPm)));
        }, hour, minute, functions.is24HoursMode(), amPm)
                .show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    /**
     * Mostrar mensaje para que se introduzca una cantidad válida.
     */
    private void startAnimationAmount() {
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutAmount);
        functions.toast(R.string.message_attention_01);
    }

    /**
     * Mostrar mensaje para que se seleccione una cuenta distinta.
     */
    private void startAnimationSameAccount() {
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutSource);
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutTarget);
        functions.toast(R.string.message_attention_18);
    }

    /**
     * Mostrar mensaje para que se introduzca la cuenta origen.
     */
    private void startAnimationSource() {
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutSource);
        functions.toast(R.string.message_attention_16);
    }

    /**
     * Mostrar mensaje para que se introduzca la cuenta destino
     */
    private void startAnimationTarget() {
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutTarget);
        functions.toast(R.string.message_attention_17);
    }

    /**
     * Método para la animación al guardar.
     */
    private void startAnimationSave() {
        Techniques techniqueOut = Techniques.RollOut;
        Techniques techniqueIn = Techniques.RollIn;

        // API 19 and lower use zoom instead of roll for the save animation.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            techniqueOut = Techniques.ZoomOut;
            techniqueIn = Techniques.ZoomIn;
        }

        YoYo.with(techniqueOut)
                .duration(SAVE_ANIMATION_DELAY)
                .playOn(cardView);

        final Techniques finalTechniqueIn = techniqueIn;
        // The out animation and this delay both last SAVE_ANIMATION_DELAY (180 ms). The form is
        // therefore cleared and isSaving released while the card is out of view, just as it rolls
        // back in.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            YoYo.with(finalTechniqueIn)
                    .duration(SAVE_ANIMATION_DELAY)
                    .playOn(cardView);
            // Limpiar todos los datos del formulario
            resetViews();
        }, SAVE_ANIMATION_DELAY);
    }

    /**
     * Método onAttach.
     *
     * @param context context
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be an Activity. activity and context hold the same object.
        this.activity = (Activity) context;
        this.context = context;
    }

    /**
     * Método onResume.
     */
    @Override
    public void onResume() {
        // analytics is recreated on every resume and is needed by save. Focus moves to the amount
        // only when the stored pager index is 2.
        super.onResume();

        // Análisis de Google Analytics
        analytics = new SetAnalytics(context);

        // Si el índice guardado del pager es el de este Fragment
        if (preferences.getInt("pager_index", 0) == 2) {
            // Establecer el foco en el campo de la cantidad
            editAmount.requestFocus();
        }
    }

}

package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import mic.app.gastosdiarios.utils.CapturePhotos;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/*
    La clase FragmentAddIncome extiende Fragment para mostrar un formulario con campos para completar los datos
     correspondientes a un ingreso. Se muestra un DialogCalculator en un fragmento para que el usuario
     ingrese el monto de la transacción. Desde el formulario, está presente el acceso para tomar fotografias,
     una opción para seleccionar una categoria y otra para elegir una cuenta.
 */

@SuppressWarnings("ALL")
public class FragmentAddIncome extends Fragment {

    private static final String TAG = "FRAGMENT_ADD_INCOME";
    /**
     * Durations in milliseconds passed to YoYo. One save cycle is a roll-out plus a roll-in, 180 +
     * 180 = 360 ms, and the form is cleared when the second one starts.
     */
    private static final int SHAKE_ANIMATION_DELAY = 1500;
    private static final int SAVE_ANIMATION_DELAY = 180;
    private Activity activity;
    private Context context;
    private Theme theme;
    private Database database;
    private CustomDialog customDialog;
    private Functions functions;
    private CapturePhotos capture;
    private SharedPreferences preferences;
    private SetAnalytics analytics;
    private EditText editAmount;
    private EditText editDetail;
    private TextView spinnerAccount;
    private TextView spinnerCategory;
    private TextView textDate;
    private TextView textTime;
    private ImageView imageCategory;
    private ImageView imageAccount;
    private RelativeLayout layoutAmount;
    private RelativeLayout layoutAccount;
    private RelativeLayout layoutCategory;
    private CardView cardView;
    private String account;
    private String currentDate;
    private int hour;
    private int minute;
    private int amPm;
    /**
     * Blocks a second write while one save is still animating. Both the Save button and the
     * toolbar action call saveMovement, and only resetViews clears this flag, about 180 ms after
     * the record is written.
     */
    private boolean isSaving = false;
    /**
     * The date and time are read from the clock only on the first onCreateView of this instance.
     * Later view creations on the same instance show the stored currentDate, hour, minute and
     * amPm.
     */
    private boolean isFirstOpen = true;

    // Obtiene el layout para este fragmento:
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_records, container, false);

        // Clases sin referencias a vistas:

        capture = new CapturePhotos(context, this);
        database = new Database(context);
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
        theme = new Theme(context, view);
        // The account must be resolved after database is created and before setAccount below,
        // which reads its icon.
        account = getSelectedAccount();
        preferences = functions.getSharedPreferences();

        // Referencias a las vistas del layout:

        theme.setLayoutMain(R.id.layoutMain);
        cardView = theme.setCardView(R.id.cardView1);
        theme.setCardView(R.id.cardView2);
        layoutAmount = view.findViewById(R.id.layoutAmount);
        layoutAccount = view.findViewById(R.id.layoutAccount);
        layoutCategory = view.findViewById(R.id.layoutCategory);
        ImageView imageCalculator = theme.setImageView(R.id.imageCalculator);
        ImageView imageAmount = view.findViewById(R.id.imageAmount);
        imageAmount.setImageResource(R.drawable.cristal_add_income);
        imageCategory = view.findViewById(R.id.imageCategory);
        imageAccount = view.findViewById(R.id.imageAccount);
        editAmount = theme.setEditText(R.id.editAmount);
        editDetail = theme.setEditText(R.id.editDetail);
        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
        spinnerCategory = theme.setSpinner(R.id.spinnerCategory);
        textDate = theme.setSpinner(R.id.textDate);
        textTime = theme.setSpinner(R.id.textTime);
        ImageView imagePhoto01 = view.findViewById(R.id.imagePhoto01);
        ImageView imagePhoto02 = view.findViewById(R.id.imagePhoto02);
        ImageView imagePhoto03 = view.findViewById(R.id.imagePhoto03);
        theme.setLayoutLine(R.id.layoutLine1);
        theme.setLayoutLine(R.id.layoutLine2);
        LinearLayout layoutPhotos = view.findViewById(R.id.layoutPhotos);

        capture.setImageViews(imagePhoto01, imagePhoto02, imagePhoto03);
        capture.setLayoutPhotos(layoutPhotos);

        // Se asigna la cuenta y el icono seleccionado:
        setAccount(account, database.getAccountIcon(account));

        // Al abrir el formulario se obtiene la fecha, la hora, minuto y el indicador, solo la primera vez:
        if (isFirstOpen) {
            isFirstOpen = false;
            currentDate = functions.getDate();
            hour = functions.getHour();
            minute = functions.getMinute();
            amPm = functions.getAmPm();
        }

        // La fecha y la hora actual se colocan en los campos del formulario, se mantienen si se gira la pantalla:

        textDate.setText(functions.getDateToDisplay(currentDate));
        textTime.setText(functions.getTimeToDisplay(functions.getTime(hour, minute, amPm)));

        // Eventos al hacer clic en las vistas del layout:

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

        // Se oculta ImageView:
        theme.setImageView(R.id.imageExpenseCategory).setVisibility(View.GONE);

        theme.setImageView(R.id.imageIncomeCategory).setOnClickListener(v -> startActivityEditCategories());

        Button buttonSave = theme.setButtonSave(R.id.buttonSave);
        buttonSave.setOnClickListener(v -> saveMovement());

        // Al hacer clic del botón de agregar de la barra superior:
        ((ActivityAddRecords) activity).setSaveIncome(this::saveMovement);

        // Si no se muestra el botón guardar, se oculta el mismo:
        if (preferences.getInt("button_save", 1) == 0) {
            // INVISIBLE keeps the button's space in the layout. Saving is still possible from the
            // toolbar action.
            buttonSave.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    // Obtiene la primera cuenta seleccionada; si son todas, se usa la primera cuenta de la lista:
    private String getSelectedAccount() {
        String account = database.getFirstSelectedAccount();
        // When the stored selection is "all", the first listed account is used. If there are no
        // accounts, the localized cash name is used instead.
        if (account.equals(context.getString(R.string.all))) {
            List<String> account_list = database.getListAccounts();
            if (!account_list.isEmpty()) {
                account = account_list.get(0);
            } else {
                account = context.getString(R.string.cash);
            }
        }
        return account;
    }

    // Se restaura el ImageView y TextView de spinnerCategory:
    private void resetSpinnerCategory() {
        imageCategory.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageCategory, theme.getTextColor());
        spinnerCategory.setText(R.string.spinner_category);
        spinnerCategory.setTextColor(theme.getTextColor());
    }

    // Se vuelven a asignar los valores originales después de haber guardado el movimiento:
    private void resetViews() {
        editAmount.setText("");
        editDetail.setText("");
        resetSpinnerCategory();
        // The account is kept after a save. Only the amount, detail, category and photos are
        // cleared.
        spinnerAccount.setText(account);
        capture.clearPhotos();
        isSaving = false;
    }

    // Guarda la información del movimiento en el archivo de datos:
    private void saveMovement() {
        if (!isSaving) {
            boolean canSave = true;
            String amount = editAmount.getText().toString();
            String category = spinnerCategory.getText().toString();
            String hint = context.getString(R.string.spinner_category);
            // Checks run in a fixed order and only the first failure gives feedback. The order is
            // amount, then category, then account, then numeric parsing. The category counts as
            // unset while the text still equals the hint string.
            if (amount.equals("") || amount.equals("0") || amount.contains("-")) {
                canSave = false;
                // Se muestra una animación y un mensaje cuando no se ingresa un monto válido:
                startAnimationAmount();
            } else if (category.equals(hint)) {
                canSave = false;
                // Se muestra una animación y un mensaje cuando no se ingresa una categoría válida:
                startAnimationCategory();
            } else if (account.equals("")) {
                canSave = false;
                // Se muestra una animación y un mensaje cuando no se ingresa una cuenta válida:
                startAnimationAccount();
            } else if (functions.isNotValidDouble(amount)) {
                canSave = false;
                // Mensaje de alerta, el monto ingresado no es válido:
                String message = context.getString(R.string.message_attention_46);
                customDialog.createDialog(R.string.message_attention_01, message, R.layout.dialog_attention);
            }
            if (canSave) {
                // The flag is set before the database write, so any repeated call during the write
                // or the animation returns at once.
                isSaving = true;
                String time = functions.getTimeApp(textTime.getText().toString());
                // The photos are saved before writeMovement, which receives the names from
                // capture.getPhotoNames().
                capture.saveTempPhotos();
                // "+" is the income sign. The same sign filters the category list in
                // showDialogCategories. The account is taken from the spinner text, which
                // setAccount and resetViews keep equal to the account field.
                database.writeMovement(
                        0, spinnerAccount.getText().toString(), spinnerCategory.getText().toString(),
                        functions.getFormattedValue(amount), "+", editDetail.getText().toString(), currentDate, time,
                        capture.getPhotoNames(), "", true, false);
                editAmount.requestFocus();
                functions.toast(R.string.message_toast_01);
                startAnimationSave();
                // Registra un segmento de Analytics para saber la cantidad de movimientos que se agregan:
                analytics.setTracker("new_record", "income");
            }
        }
    }

    // Asigna el icono seleccionado al widget imageAccount y el nombre de la cuenta al widget spinnerAccount:
    private void setAccount(String account, int icon) {
        imageAccount.setImageResource(icon);
        spinnerAccount.setText(account);
        // The category list is queried per account, so changing the account clears the chosen
        // category.
        resetSpinnerCategory();
    }

    // Muestra un cuadro de diálogo para seleccionar entre distintas cuentas:
    private void showDialogAccounts() {
        List<ModelAccounts> modelAccountsList = database.getListRowAccounts(account);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterAccountsSelection(context, functions.isTablet(), modelAccountsList));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelAccounts modelAccounts = modelAccountsList.get(position);
            // The field must be updated as well as the views, because validation, the category
            // query and resetViews all read account.
            account = modelAccounts.getAccount();
            setAccount(modelAccounts.getAccount(), modelAccounts.getResource());
            dialog.dismiss();
        });
    }

    // Se muestra un cuadro de diálogo con opciones de recursos para calcular un monto:
    private void showDialogCalculator() {
        String amount = editAmount.getText().toString();
        DialogCalculator.newInstance(context, amount, amount_calculator -> {
            // An empty result, such as a cancelled calculator, leaves the current amount
            // unchanged.
            if (!amount_calculator.isEmpty()) {
                editAmount.setText(amount_calculator);
            }
        }).show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
    }

    // Se muestra un cuadro de diálogo con opciones para seleccionar una fecha:
    private void showDialogCalendar() {
        DialogCalendar.newInstance(context, currentDate, date -> {
            // An empty date is ignored, so currentDate always keeps a value to save.
            if (!date.isEmpty()) {
                currentDate = date;
                textDate.setText(functions.getDateToDisplay(date));
            }
        }).show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    // Muestra un cuadro de diálogo para seleccionar entre distintas categorias:
    private void showDialogCategories() {
        // Se obtiene la categoría seleccionada:
        String category = spinnerCategory.getText().toString();
        // When the list is empty, the user is offered the create-categories dialog instead of an
        // empty list.
        List<ModelCategories> modelCategoriesList = database.getListRowCategories(category, "+", account, false);
        if (!modelCategoriesList.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            listView.setAdapter(new AdapterCategoriesSelection(context, functions.isTablet(), modelCategoriesList));
            listView.setOnItemClickListener((parent, view, position, id) -> {
                ModelCategories modelCategories = modelCategoriesList.get(position);
                imageCategory.setImageResource(modelCategories.getResource());
                spinnerCategory.setText(modelCategories.getCategory());
                spinnerCategory.setTextColor(theme.getEditTextColor());
                dialog.dismiss();
            });
        } else {
            // No hay categorías para mostrar en la lista, se pregunta si se desea ir a la activity editar categorías:
            customDialog.showDialogCreateCategories(account);
        }
    }

    // Se muestra un cuadro de diálogo con opciones para seleccionar una hora y minutos activos:
    private void showDialogTime() {
        TimePickerDialog.newInstance((view, hourOfDay, minuteOfHour, second) -> {
            hour = hourOfDay;
            minute = minuteOfHour;
            // amPm is derived again from the hour. For example, a picker hour of 15 gives the
            // indicator that getAmPm returns for 15.
            amPm = functions.getAmPm(hour);
            textTime.setText(functions.getTimeToDisplay(functions.getTime(hour, minute, amPm)));
        }, hour, minute, functions.is24HoursMode(), amPm).show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    // Al seleccionar la pestaña de editar categorías se abre la activity del mismo nombre:
    private void startActivityEditCategories() {
        // Se oculta el Tab Layout:
        preferences.edit().putBoolean("hide_tab_layout", true).apply();
        // Se carga en el ViewPager la pestaña correspondiente a categorías:
        preferences.edit().putInt("fragment_categories_list", 0).apply();
        // Identifica a la activity que se abre cuando se va a seleccionar una categoría:
        preferences.edit().putBoolean("activity_add_records", true).apply();
        // Carga la activity que se llama para editar categorías:
        startActivity(new Intent(activity, ActivityEditCategories.class));
        // Establece una transición personalizada entre activitys:
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    // Sacude el campo de la cuenta para indicar que falta un valor:
    private void startAnimationAccount() {
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutAccount);
        // Muestra un mensaje Toast:
        functions.toast(R.string.message_attention_24);
    }

    private void startAnimationAmount() {
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutAmount);
        functions.toast(R.string.message_attention_01);
    }

    private void startAnimationCategory() {
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutCategory);
        functions.toast(R.string.message_attention_11);
    }

    // Se aplican animaciones para el proceso de guardar y mostrar un mensaje:
    private void startAnimationSave() {
        Techniques techniquesOut = Techniques.RollOut;
        Techniques techniquesIn = Techniques.RollIn;
        // On KITKAT and earlier, zoom animations replace the roll animations.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            techniquesOut = Techniques.ZoomOut;
            techniquesIn = Techniques.ZoomIn;
        }
        YoYo.with(techniquesOut)
                .duration(SAVE_ANIMATION_DELAY)
                .playOn(cardView);
        // Se programa la animación de entrada y el reinicio del formulario tras la de salida:
        Techniques techniques = techniquesIn;
        // The delay equals the roll-out duration, so the roll-in starts when the roll-out ends.
        // The copy into techniques above is needed because the lambda can only capture an
        // effectively final local.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            YoYo.with(techniques)
                    .duration(SAVE_ANIMATION_DELAY)
                    .playOn(cardView);
            // resetViews also sets isSaving back to false, so a new save is only accepted once
            // this delayed task has run.
            resetViews();
        }, SAVE_ANIMATION_DELAY);
    }

    // Actualiza los valores de la categoria seleccionada luego de crear una nueva categoria:
    private void updateCategoryNew() {
        String newCategory = preferences.getString("new_category", "");
        if (!newCategory.isEmpty()) {
            // "delete_category" is a marker value, not a category name. It means the chosen
            // category no longer exists, so the field goes back to its hint.
            if (newCategory.equals("delete_category")) {
                resetSpinnerCategory();
            } else {
                // Se actualiza el ImageView:
                updateIcon();
                // Se actualiza el TextView:
                spinnerCategory.setText(newCategory);
                spinnerCategory.setTextColor(theme.getEditTextColor());
            }
        }
        // Restaura valores:
        preferences.edit().putInt("icon_category", R.drawable.category_empty).apply();
        // Both keys are cleared after reading, so a later resume does not apply the same new
        // category again.
        preferences.edit().putString("new_category", "").apply();
    }

    // Actualiza el icono seleccionado:
    private void updateIcon() {
        try {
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
        // The host is cast to Activity here and to ActivityAddRecords in onCreateView, so the
        // fragment only works inside that activity. onCreateView relies on context being set here
        // first.
        super.onAttach(context);
        // Se necesita un objeto Activity para la interfaz de usuario:
        activity = (Activity) context;
        // "context" de la activity actual:
        this.context = context;
    }

    // Se ejecuta cada vez que el fragmento vuelve a estar activo:
    @Override
    public void onResume() {
        super.onResume();
        // This reads the result left in preferences by the edit-categories screen when the user
        // returns from it.
        updateCategoryNew();
        // saveMovement calls analytics, and analytics is only created here, so a save can only
        // happen after the first onResume.
        analytics = new SetAnalytics(context);
        // Focus moves to the amount only when the stored pager_index is 0.
        if (preferences.getInt("pager_index", 0) == 0) {
            editAmount.requestFocus();
        }
    }

}

/*
 * Builds themed dialogs and popup windows for an Activity, and shows the app's ready-made dialogs:
 * information, about, create categories, license required and permission. Each of buildDialog,
 * buildPopupDialog and buildPopupWindow creates a new Theme around its own content (or anchor)
 * view and keeps it in the shared theme field. Every set* helper delegates to that field, so the
 * helpers must run after a build call, and they act on the most recently built dialog. The
 * permission dialog keeps show flags and display counters in SharedPreferences through the two
 * save overloads.
 */
package mic.app.gastosdiarios.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios.files.Database;

/**
 * The constructor casts the context to Activity, so creating this class from any other Context
 * throws ClassCastException.
 */
public class CustomDialog {

    private static final String TAG = "CUSTOM_DIALOG";
    /**
     * These request codes are passed to showDialogPermission, where they choose the message
     * strings and the preference keys that are read and written.
     */
    public static final int PERMISSION_STORAGE = 1000;
    public static final int PERMISSION_CAMERA = 1001;
    public static final int PERMISSION_GALLERY = 1002;
    public static final int PERMISSION_BACKUPS = 1003;
    public static final int PERMISSION_ACCOUNT = 1004;
    private final Activity activity;
    private final Context context;
    private final Functions functions;
    private final SharedPreferences preferences;
    /**
     * Replaced by every build call that has a window. It stays null until the first build, so
     * calling any set* helper before that throws a NullPointerException.
     */
    private Theme theme;
    /**
     * Counts taps on the about image. It is a field, so the count carries over between about
     * dialogs opened from the same instance and is never reset.
     */
    private int counterCompilation;

    public CustomDialog(Context context) {
        this.activity = (Activity) context;
        this.context = context;
        functions = new Functions(this.context);
        preferences = functions.getSharedPreferences();
    }

    /**
     * Returns the longer side of the real display size, so the value does not change with
     * orientation; it returns 0 when there is no WindowManager. In this class it only feeds a log
     * line.
     */
    private int getWindowHeight() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            return Math.max(size.y, size.x);
        }
        return 0;
    }

    /**
     * Used for the permission counters; apply() writes to disk asynchronously.
     */
    private void save(String keyToStore, int value) {
        preferences.edit().putInt(keyToStore, value).apply();
    }

    /**
     * Inflates the layout with no title bar, binds a new Theme and styles the shared title and
     * layout ids, then shows the dialog right away. The dialog is returned even if it was not
     * shown. If the window is null, the theme field keeps the previous dialog's Theme.
     */
    public Dialog buildDialog(int dialogId, boolean matchParent) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogId);
        dialog.setCancelable(true);
        // Opcion que permite asignar el ancho del dialogo al maximo.
        Window window = dialog.getWindow();
        if (window != null) {
            // On tablets, or when matchParent is false, the layout's own width is kept.
            if (!functions.isTablet() && matchParent) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            View view = window.getDecorView().findViewById(android.R.id.content);
            theme = new Theme(context, view);
            // elementos
            theme.setTitleDialog(R.id.titleDialog);
            theme.setDialogLayout(R.id.layoutMain);
            theme.setDialogRelativeLayout(R.id.relativeLayoutMain);
            // Showing a dialog for a finishing activity would fail, so it is skipped. Any
            // RuntimeException from show() is recorded to Crashlytics and logged instead of
            // crashing the caller.
            if ((activity != null) && (!activity.isFinishing())) {
                try {
                    dialog.show();
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.i(TAG, "Error: " + e.getMessage());
                }
            }
        }
        return dialog;
    }

    /**
     * Builds and shows the dialog through buildDialog, then stretches it to fill both dimensions
     * of the screen on every device, tablets included.
     */
    public Dialog buildList(int dialogID) {
        Dialog dialog = buildDialog(dialogID, true);
        // opción que permite asignar el ancho del dialogo al maximo.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }

    /**
     * Same setup as buildDialog, except that it never changes the width and never shows the
     * dialog. The caller must show it, for example through setPositionChange.
     */
    public Dialog buildPopupDialog(int dialogId) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogId);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        if (window != null) {
            View view = window.getDecorView().findViewById(android.R.id.content);
            theme = new Theme(context, view);
            // elementos
            theme.setTitleDialog(R.id.titleDialog);
            theme.setDialogLayout(R.id.layoutMain);
            theme.setDialogRelativeLayout(R.id.relativeLayoutMain);
        }
        return dialog;
    }

    /**
     * Takes the anchor's layout-params width, or in landscape half of its measured width. Example:
     * a measured width of 800 gives a 400 px popup. The theme field is rebuilt around the anchor
     * view, so set* helpers called afterwards work against that Theme.
     */
    public PopupWindow buildPopupWindow(View anchorView) {
        int width;
        theme = new Theme(context, anchorView);
        width = anchorView.getLayoutParams().width;
        if (functions.isLandscape()) {
            width = (anchorView.getMeasuredWidth() / 2);
        }
        PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(width);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(theme.getDialogBackgroundDrawable());
        //noinspection ResourceType
        popupWindow.setAnimationStyle(R.style.PopupAnimation);

        return popupWindow;
    }

    /*
    Crea un dialogo informativo.
     */
    public void createDialog(int title, String body, int layoutId) {
        // An empty body hides the second line.
        Dialog dialog = buildDialog(layoutId, false);
        // These lookups go through the Theme that buildDialog has just set, so they must come
        // after it.
        TextView textLine1 = setTextDialog(R.id.textLine1);
        TextView textLine2 = setTextDialog(R.id.textLine2);
        Button buttonOk = setButtonDialog(R.id.buttonOk);
        // cargamos los valores
        textLine1.setText(title);
        textLine2.setText(body);
        if (body.equals("")) {
            textLine2.setVisibility(View.GONE);
        }
        buttonOk.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Right-aligns the popup with the anchor. Example: a 600 px anchor and a 250 px list give
     * offsetX 350. A list wider than the anchor gives a negative offset, which shifts the popup to
     * the left.
     */
    public void displayPopup(PopupWindow popupWindow, View anchorView, ListView listView) {
        popupWindow.setContentView(listView);
        View popupView = popupWindow.getContentView();
        // A freshly set view reports a width of 0 until it is measured.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int offsetX = anchorView.getWidth() - popupView.getMeasuredWidth();
        popupWindow.showAsDropDown(anchorView, offsetX, 0);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Like the other set* delegates below, this styles and returns a view from the current Theme,
     * so it needs a prior build call.
     */
    public Button setButtonDialog(int id) {
        return theme.setButton(id);
    }

    public TextView setCellDialog(int id) {
        return theme.setCellNormal(id);
    }

    public CheckBox setCheckBoxDialog(int fieldId) {
        return theme.setCheckBox(fieldId);
    }

    /* Obtenemos el EditText recibido por el id */
    public EditText setEditDialog(int id) {
        return theme.setEditText(id);
    }

    public void setHeaderDialog(int fieldId) {
        theme.setHeaderText(fieldId);
    }

    public ImageView setImageDialog(int id) {
        return theme.setImageView(id);
    }

    public ListView setListViewDialog(int id) {
        return theme.setListView(id);
    }

    /**
     * Places an already built dialog at the top of the window, two thirds of the way down the
     * anchor row, then shows it. On tablets in landscape it is centered horizontally; otherwise it
     * sits at the start edge.
     */
    public void setPositionChange(Dialog dialog, View anchorView) {
        // Set modal position.
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int viewHeight = anchorView.getHeight();
        int rowY = location[1];
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The metrics height and getWindowHeight are only logged; only rowY and viewHeight decide
        // the position.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int windowHeight = displayMetrics.heightPixels;
        Log.i(TAG, "rowY: " + rowY);
        Log.i(TAG, "rowHeight: " + viewHeight);
        Log.i(TAG, "windowHeight: " + windowHeight);
        Log.i(TAG, "windowHeight: " + getWindowHeight());
        // Integer division happens first. Example: a row at y=800 with height 150 gives 800 + 50*2
        // = 900; a height of 100 gives 33*2 = 66, not 66.67.
        int y = rowY + ((viewHeight / 3) * 2);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            if (functions.isTabletLandscape()) {
                wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                wlp.gravity = Gravity.TOP | Gravity.START;
            }
            wlp.y = y;
            window.setAttributes(wlp);
        }
        dialog.show();
    }

    public ProgressBar setProgress(int fieldId, int percentage) {
        return theme.setProgressDrawable(fieldId, percentage);
    }

    public void setRadioButtonDialog(int fieldId) {
        theme.setRadioButtonDialog(fieldId);
    }

    public RecyclerView setRecyclerViewDialog(int fieldId) {
        return theme.setRecyclerView(fieldId);
    }

    public TextView setSpinnerDialog(int id) {
        return theme.setSpinner(id);
    }

    public Switch setSwitchDialog(int id) {
        return theme.setSwitch(id);
    }

    public Switch setSwitchTitleDialog(int id) {
        return theme.setSwitchTitleDialog(id);
    }

    public TextView setTextAccent(int fieldId) {
        return theme.setTextAccent(fieldId);
    }

    public TextView setTextDialog(int id) {
        return theme.setTextDialog(id);
    }

    public TextView setTitleDialog(int id) {
        return theme.setTitleDialog(id);
    }

    public TextView setTotalText(int textViewId) {
        return theme.setTotalText(textViewId);
    }

    /**
     * Builds and shows the about dialog, fills in the name and version, links the website and logo
     * to the manual, and animates the icons.
     */
    @SuppressLint("SetTextI18n")
    public void showDialogAbout() {
        Dialog dialog = buildDialog(R.layout.dialog_about, true);
        // definimos la accion de los objetos.
        ImageView imageAbout = dialog.findViewById(R.id.imageAbout);
        ImageView imagePro = dialog.findViewById(R.id.imagePro);
        ImageView imageLogo = dialog.findViewById(R.id.imageLogo);
        TextView textAppName = setTextDialog(R.id.textAppName);
        TextView textVersion = setTextDialog(R.id.textVersion);
        TextView textWebSite = setTextDialog(R.id.textWebSite);
        Button buttonOk = setButtonDialog(R.id.buttonOk);

        setTextDialog(R.id.text1);
        setTextDialog(R.id.text2);
        setTextDialog(R.id.text3);
        setTextDialog(R.id.text4);
        setTextDialog(R.id.text5);

        // Only the dark theme swaps in a white logo; the light theme keeps the one set in the
        // layout.
        if (theme.isDark()) {
            imageLogo.setImageResource(R.drawable.encodemx_white);
        }
        // Mostramos la versión de los binarios de compilación.
        imageAbout.setOnClickListener(view -> {
            // Taps 1 to 3 raise the counter from 0 to 3. Tap 4 and every later tap open the
            // compilation information dialog.
            if (counterCompilation >= 3) {
                createDialog(R.string.dialog_about,
                        "\nCompilation: google",
                        R.layout.dialog_information);
            } else {
                counterCompilation += 1;
            }
        });

        // The pro badge stays hidden until the license check passes. The check runs once, when the
        // dialog opens, and its result is captured for the delayed task and the label.
        imagePro.setVisibility(View.GONE);
        PurchaseManager manager = new PurchaseManager(context);
        boolean value = manager.isLicensed();
        YoYo.with(Techniques.BounceIn)
                .duration(1000)
                .playOn(imageAbout);
        // The one-second delay matches the one-second bounce of the about image, so the badge
        // appears after that animation ends.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (value) {
                imagePro.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.BounceIn)
                        .duration(500)
                        .playOn(imagePro);
            }
        }, 1000);
        // Colocamos el nombre y la versión de esta aplicación.
        String label = functions.getAppVersion() + " - " + context.getString(
                value ? R.string.professional :
                        R.string.free);

        textAppName.setText(R.string.app_folder);
        // Shows the app version joined by " - " to the localized "professional" or "free" string,
        // depending on the license.
        textVersion.setText(label);
        textWebSite.setOnClickListener(v -> functions.openManual());
        imageLogo.setOnClickListener(view -> functions.openManual());
        // boton aceptar
        buttonOk.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Asks for confirmation first. The data string is passed unchanged to
     * Database.createCategories only when OK is pressed, and the Database is created at that
     * moment.
     */
    public void showDialogCreateCategories(String data) {
        Dialog dialog = buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = setTextDialog(R.id.textBody);
        Button buttonOk = setButtonDialog(R.id.buttonOk);
        Button buttonCancel = setButtonDialog(R.id.buttonCancel);
        textBody.setText(R.string.message_question_09);
        buttonOk.setOnClickListener(v -> {
            // Agregamos la lista de categorias.
            Database database = new Database(context);
            database.createCategories(data);
            functions.toast(R.string.message_toast_11);
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Of this layout, only the first message, the benefits link and the close button stay visible.
     * The benefits link closes the dialog and opens the license purchase screen with a slide-in
     * animation.
     */
    public void showDialogLicenseRequired() {
        Dialog dialog = buildDialog(R.layout.dialog_license_require, false);
        setTextDialog(R.id.textMessage1);
        TextView textMessage2 = setTextDialog(R.id.textMessage2);
        TextView textBenefits = setTextAccent(R.id.textBenefits);
        TextView textWatchVideo = setTextAccent(R.id.textWatchVideo);

        textMessage2.setVisibility(View.GONE);
        textWatchVideo.setVisibility(View.GONE);
        textBenefits.setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(new Intent(context, ActivityLicensePurchase.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });
        setButtonDialog(R.id.buttonClose).setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Only PERMISSION_STORAGE reads its show flag and counter from preferences; the other codes
     * always show with counter 1. A code that is not listed keeps show true and both messages
     * empty.
     */
    public void showDialogPermission(int requestCode) {
        boolean show = true;
        int counter = 1;
        Dialog dialog;
        String messageTitle = "";
        String messageBody = "";
        switch (requestCode) {
            case PERMISSION_CAMERA:
                show = true;
                counter = 1;
                messageTitle = context.getString(R.string.message_information_12);
                messageBody = context.getString(R.string.message_information_14);
                break;
            case PERMISSION_GALLERY:
                show = true;
                counter = 1;
                messageTitle = context.getString(R.string.message_information_13);
                messageBody = context.getString(R.string.message_information_14);
                break;
            case PERMISSION_STORAGE:
                show = preferences.getBoolean("permission_storage_show", true);
                counter = preferences.getInt("permission_storage_counter", 1);
                messageTitle = context.getString(R.string.message_information_07);
                messageBody = context.getString(R.string.message_information_08);
                break;
            case PERMISSION_BACKUPS:
                show = true;
                counter = 1;
                messageTitle = context.getString(R.string.message_information_07);
                messageBody = context.getString(R.string.message_information_08);
                break;
            case PERMISSION_ACCOUNT:
                show = true;
                counter = 1;
                messageTitle = context.getString(R.string.message_permission_account_01);
                messageBody = context.getString(R.string.message_permission_account_02);
                break;
        }
        if (show) {
            dialog = buildDialog(R.layout.dialog_permissions, true);
            TextView line1 = setTextDialog(R.id.textLine1);
            TextView line2 = setTextDialog(R.id.textLine2);
            CheckBox checkBox = setCheckBoxDialog(R.id.checkDontShow);
            line1.setText(messageTitle);
            line2.setText(messageBody);
            // The value is stored inverted: ticking "don't show" saves false under the code's show
            // key. PERMISSION_BACKUPS has no case here.
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                switch (requestCode) {
                    case PERMISSION_CAMERA:
                        save("permission_camera_show", !isChecked);
                        break;
                    case PERMISSION_GALLERY:
                        save("permission_galley_show", !isChecked);
                        break;
                    case PERMISSION_STORAGE:
                        save("permission_storage_show", !isChecked);
                        break;
                    case PERMISSION_ACCOUNT:
                        save("permission_account_show", !isChecked);
                        break;
                }
            });
            // The counter only grows for storage. Example: calls 1 and 2 read 1 and 2 and save 2
            // and 3; call 3 reads 3, which is greater than 2, so the checkbox becomes visible.
            if (counter > 2) {
                checkBox.setVisibility(View.VISIBLE);
            }
            Button buttonResolve = setButtonDialog(R.id.buttonResolve);
            Button buttonClose = setButtonDialog(R.id.buttonClose);
            // Opens the system settings page for this app's package, where the user can grant the
            // permission by hand.
            buttonResolve.setOnClickListener(v -> {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
                dialog.dismiss();
            });
            buttonClose.setOnClickListener(v -> dialog.dismiss());
            // Each code saves counter + 1, but only the storage counter is read back above.
            // PERMISSION_BACKUPS writes nothing.
            switch (requestCode) {
                case PERMISSION_CAMERA:
                    save("permission_camera_counter", counter + 1);
                    break;
                case PERMISSION_GALLERY:
                    save("permission_galley_counter", counter + 1);
                    break;
                case PERMISSION_STORAGE:
                    save("permission_storage_counter", counter + 1);
                    break;
                case PERMISSION_ACCOUNT:
                    save("permission_account_counter", counter + 1);
                    break;
            }
        }
    }

    /**
     * Boolean overload, used for the show flags.
     */
    private void save(String keyToStore, boolean value) {
        preferences.edit().putBoolean(keyToStore, value).apply();
    }

    /**
     * Same as the single-id overload, but also passes an id for the view shown when the list is
     * empty.
     */
    public ListView setListViewDialog(int listViewId, int emptyTextId) {
        return theme.setListView(listViewId, emptyTextId);
    }
}

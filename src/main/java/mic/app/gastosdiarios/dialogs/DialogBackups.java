package mic.app.gastosdiarios.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterFileBackup;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * DialogFragment class
 * This object shows a list of backup files
 */
public class DialogBackups extends DialogFragment {

    private static final String TAG = "DIALOG_BACKUPS";

    /**
     * Set only through newInstance and the setters, never from fragment arguments;
     * setRetainInstance(true) in onCreateView keeps this instance, and so these values, across
     * configuration changes. context and functions follow the activity in onAttach.
     */
    private Context context;
    private Functions functions;

    private int resourceTitle;
    private int typeAdapter;
    private String email;
    private List<ModelFileBackup> listFiles = new ArrayList<>();
    /**
     * Stays false unless setOnButtonDeletePressed is called, which is also the only place
     * buttonDeletePressed is set.
     */
    private boolean showButtonDelete = false;

    private OnButtonDeletePressed buttonDeletePressed;
    private OnSelectedListener selectedListener;


    /**
     * Interface to connect this dialog to the main fragment or activity
     */
    public interface OnSelectedListener {
        /**
         * Return the file selected to restore
         * Return null if this dialog is closed
         * @param modelFileBackup file selected
         */
        void onBackupSelected(ModelFileBackup modelFileBackup);
    }

    /**
     * Interface to connect this dialog to the main fragment or activity
     */
    public interface OnButtonDeletePressed {
        /**
         * Call method when the "delete all" button is pressed
         */
        void onButtonPressed();
    }

    /**
     * Initialize class and variables when a new DialogBackups object is created
     *
     * @param context Activity or Fragment
     * @param email account
     * @param listFiles list with backup files
     * @param listener return the file selected
     */
    private void initialize(@NonNull Context context, @NonNull String email,
            @NonNull List<ModelFileBackup> listFiles,
            OnSelectedListener listener) {
        this.context = context;
        this.email = email;
        this.listFiles = listFiles;
        this.selectedListener = listener;
        functions = new Functions(context);
    }

    /**
     * Use this factory method to create a new instance of
     * this DialogBackups using the provided parameters
     *
     * @param context Activity or Fragment
     * @param email account
     * @param listFiles list with backup files
     * @param selectedListener return the file selected
     *
     * @return A new instance of fragment DialogBackups
     */
    public static DialogBackups newInstance(@NonNull Context context,
            @NonNull String email,
            @NonNull List<ModelFileBackup> listFiles,
            OnSelectedListener selectedListener) {
        Log.i(TAG, "DialogBackups()");

        DialogBackups dialogBackups = new DialogBackups();
        dialogBackups.initialize(context, email, listFiles, selectedListener);
        return dialogBackups;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A retained instance is attached again to each new activity; the old one is let go.
        this.context = context;
        functions = new Functions(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored by the system without newInstance, there is no list or listener to show.
        if (selectedListener == null) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_backups, container);

        // The no-title feature must be requested before the dialog content is shown, so it is done
        // here and not in onStart. getDialog() is null when the fragment is not shown as a dialog,
        // and requireNonNull then throws.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        setRetainInstance(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // In portrait the window is widened to the full screen width; landscape keeps the default
        // dialog width. The window exists by onStart.
        if (!functions.isLandscape()) {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }


    @Override
    public void onViewCreated(@NonNull View view,
            @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Theme theme = new Theme(context, view);
        TextView textTitle = theme.setTitleDialog(R.id.titleDialog);
        TextView textEmail = theme.setTextDialog(R.id.textEmail);
        ListView listView = theme.setListView(R.id.listBackups, 1);
        Button buttonDeleteAll = theme.setButton(R.id.buttonDeleteAll);
        Button buttonClose = theme.setButton(R.id.buttonClose);

        // resourceTitle is 0 unless setType was called before showing, and 0 is not a valid string
        // resource.
        textTitle.setText(resourceTitle);

        if (listFiles.isEmpty()) {
            buttonDeleteAll.setEnabled(false);
        }
        if (email.isEmpty()) {
            textEmail.setVisibility(View.GONE);
        } else {
            textEmail.setText(email);
        }

        // INVISIBLE keeps the button's space in the layout and takes no clicks, so the listener
        // below never runs while buttonDeletePressed is unset.
        buttonDeleteAll.setVisibility(showButtonDelete ? View.VISIBLE : View.INVISIBLE);
        buttonDeleteAll.setOnClickListener(view1 -> buttonDeletePressed.onButtonPressed());

        // Get the Adapter to show backup files
        AdapterFileBackup adapterFileBackup = new
                AdapterFileBackup(context, listFiles, typeAdapter);

        // Sets a reference of the AdapterFileBackup list on the listView
        listView.setAdapter(adapterFileBackup);
        // Fires an event when a row is clicked
        listView.setOnItemClickListener((parent, mView, position, id) -> {
            // The adapter was built on this same list, so the clicked row position indexes it
            // directly.
            ModelFileBackup modelFileBackup = listFiles.get(position);

            // Notify on OnSelectedListener
            selectedListener.onBackupSelected(modelFileBackup);

            dismiss();
        });
        // Closing reports null, which the listener contract treats as no selection.
        buttonClose.setOnClickListener(view1 -> {
            // Notify on OnSelectedListener
            selectedListener.onBackupSelected(null);

            dismiss();
        });
    }

    /**
     * Define the OnButtonDeletePressed instance and show the delete button
     * @param listener return a notification to parent layout
     */
    public void setOnButtonDeletePressed(@NonNull OnButtonDeletePressed listener) {
        // Must be called before the dialog view is created, because onViewCreated reads
        // showButtonDelete only once.
        this.buttonDeletePressed = listener;
        this.showButtonDelete = true;
    }

    /**
     * Setup the type of file list to show in this dialog
     * @param title title of dialog box to show
     * @param typeAdapter the type AdapterFileBackup
     */
    public void setType(int title, int typeAdapter) {
        resourceTitle = title;
        this.typeAdapter = typeAdapter;
    }
}

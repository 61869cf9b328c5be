/*
 * Lists the device's backup files and lets the user restore one or delete them all. The file list
 * is built on a background thread and then handed to the main thread, where `DialogBackups` shows
 * it. Picking a file opens a confirmation dialog whose OK button calls
 * `BackupManager.restoreBackup` and reports success or failure in a second dialog. The dialog's
 * delete button removes the backup files and closes the list. A single `BackupManager` created in
 * the constructor serves all these steps.
 */
package mic.app.gastosdiarios.files;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.dialogs.DialogBackups;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.CustomDialog;

/**
 * Lists the backups kept in the device's backups folder, then restores the one picked after a
 * confirmation, or deletes them all.
 */
public class SearchBackupsOnDevice {

    /**
     * This type id is passed to the dialog together with the device label.
     */
    private static final int TYPE_DEVICE = 0;
    private final Context context;
    private final BackupManager backupManager;

    public SearchBackupsOnDevice(Context context) {
        this.context = context;
        backupManager = new BackupManager(context);
    }

    public void executeOnBackground() {
        // Reading the backups folder stays off the main thread; only the dialog is shown on it
        // through the main-looper handler.
        Executors.newSingleThreadExecutor().execute(() -> {
            // Only the copies of the database file can be restored.
            List<ModelFileBackup> list = backupManager.createListBackups(false);
            new Handler(Looper.getMainLooper()).post(() -> showDialogBackups(list));
        });
    }

    private void showDialogBackups(List<ModelFileBackup> list) {
        // A null pick from the dialog is ignored, so the confirmation only opens for a real file.
        DialogBackups dialog = DialogBackups.newInstance(context, "", list, file -> {
            if (file != null) {
                confirmRestore(file.getFileName());
            }
        });
        dialog.setType(R.string.device, TYPE_DEVICE);
        // The delete button removes the backup files with no confirmation step, then toasts and
        // closes the list.
        dialog.setOnButtonDeletePressed(() -> {
            backupManager.deleteBackupFiles();
            Toast.makeText(context, R.string.message_deleted_backups, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });
        // This requires `context` to be a FragmentActivity; any other Context makes the cast throw
        // ClassCastException.
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "");
    }

    private void confirmRestore(String fileName) {
        CustomDialog customDialog = new CustomDialog(context);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        customDialog.setTextDialog(R.id.textBody).setText(R.string.message_question_04);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        // Cancel only closes the confirmation, and nothing is restored.
        customDialog.setButtonDialog(R.id.buttonCancel).setOnClickListener(v -> dialog.dismiss());
        buttonOk.setOnClickListener(v -> {
            // The confirmation is closed first. The restore then runs synchronously on the main
            // thread, and its boolean result chooses between the information dialog, which names
            // the file, and the attention dialog.
            dialog.dismiss();
            if (backupManager.restoreBackup(fileName)) {
                customDialog.createDialog(R.string.message_information_02, fileName, R.layout.dialog_information);
            } else {
                customDialog.createDialog(R.string.message_attention_04, "", R.layout.dialog_attention);
            }
        });
    }
}

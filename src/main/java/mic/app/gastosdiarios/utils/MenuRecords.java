/*
 * Shows the popup of actions for one movement in an AdapterList and carries them out. setValues
 * must come before show, and setTotal before a delete, because the click handlers read id, sign
 * and textTotal. show reads the movement's photos, date_idx and transfer flag from the adapter's
 * cursor and builds the menu. It sends edit and copy to ActivityEditRecords, photos to
 * ActivityShowPhotos, and delete to a confirm dialog that removes the rows, requeries the cursor
 * and recomputes the shown total.
 */
package mic.app.gastosdiarios.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityEditRecords;
import mic.app.gastosdiarios.activities.ActivityShowPhotos;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelImageText;

/**
 * The actions on one movement of a list: edit, delete, copy and, when it has any, its photos.
 * A delete refreshes the list and its total.
 */
public class MenuRecords {

    /**
     * Positions in the popup list: 0 and 1 are the first two entries of getListActions(false),
     * copy is appended third, and photos, when shown, sits at 3 and falls to the default branch.
     */
    private static final int ACTION_EDIT = 0;
    private static final int ACTION_DELETE = 1;
    private static final int ACTION_COPY = 2;
    private final Context context;
    private final AdapterList adapter;
    private final CustomDialog customDialog;
    private final Functions functions;
    private long id;
    private String sign;
    private TextView textTotal;

    public MenuRecords(Context context, AdapterList adapter) {
        this.context = context;
        this.adapter = adapter;
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
    }

    /**
     * @param sign the list's sign filter: "+", "-" or "*" for all.
     */
    public void setValues(long id, String sign) {
        this.id = id;
        this.sign = sign;
    }

    public void setTotal(TextView textTotal) {
        this.textTotal = textTotal;
    }

    public void show(View anchorView) {
        Database database = new Database(context);
        Cursor cursor = adapter.getCursor();
        String photos = "", dateIdx = "";
        boolean isTransfer = false;
        // Linear scan for the row whose _id is this movement's; if none matches, the defaults
        // stand: no photos item and a plain, non-transfer delete by _id.
        if (cursor.moveToFirst()) {
            do {
                if (database.getInteger(cursor, "_id") == id) {
                    photos = database.getString(cursor, "picture");
                    dateIdx = database.getString(cursor, "date_idx");
                    isTransfer = database.getBoolean(cursor, "transfer");
                    break;
                }
            } while (cursor.moveToNext());
        }

        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);
        List<ModelImageText> list = functions.getListActions(false);
        list.add(new ModelImageText(R.drawable.utils_option_copy, R.string.copy));
        if (!photos.isEmpty()) {
            list.add(new ModelImageText(R.drawable.utils_option_photos, R.string.utils_photos));
        }
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), list, true));

        // Effectively final copies so the click lambda can capture them.
        String finalPhotos = photos, finalDateIdx = dateIdx;
        boolean finalIsTransfer = isTransfer;
        listView.setOnItemClickListener((parent, view, position, itemId) -> {
            dialog.dismiss();
            switch (position) {
                case ACTION_EDIT:
                case ACTION_COPY:
                    Intent intent = new Intent(context, ActivityEditRecords.class);
                    intent.putExtra("id", id);
                    // Copy opens the same editor on this movement with copy_record set, so that
                    // flag is the only difference from edit.
                    intent.putExtra("copy_record", position == ACTION_COPY);
                    context.startActivity(intent);
                    break;
                case ACTION_DELETE:
                    confirmDelete(database, finalIsTransfer, finalDateIdx);
                    break;
                default:
                    context.startActivity(new Intent(context, ActivityShowPhotos.class).putExtra("photos", finalPhotos));
                    break;
            }
        });
        customDialog.setPositionChange(dialog, anchorView);
    }

    /**
     * Both rows of a transfer share the date_idx and go together.
     */
    private void confirmDelete(Database database, boolean isTransfer, String dateIdx) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        customDialog.setTextDialog(R.id.textBody).setText(R.string.utils_delete_record);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        customDialog.setButtonDialog(R.id.buttonCancel).setOnClickListener(v -> dialog.dismiss());
        buttonOk.setOnClickListener(v -> {
            if (isTransfer) {
                database.getWritableDatabase().delete("table_movements", "transfer='1' AND date_idx=?", new String[]{dateIdx});
            } else {
                database.getWritableDatabase().delete("table_movements", "_id=?", new String[]{String.valueOf(id)});
            }
            refresh(database);
            dialog.dismiss();
        });
    }

    @SuppressWarnings("deprecation")
    private void refresh(Database database) {
        // requery re-runs the cursor's own query so the deleted rows drop out before the adapter
        // redraws and the total is summed.
        Cursor cursor = adapter.getCursor();
        cursor.requery();
        adapter.notifyDataSetChanged();
        double total = 0;
        if (cursor.moveToFirst()) {
            do {
                double amount = database.getDouble(cursor, "amount");
                // Only the all-movements list ("*") subtracts rows signed "-"; a list filtered to
                // one sign sums plain amounts. Example with "*": rows +100 and -30 give 70; with
                // "-", rows 30 and 20 give 50.
                boolean negative = sign.equals("*") && database.getString(cursor, "sign").equals("-");
                total += negative ? -amount : amount;
            } while (cursor.moveToNext());
        }
        // textTotal must have been set through setTotal, or this call fails on null.
        textTotal.setText(new Currency(context).format(total));
    }
}

/*
 * The constructor reads table_cardviews ordered by number into three parallel lists, and each
 * entry becomes one check box row. Ticking or clearing a box updates the list entry in memory. It
 * also writes the show column for that card's id_card straight to the database, so the lists and
 * the table stay in step without a reload.
 */
package mic.app.gastosdiarios.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

/**
 * The dashboard cards of table_cardviews in their order, each with a check box that shows or
 * hides the card. A change is written at once; the dashboard reloads when the dialog closes.
 */
public class AdapterCardsConfig extends RecyclerView.Adapter<AdapterCardsConfig.Holder> {
    private final Context context;
    private final Database database;
    /**
     * Index i of listIds, listNames and listShown belongs to the same card, in number order.
     */
    private final List<Integer> listIds = new ArrayList<>();
    private final List<String> listNames = new ArrayList<>();
    private final List<Boolean> listShown = new ArrayList<>();

    public AdapterCardsConfig(Context context, Database database, Functions functions, IconFactory iconFactory) {
        this.context = context;
        this.database = database;
        Cursor cursor = database.getCursorOrder("table_cardviews", "*", "number");
        // An empty table leaves the three lists empty, and the adapter then shows no rows.
        if (cursor.moveToFirst()) {
            do {
                listIds.add(database.getInteger(cursor, "id_card"));
                listNames.add(database.getString(cursor, "name"));
                listShown.add(database.getBoolean(cursor, "show"));
            } while (cursor.moveToNext());
        }
        // The values are copied into the lists, so the cursor is not needed after this loop.
        cursor.close();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        Holder(CheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder((CheckBox) LayoutInflater.from(context).inflate(R.layout.row_check, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        CheckBox checkBox = holder.checkBox;
        // The listener is removed before setChecked so that restoring a recycled box's state does
        // not start a database write.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(listNames.get(position));
        checkBox.setTextColor(new Theme(context, checkBox).getTextColor());
        checkBox.setChecked(listShown.get(position));
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The position is read when the box changes, not captured at bind time, so it still
            // points at the right card after the holder is reused.
            int index = holder.getAdapterPosition();
            listShown.set(index, isChecked);
            ContentValues values = new ContentValues();
            // The show column stores 1 for a shown card and 0 for a hidden one.
            values.put("show", isChecked ? 1 : 0);
            database.getWritableDatabase().update("table_cardviews", values, "id_card=?",
                    new String[]{String.valueOf(listIds.get(index))});
        });
    }

    @Override
    public int getItemCount() {
        return listIds.size();
    }
}

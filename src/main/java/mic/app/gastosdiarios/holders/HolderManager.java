package mic.app.gastosdiarios.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Common type of the dashboard card holders.
 */
public class HolderManager extends RecyclerView.ViewHolder {
    public HolderManager(@NonNull View view) {
        super(view);
    }
}

/*
 * RecyclerView adapter for the icon store. Each row_store row gets the pack title, up to six
 * preview icons in equal widths, and a button labelled as buy or purchased. The constructor casts
 * the context to OnPurchaseListener, so any other context throws ClassCastException at
 * construction. Taps on the button and on the whole row both call OnPurchaseClick with the bound
 * pack.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.recyclerview.OnPurchaseListener;
import mic.app.gastosdiarios.models.ModelIcon;
import mic.app.gastosdiarios.models.ModelIconStore;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Icon packs of the store: title, a preview of the first icons and a buy button. A tap on the row
 * or the button goes to the host activity, which must implement OnPurchaseListener.
 */
public class AdapterStore extends RecyclerView.Adapter<AdapterStore.Holder> {
    /**
     * The most preview icons a pack shows; a pack with fewer icons shows all of them.
     */
    private static final int PREVIEW_ICONS = 6;
    private final Context context;
    private final List<ModelIconStore> list;
    private final OnPurchaseListener listener;

    public AdapterStore(Context context, List<ModelIconStore> list) {
        this.context = context;
        this.list = list;
        // Cast once here, so the listener is the same object as the context.
        this.listener = (OnPurchaseListener) context;
    }

    /**
     * Holds the three views found once per inflated row, so that binding does not look them up
     * again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView textTitle;
        final LinearLayout layoutIcons;
        final Button buttonBuy;

        Holder(View view) {
            super(view);
            textTitle = view.findViewById(R.id.textRow);
            layoutIcons = view.findViewById(R.id.layoutIcons);
            buttonBuy = view.findViewById(R.id.buttonBuy);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.row_store, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ModelIconStore item = list.get(position);
        holder.textTitle.setText(item.getTitle());
        holder.textTitle.setTextColor(new Theme(context, holder.itemView).getTextColor());

        // A recycled holder still holds the previous pack's preview images. Clearing them first
        // stops images from piling up across binds.
        holder.layoutIcons.removeAllViews();
        List<ModelIcon> icons = item.getIcons();
        // The loop stops at whichever comes first: the end of the pack's icons or PREVIEW_ICONS.
        for (int i = 0; i < icons.size() && i < PREVIEW_ICONS; i++) {
            ImageView image = new ImageView(context);
            image.setImageResource(icons.get(i).getResource());
            // Width 0 with weight 1 gives each preview an equal share of the row. Six icons take a
            // sixth each; three take a third each.
            holder.layoutIcons.addView(image, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        // Only the label depends on the purchased flag. The click handlers are set either way, so
        // the listener also receives purchased packs.
        holder.buttonBuy.setText(item.isPurchased() ? R.string.adapters_purchased : R.string.adapters_buy);
        // The listeners are replaced on every bind, so a recycled row reports the pack it now
        // shows, not the one it showed before.
        holder.buttonBuy.setOnClickListener(v -> listener.OnPurchaseClick(item));
        holder.itemView.setOnClickListener(v -> listener.OnPurchaseClick(item));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}

// Replacement (stand-in) for ViewTooltip: shows a text in a small popup beside a view.
package com.github.florent37.viewtooltip;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ViewTooltip {

    /**
     * Only BOTTOM exists here; the library also offers LEFT, RIGHT and TOP.
     */
    public enum Position { BOTTOM }

    private final View view;
    private final TextView textView;
    private final GradientDrawable background = new GradientDrawable();
    private boolean autoHide;
    private long duration;
    private boolean clickToHide;

    private ViewTooltip(View view) {
        this.view = view;
        textView = new TextView(view.getContext());
        int padding = (int) (8 * view.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        background.setCornerRadius(padding);
        textView.setBackground(background);
    }

    public static ViewTooltip on(View view) {
        return new ViewTooltip(view);
    }

    public ViewTooltip text(String text) {
        textView.setText(text);
        return this;
    }

    public ViewTooltip textSize(int unit, float size) {
        textView.setTextSize(unit, size);
        return this;
    }

    public ViewTooltip textColor(int color) {
        textView.setTextColor(color);
        return this;
    }

    public ViewTooltip color(int color) {
        background.setColor(color);
        return this;
    }

    public ViewTooltip position(Position position) {
        // BOTTOM is the only position: the popup opens below the view
        return this;
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.duration = duration;
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        this.clickToHide = clickToHide;
        return this;
    }

    public void show() {
        // The popup is a plain text box with no arrow pointing at the view, unlike the library's
        // tooltip.
        view.post(() -> {
            if (view.getWindowToken() == null) return;
            PopupWindow popup = new PopupWindow(textView, view.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            if (clickToHide) textView.setOnClickListener(v -> popup.dismiss());
            popup.showAsDropDown(view);
            if (autoHide) textView.postDelayed(popup::dismiss, duration);
        });
    }
}

/*
 * Turns the saved theme name into a dark flag, a colour index and an accent resource, and derives
 * every text, background, button and image colour from those three. load parses the name and runs
 * from the constructor and from setNewTheme; the setters then look views up under root through
 * find and apply the derived colours. COLORS, PRIMARY, ACCENT and FAB share one index, so they
 * must keep the same order. Views styled before setNewTheme keep their old colours until styled
 * again.
 */
package mic.app.gastosdiarios.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

import mic.app.gastosdiarios.R;

/**
 * Colour themes named "light_<colour>" or "dark_<colour>" (pref color_app). The finders look up
 * an id under the root, style the view and return it, or return null when the id is absent.
 */
public class Theme {

    private static final String[] COLORS = {"black", "blue", "green", "pink", "purple", "red", "white", "yellow"};
    private static final int[] PRIMARY = {R.color.utils_black, R.color.utils_blue, R.color.utils_green,
            R.color.utils_pink, R.color.utils_purple, R.color.utils_red, R.color.utils_white, R.color.utils_yellow};
    private static final int[] ACCENT = {R.color.utils_accent_black, R.color.utils_accent_blue,
            R.color.utils_accent_green, R.color.utils_accent_pink, R.color.utils_accent_purple,
            R.color.utils_accent_red, R.color.utils_accent_white, R.color.utils_accent_yellow};
    private static final int[] FAB = {R.drawable.utils_fab_black, R.drawable.utils_fab_blue,
            R.drawable.utils_fab_green, R.drawable.utils_fab_pink, R.drawable.utils_fab_purple,
            R.drawable.utils_fab_red, R.drawable.utils_fab_white, R.drawable.utils_fab_yellow};

    private final Context context;
    private final View root;
    private final SharedPreferences preferences;
    /**
     * The full theme name as last loaded, such as "dark_green".
     */
    public String color;
    private boolean dark;
    private int index;
    private int accentRes;

    public Theme(Context context, View root) {
        this.context = context;
        this.root = root;
        preferences = new Functions(context).getSharedPreferences();
        load(preferences.getString("color_app", "light_black"));
    }

    private void load(String name) {
        color = name;
        dark = name.startsWith("dark");
        // The colour is the text after the first underscore; an unknown colour gives -1, clamped
        // to 0, black. Example: "dark_green" gives "green", index 2; a name without an underscore
        // is matched whole.
        index = Math.max(Arrays.asList(COLORS).indexOf(name.substring(name.indexOf('_') + 1)), 0);
        accentRes = ACCENT[index];
        // Black and white accents are too faint on a dark background.
        if (dark && (index == 0 || index == 6)) {
            accentRes = R.color.utils_accent_grey;
        }
    }

    public void setNewTheme(String name) {
        // apply writes the preference in the background while load updates this instance at once.
        preferences.edit().putString("color_app", name).apply();
        load(name);
    }

    public boolean isDark() {
        return dark;
    }

    /**
     * Returns null with no root. The result is cast to the caller's type, so asking for the wrong
     * view type at an id throws ClassCastException.
     */
    private <T extends View> T find(int id) {
        return root == null ? null : root.findViewById(id);
    }

    /**
     * Resolves a colour resource to an ARGB int through this context.
     */
    private int getColor(int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    // ********************************************* COLOURS AND BACKGROUNDS

    public int getAccentColor() {
        return getColor(accentRes);
    }

    public int getEditTextColor() {
        return getAccentColor();
    }

    public int getTextColor() {
        // Text colours are fixed ARGB values, not resources, chosen only by dark.
        return dark ? Color.WHITE : 0xFF212121;
    }

    public int getRowTextDiscreteColor() {
        return dark ? 0xFFBDBDBD : 0xFF757575;
    }

    public int getToolbarTextColor() {
        // Indices 3, 6 and 7 are pink, white and yellow, whose toolbars take the fixed 0xFF212121
        // text; the others take white.
        return index == 3 || index == 6 || index == 7 ? 0xFF212121 : Color.WHITE;
    }

    public int getButtonTextColor() {
        return Color.WHITE;
    }

    /**
     * Cards, dialogs and the drawer all share the drawer colour, converted here from resource to
     * int.
     */
    public int getCardviewBackgroundColor() {
        return getColor(getDrawerBackgroundResource());
    }

    public int getCardviewTextColor() {
        return getTextColor();
    }

    public int getCardviewTitleColor() {
        return getAccentColor();
    }

    public int getToolbarBackgroundResource() {
        return PRIMARY[index];
    }

    public int getBackgroundResource() {
        return dark ? R.color.utils_background_dark : R.color.utils_background_light;
    }

    public int getDrawerBackgroundResource() {
        return dark ? R.color.utils_card_dark : R.color.utils_card_light;
    }

    public int getRowBackgroundResource() {
        return dark ? R.color.utils_row_dark : R.color.utils_row_light;
    }

    /**
     * Both button getters return the accent resource, so on a dark black or dark white theme
     * buttons use the grey accent too.
     */
    public int getButtonResource() {
        return accentRes;
    }

    public int getButtonFilledResource() {
        return accentRes;
    }

    public int getButtonBorderResource() {
        return R.drawable.utils_border;
    }

    public int getFloatingButtonBackgroundDrawable() {
        return FAB[index];
    }

    /**
     * A new ColorDrawable on each call, in the card colour.
     */
    public Drawable getDialogBackgroundDrawable() {
        return new ColorDrawable(getCardviewBackgroundColor());
    }

    public Drawable getNavigationDrawable() {
        // mutate gives this drawable its own state, so the colour filter does not tint other users
        // of the same back-arrow resource.
        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.abc_ic_ab_back_material);
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable.setColorFilter(getToolbarTextColor(), PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }

    public void changeDrawableColor(ImageView imageView, int color) {
        // SRC_ATOP tints only the drawable's drawn pixels, so its shape stays.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public void setProgressBudget(TextView textView, ProgressBar progressBar, double spent, double budget) {
        // The percentage is rounded and capped at 100 for the bar, and a budget of zero or less
        // shows 0. Example: spent 150 of 100 gives 150, drawn as 100, in the overrun colour since
        // spent exceeds budget; with budget 0 any positive spending also takes that colour.
        int percentage = budget > 0 ? (int) Math.round(spent * 100 / budget) : 0;
        int color = spent > budget ? 0xFFD32F2F : getAccentColor();
        progressBar.setProgress(Math.min(percentage, 100));
        progressBar.setProgressTintList(ColorStateList.valueOf(color));
        textView.setTextColor(color);
    }

    // ********************************************* LAYOUTS

    private void setBackground(int id, int backgroundRes) {
        View view = find(id);
        if (view != null) {
            view.setBackgroundResource(backgroundRes);
        }
    }

    /**
     * The three main setters behave alike; they differ only in the kind of layout the caller
     * names.
     */
    public void setLayoutMain(int id) {
        setBackground(id, getBackgroundResource());
    }

    public void setRelativeLayoutMain(int id) {
        setBackground(id, getBackgroundResource());
    }

    public void setScrollMain(int id) {
        setBackground(id, getBackgroundResource());
    }

    public void setDialogLayout(int id) {
        setBackground(id, getDrawerBackgroundResource());
    }

    public void setDialogRelativeLayout(int id) {
        setBackground(id, getDrawerBackgroundResource());
    }

    public void setLayoutLine(int id) {
        setBackground(id, getRowBackgroundResource());
    }

    public CardView setCardView(int id) {
        CardView cardView = find(id);
        if (cardView != null) {
            cardView.setCardBackgroundColor(getCardviewBackgroundColor());
        }
        return cardView;
    }

    public Toolbar setToolbar(int id) {
        Toolbar toolbar = find(id);
        if (toolbar != null) {
            toolbar.setBackgroundResource(getToolbarBackgroundResource());
            toolbar.setTitleTextColor(getToolbarTextColor());
        }
        return toolbar;
    }

    public TabLayout setTabLayout(int id) {
        TabLayout tabLayout = find(id);
        if (tabLayout != null) {
            int textColor = getToolbarTextColor();
            tabLayout.setBackgroundResource(getToolbarBackgroundResource());
            // Masking the alpha byte to 0xAA fades unselected tabs while keeping their colour:
            // 0xFFFFFFFF becomes 0xAAFFFFFF.
            tabLayout.setTabTextColors(textColor & 0xAAFFFFFF, textColor);
            tabLayout.setSelectedTabIndicatorColor(textColor);
        }
        return tabLayout;
    }

    private ListView setList(int id, int backgroundRes) {
        ListView listView = find(id);
        if (listView != null) {
            listView.setBackgroundResource(backgroundRes);
            listView.setDivider(new ColorDrawable(getColor(getRowBackgroundResource())));
            listView.setDividerHeight(1);
        }
        return listView;
    }

    public ListView setListView(int id) {
        // Transparent background so the screen background set by setLayoutMain shows through;
        // dividers still use the row colour.
        return setList(id, android.R.color.transparent);
    }

    /**
     * Rows apart by a clear gap of the given dp.
     */
    public ListView setListView(int id, int space) {
        ListView listView = find(id);
        if (listView != null) {
            listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
            // dp to pixels: a space of 8 on a density 2.0 screen gives 16 px. Only the divider
            // changes; the background stays as the layout set it.
            listView.setDividerHeight(Math.round(space * context.getResources().getDisplayMetrics().density));
        }
        return listView;
    }

    public ListView setListDrawer(int id) {
        return setList(id, getDrawerBackgroundResource());
    }

    /**
     * Returns the view unstyled.
     */
    public RecyclerView setRecyclerView(int id) {
        return find(id);
    }

    // ********************************************* TEXTS

    private TextView setText(int id, int color) {
        TextView textView = find(id);
        if (textView != null) {
            textView.setTextColor(color);
        }
        return textView;
    }

    public TextView setTextView(int id) {
        return setText(id, getTextColor());
    }

    public TextView setTextDialog(int id) {
        return setText(id, getTextColor());
    }

    public TextView setTextDrawer(int id) {
        return setText(id, getTextColor());
    }

    public TextView setSpinner(int id) {
        return setText(id, getTextColor());
    }

    public TextView setCellNormal(int id) {
        return setText(id, getTextColor());
    }

    /**
     * Titles, totals, headers and Sunday cells take the accent; plain texts take the text colour.
     */
    public TextView setTitleDialog(int id) {
        return setText(id, getAccentColor());
    }

    public TextView setTextAccent(int id) {
        return setText(id, getAccentColor());
    }

    public TextView setTotalText(int id) {
        return setText(id, getAccentColor());
    }

    public TextView setCellSunday(int id) {
        return setText(id, getAccentColor());
    }

    public TextView setCalculatorTextResult(int id) {
        return setText(id, getAccentColor());
    }

    public void setHeaderText(int id) {
        setText(id, getAccentColor());
    }

    /**
     * Unlike the finders there is no null check, so the id must exist, and the search runs under
     * the given view, not root.
     */
    public TextView setSelector(View view, int id) {
        TextView textView = view.findViewById(id);
        textView.setTextColor(getTextColor());
        return textView;
    }

    public TextView setSelector(Dialog dialog, int id) {
        // Searches the dialog window's decor view, so it reaches dialog content that is not under
        // root.
        return setSelector(dialog.getWindow().getDecorView(), id);
    }

    public EditText setEditText(int id) {
        EditText editText = find(id);
        if (editText != null) {
            editText.setTextColor(getTextColor());
            // Hints take the discrete row-text colour so they differ from entered text.
            editText.setHintTextColor(getRowTextDiscreteColor());
        }
        return editText;
    }

    // ********************************************* BUTTONS AND IMAGES

    private Button setButton(int id, int backgroundColor, int textColor) {
        Button button = find(id);
        if (button != null) {
            // The disabled state comes first because a ColorStateList uses the first matching
            // entry and the empty set matches every state; reversed, disabled buttons would keep
            // the enabled colour.
            button.setBackgroundTintList(new ColorStateList(
                    new int[][]{{-android.R.attr.state_enabled}, {}},
                    new int[]{getRowTextDiscreteColor(), backgroundColor}));
            button.setTextColor(textColor);
        }
        return button;
    }

    public Button setButton(int id) {
        return setButton(id, getAccentColor(), getButtonTextColor());
    }

    public Button setButtonSave(int id) {
        return setButton(id);
    }

    public Button setCalculatorButtonOperator(int id) {
        return setButton(id);
    }

    public Button setCalculatorButtonNumber(int id) {
        // Number keys use the row background with normal text, unlike operator keys in the accent.
        return setButton(id, getColor(getRowBackgroundResource()), getTextColor());
    }

    private <T extends ImageView> T setImage(int id, int color) {
        T imageView = find(id);
        if (imageView != null) {
            changeDrawableColor(imageView, color);
        }
        return imageView;
    }

    public ImageView setImageView(int id) {
        return setImage(id, getTextColor());
    }

    public ImageView setCalculatorImageDelete(int id) {
        return setImage(id, getTextColor());
    }

    public ImageButton setImageButton(int id) {
        return setImage(id, getTextColor());
    }

    public ImageButton setImageButtonCell(int id) {
        return setImage(id, getAccentColor());
    }

    public ImageButton setActionButton(int id) {
        return setImage(id, getToolbarTextColor());
    }

    // ********************************************* CHECKS AND PROGRESS

    private <T extends CompoundButton> T setCompound(int id, int textColor) {
        T button = find(id);
        if (button != null) {
            button.setTextColor(textColor);
            // The box or thumb tint is the accent in every case; only the label colour varies.
            button.setButtonTintList(ColorStateList.valueOf(getAccentColor()));
        }
        return button;
    }

    public CheckBox setCheckBox(int id) {
        return setCompound(id, getTextColor());
    }

    public void setRadioButtonDialog(int id) {
        setCompound(id, getTextColor());
    }

    public Switch setSwitch(int id) {
        return setCompound(id, getTextColor());
    }

    public Switch setSwitchTitleDialog(int id) {
        return setCompound(id, getAccentColor());
    }

    /**
     * percentage goes to the bar as given, without the cap that setProgressBudget applies.
     */
    public ProgressBar setProgressDrawable(int id, int percentage) {
        ProgressBar progressBar = find(id);
        if (progressBar != null) {
            progressBar.setProgress(percentage);
            progressBar.setProgressTintList(ColorStateList.valueOf(getAccentColor()));
        }
        return progressBar;
    }
}

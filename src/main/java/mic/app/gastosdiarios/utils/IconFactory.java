/*
 * Maps icon names, as stored in the tables, to drawable resources for categories, accounts and
 * store packs. getList zips parallel name and drawable arrays into ModelIcon lists. The
 * constructor merges every list, including packs not yet bought, into one lookup map that both
 * resource getters read. Pack ids and purchase flags come from shared preferences at each call, so
 * getListIconPack and the sections built from it follow the current preferences.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelIcon;
import mic.app.gastosdiarios.models.ModelIconStore;
import mic.app.gastosdiarios.models.Section;

/**
 * The icons for categories and accounts: the free ones and the store packs. Tables keep the icon
 * name; this class gives its drawable.
 */
public class IconFactory {

    /**
     * Each names array pairs by index with the icon array below it, so the two must keep the same
     * length and order.
     */
    private static final String[] CATEGORY_NAMES = {"symbol_10", "food", "home", "health", "shopping", "salary"};
    private static final int[] CATEGORY_ICONS = {R.drawable.cat_symbol_10, R.drawable.utils_cat_food,
            R.drawable.utils_cat_home, R.drawable.utils_cat_health, R.drawable.utils_cat_shopping,
            R.drawable.utils_cat_salary};
    private static final String[] ACCOUNT_NAMES = {"cash", "cards", "bank", "savings"};
    private static final int[] ACCOUNT_ICONS = {R.drawable.utils_acc_cash, R.drawable.acc_cards,
            R.drawable.utils_acc_bank, R.drawable.utils_acc_savings};
    private static final String[] TRANSPORT_NAMES = {"car", "bus", "plane"};
    private static final int[] TRANSPORT_ICONS = {R.drawable.utils_pack_car, R.drawable.utils_pack_bus,
            R.drawable.utils_pack_plane};

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Name to drawable for every known icon; a name found in two lists keeps the value put last,
     * so pack icons win over account icons and account icons over category icons.
     */
    private final Map<String, Integer> resources = new HashMap<>();

    public IconFactory(Context context) {
        this.context = context;
        preferences = new Functions(context).getSharedPreferences();
        for (ModelIcon icon : getListCategoryModel()) resources.put(icon.getName(), icon.getResource());
        for (ModelIcon icon : getListAccountModel()) resources.put(icon.getName(), icon.getResource());
        for (ModelIconStore pack : getListIconPack()) {
            for (ModelIcon icon : pack.getIcons()) resources.put(icon.getName(), icon.getResource());
        }
    }

    /**
     * The loop runs over names, so an icons array shorter than names throws
     * ArrayIndexOutOfBoundsException.
     */
    private List<ModelIcon> getList(String[] names, int[] icons) {
        List<ModelIcon> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            list.add(new ModelIcon(names[i], icons[i]));
        }
        return list;
    }

    public List<ModelIcon> getListCategoryModel() {
        return getList(CATEGORY_NAMES, CATEGORY_ICONS);
    }

    public List<ModelIcon> getListAccountModel() {
        return getList(ACCOUNT_NAMES, ACCOUNT_ICONS);
    }

    /**
     * The store packs; each id is the product id and the preference key of its purchase.
     */
    public List<ModelIconStore> getListIconPack() {
        List<ModelIconStore> list = new ArrayList<>();
        // The product id can be overridden in preferences; that same id then keys the purchase
        // flag, which defaults to not purchased.
        String transportsId = preferences.getString("pack_icon_transports_id", "pack_icon_transports");
        list.add(new ModelIconStore(transportsId, context.getString(R.string.utils_pack_transports),
                getList(TRANSPORT_NAMES, TRANSPORT_ICONS), preferences.getBoolean(transportsId, false)));
        return list;
    }

    public List<Section> getSectionsFromPurchasedPacks() {
        List<Section> list = new ArrayList<>();
        for (ModelIconStore pack : getListIconPack()) {
            if (pack.isPurchased()) {
                list.add(new Section(pack.getTitle(), pack.getIcons()));
            }
        }
        return list;
    }

    /**
     * Both getters search the same merged map, so a category name also resolves as an account icon
     * and the reverse; they differ only in the fallback for an unknown or null name, which
     * HashMap.get returns as null.
     */
    public int getCategoryResource(String name) {
        Integer resource = resources.get(name);
        return resource != null ? resource : R.drawable.category_empty;
    }

    public int getAccountResource(String name) {
        Integer resource = resources.get(name);
        return resource != null ? resource : R.drawable.acc_cards;
    }
}

package mic.app.gastosdiarios.models;

import java.util.List;

/**
 * An icon pack of the store; its id is the product id and the preference key of the purchase.
 */
public class ModelIconStore {
    private final String id;
    private final String title;
    private final List<ModelIcon> icons;
    private boolean purchased;

    public ModelIconStore(String id, String title, List<ModelIcon> icons, boolean purchased) {
        this.id = id;
        this.title = title;
        this.icons = icons;
        this.purchased = purchased;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<ModelIcon> getIcons() {
        return icons;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}

package mic.app.gastosdiarios.models;

/**
 * A row of a category list: name, icon and whether it is the current one.
 */
public class ModelCategories {
    private final String category;
    private final int resource;
    private final boolean selected;

    public ModelCategories(String category, String sign, String account, int resource, boolean selected) {
        this.category = category;
        this.resource = resource;
        this.selected = selected;
    }

    public String getCategory() {
        return category;
    }

    public int getResource() {
        return resource;
    }

    public boolean isSelected() {
        return selected;
    }
}

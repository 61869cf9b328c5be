package mic.app.gastosdiarios.models;

/**
 * A row of the navigation drawer: a separator ("line") or an item with icon, title and a flag
 * for the screens that need the licence.
 */
public class ModelDrawer {
    private final String type;
    private int icon;
    private int item;
    private boolean pro;
    private boolean checked;

    public ModelDrawer(String type) {
        this.type = type;
    }

    public ModelDrawer(int icon, int item, boolean pro) {
        this.type = "item";
        this.icon = icon;
        this.item = item;
        this.pro = pro;
    }

    public boolean isLine() {
        return type.equals("line");
    }

    public int getIcon() {
        return icon;
    }

    public int getItem() {
        return item;
    }

    public boolean isPro() {
        return pro;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

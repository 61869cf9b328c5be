package mic.app.gastosdiarios.models;

/**
 * A row of the settings list: a section header (title only) or an option with icon, title and
 * description.
 */
public class ModelSettings {
    private final int image;
    private final int title;
    private final int description;
    private final boolean header;

    public ModelSettings(int image, int title, int description, boolean header) {
        this.image = image;
        this.title = title;
        this.description = description;
        this.header = header;
    }

    public int getImage() {
        return image;
    }

    public int getTitle() {
        return title;
    }

    public int getDescription() {
        return description;
    }

    public boolean isHeader() {
        return header;
    }
}

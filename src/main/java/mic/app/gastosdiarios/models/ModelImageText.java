package mic.app.gastosdiarios.models;

/**
 * A menu row: an icon with a string resource, or an icon with a plain text.
 */
public class ModelImageText {
    private final int image;
    private int string;
    private String text;
    private boolean checked;

    public ModelImageText(int image, int string) {
        this.image = image;
        this.string = string;
    }

    public ModelImageText(String text, int image) {
        this.text = text;
        this.image = image;
    }

    public int getImage() {
        return image;
    }

    public int getString() {
        return string;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

package mic.app.gastosdiarios.models;

import android.net.Uri;

/**
 * A photo of a record: a saved file name, a camera capture (name and Uri) or a gallery pick
 * (name, Uri and the time stamp that names its copy).
 */
public class ModelPhoto {
    private String name;
    private Uri uri;
    private String timeStamp;
    private boolean fromGallery;

    public ModelPhoto(String name) {
        this.name = name;
    }

    public ModelPhoto(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }

    public ModelPhoto(String name, Uri uri, String timeStamp) {
        this(name, uri);
        this.timeStamp = timeStamp;
        this.fromGallery = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getUri() {
        return uri;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public boolean isFromGallery() {
        return fromGallery;
    }
}

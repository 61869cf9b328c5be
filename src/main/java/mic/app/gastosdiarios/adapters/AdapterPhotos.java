package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.FileManager;

/**
 * The photos of a record, each read from the pictures folder by its file name.
 */
public class AdapterPhotos extends AdapterBaseList<String> {
    private final File folder;

    public AdapterPhotos(Context context, List<String> list) {
        super(context, list);
        this.folder = new FileManager(context).getFolderPictures();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        view = inflate(view, R.layout.row_photo, parent);
        // Camera pictures are decoded at a quarter of their size so a list of them fits in memory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        String path = new File(folder, list.get(position)).getPath();
        ((ImageView) view).setImageBitmap(BitmapFactory.decodeFile(path, options));
        return view;
    }
}

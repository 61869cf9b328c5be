package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.FileManager;

/**
 * The photos of a record, each read from the pictures folder by its file name.
 */
public class AdapterPhotos extends BaseAdapter {
    private final Context context;
    private final List<String> list;
    private final File folder;

    public AdapterPhotos(Context context, List<String> list) {
        this.context = context;
        this.list = list;
        this.folder = new FileManager(context).getFolderPictures();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_photo, parent, false);
        }
        // Camera pictures are decoded at a quarter of their size so a list of them fits in memory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        String path = new File(folder, list.get(position)).getPath();
        ((ImageView) view).setImageBitmap(BitmapFactory.decodeFile(path, options));
        return view;
    }
}

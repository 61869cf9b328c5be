package mic.app.gastosdiarios.adapters;

import android.content.Context;

import java.util.List;

import mic.app.gastosdiarios.models.ModelImageText;

/**
 * Backup places (device, server, Drive, Dropbox, email): text rows with their own brand icons.
 */
public class AdapterBackupOption extends AdapterImageText {

    public AdapterBackupOption(Context context, List<ModelImageText> list) {
        super(context, false, list, false);
    }
}

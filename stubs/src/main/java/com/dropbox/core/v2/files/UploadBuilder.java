// Replacement (stand-in) for the Dropbox SDK's UploadBuilder: writes a stream to a local file.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadBuilder {

    private final File file;
    private WriteMode mode = WriteMode.ADD;

    UploadBuilder(File file) {
        this.file = file;
    }

    public UploadBuilder withMode(WriteMode mode) {
        this.mode = mode;
        return this;
    }

    /**
     * Returns nothing, where the SDK's uploadAndFinish returns the uploaded file's FileMetadata.
     */
    public void uploadAndFinish(InputStream in) throws DbxException, IOException {
        if (file.exists() && mode != WriteMode.OVERWRITE) throw new DbxException("path/conflict/file/");
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        }
    }
}

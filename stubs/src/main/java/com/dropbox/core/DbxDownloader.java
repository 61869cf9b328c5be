// Replacement (stand-in) for the Dropbox SDK's DbxDownloader: copies a local file to a stream.
package com.dropbox.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbxDownloader {

    private final File file;

    public DbxDownloader(File file) {
        this.file = file;
    }

    public void download(OutputStream out) throws DbxException, IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        }
    }
}

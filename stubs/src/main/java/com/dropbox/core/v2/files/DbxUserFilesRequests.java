// Replacement (stand-in) for the Dropbox SDK's file requests, on a local folder standing for the Dropbox root.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DbxUserFilesRequests {

    private final File root;

    public DbxUserFilesRequests(File root) {
        this.root = root;
        root.mkdirs();
    }

    public ListFolderResult listFolder(String path) throws DbxException {
        File folder = existing(path);
        if (!folder.isDirectory()) throw new DbxException("path/not_folder/");
        List<Metadata> entries = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) entries.add(metadata(file));
        }
        // All entries come in one result, with no cursor and no flag for more entries, unlike the
        // SDK's ListFolderResult.
        return new ListFolderResult(entries);
    }

    public Metadata getMetadata(String path) throws DbxException {
        return metadata(existing(path));
    }

    public void deleteV2(String path) throws DbxException {
        File file = existing(path);
        // File.delete fails on a folder that is not empty, so such a folder gives this error here,
        // while Dropbox deletes a folder together with its contents.
        if (!file.delete()) throw new DbxException("path_write/disallowed_name/");
    }

    public DbxDownloader download(String path) throws DbxException {
        File file = existing(path);
        if (!file.isFile()) throw new DbxException("path/not_file/");
        return new DbxDownloader(file);
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(resolve(path));
    }

    private File existing(String path) throws DbxException {
        File file = resolve(path);
        if (!file.exists()) throw new DbxException("path/not_found/");
        return file;
    }

    // Dropbox paths ignore case, so each part is matched to an existing entry whatever its case.
    private File resolve(String path) {
        File file = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File next = new File(file, part);
            File[] files = file.listFiles();
            if (files != null) {
                for (File candidate : files) {
                    if (candidate.getName().equalsIgnoreCase(part)) next = candidate;
                }
            }
            file = next;
        }
        return file;
    }

    private Metadata metadata(File file) {
        String path = file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
        return new Metadata(file.equals(root) ? "" : file.getName(), path.toLowerCase(Locale.ROOT));
    }
}

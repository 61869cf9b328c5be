/*
 * Lays out the app's storage folders and moves files out of an app-named folder at the external
 * storage root into them. The constructor creates backups, documents and temporary under the
 * app-specific external files directory, plus a subfolder of DCIM. If the root folder exists,
 * searchFiles then sorts its contents: .db and .sqlite files go to backups, other files to
 * documents, and images to the DCIM subfolder with media-store entries. Temp files are deleted,
 * and emptied folders are removed afterwards. The public methods copy, sort and clean files for
 * callers such as BackupManager.
 */
package mic.app.gastosdiarios.files;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;

public class FileManager {

    private static final String TAG = "FILE_MANAGER";
    private final Context context;
    private final File folderApp;
    private final File folderTemp;
    private final File folderDCIM;

    public FileManager(Context context) {
        this.context = context;
        // These two point at the root folder named by R.string.app_folder and its temp child; they
        // are only read and emptied here, never created.
        this.folderApp = new File(getRootDirectory(), getFolderApp());
        this.folderTemp = new File(getRootDirectory(), getFolderApp() + "/temp");
        // createFolder uses mkdir, so each folder is made only if its parent already exists; a
        // failure is only logged.
        this.createFolder(getFolderStorage(), "backups");
        this.createFolder(getFolderStorage(), "documents");
        this.createFolder(getFolderStorage(), "temporary");
        this.folderDCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        this.createFolder(folderDCIM, getFolderApp());
        if (folderApp.exists()) {
            this.searchFiles();
        }
    }

    // Create a new folder
    private void createFolder(File file_storage, String folder) {
        File newFolder = new File(file_storage, "/" + folder);
        if (!newFolder.exists()) {
            if (newFolder.mkdir()) {
                Log.i(TAG, folder + " was created successfully!");
            } else {
                Log.i(TAG, folder + " could not be created!");
            }
        }
    }

    // Get the app folder name
    private String getFolderApp() {
        return context.getString(R.string.app_folder);
    }

    private File getFolderStorage() {
        return context.getExternalFilesDir(null);
    }

    private File getRootDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    // Move all files
    private void moveFiles(List<String> files, String folderFrom, String folderTo) {
        // Each file is copied and the source deleted only when the copy succeeded, so a failed
        // copy leaves the original in place.
        Log.i(TAG, "moveFiles() -> " + folderTo);
        for (String file : files) {
            File fileFrom = new File(getRootDirectory(), folderFrom + "/" + file);
            File fileTo = new File(getFolderStorage(), folderTo + "/" + file);
            if (copyFile(fileFrom, fileTo)) {
                fileFrom.delete();
            }
        }
    }

    // Move all pictures
    private void movePictures(List<String> files) {
        Log.i(TAG, "movePictures() -> Pictures");
        for (String file : files) {
            File fileFrom = new File(getRootDirectory(), getFolderApp() + "/images/" + file);
            File fileTo = new File(getFolderPictures(), file);

            if (copyFile(fileFrom, fileTo)) {
                // Both the old and the new path get a media-store row before the source is
                // deleted.
                updateGallery(fileFrom);
                updateGallery(fileTo);
                fileFrom.delete();
            }
        }
    }

    // Search all files and move it to each folder
    private void searchFiles() {
        Log.i(TAG, "searchFiles():");
        List<String> backups = new ArrayList<>();
        List<String> documents = new ArrayList<>();
        List<String> images = new ArrayList<>();
        List<String> temporary = new ArrayList<>();

        try {
            File[] appFiles = folderApp.listFiles();
            // listFiles returns null when the folder is missing or not a directory. requireNonNull
            // turns that into a NullPointerException caught below, so a missing folder just leaves
            // its list empty.
            for (File appFile : Objects.requireNonNull(appFiles)) {
                String file_name = appFile.getName();
                // Only plain files are sorted here; subfolders such as images and temp are handled
                // separately below.
                if (appFile.isFile()) {
                    if (file_name.contains(".db") || file_name.contains(".sqlite")) {
                        backups.add(file_name);
                    } else {
                        documents.add(file_name);
                    }
                }
            }
        } catch (NullPointerException ne) {
            FirebaseCrashlytics.getInstance().recordException(ne);
            Log.i(TAG, "No app folder!");
        }

        File folderImages = new File(getRootDirectory(), getFolderApp() + "/images");
        try {
            File[] imageFiles = folderImages.listFiles();
            // Every entry of the images folder is taken, directories included.
            for (File imageFile : Objects.requireNonNull(imageFiles)) {
                images.add(imageFile.getName());
            }
        } catch (NullPointerException ne) {
            FirebaseCrashlytics.getInstance().recordException(ne);
            Log.i(TAG, "No images folder!");
        }

        try {
            File[] tempFiles = folderTemp.listFiles();
            for (File tempFile : Objects.requireNonNull(tempFiles)) {
                temporary.add(tempFile.getName());
            }
        } catch (NullPointerException ne) {
            FirebaseCrashlytics.getInstance().recordException(ne);
            Log.i(TAG, "No temp folder!");
        }

        if (!backups.isEmpty()) {
            moveFiles(backups, getFolderApp(), "backups");
        }
        if (!documents.isEmpty()) {
            moveFiles(documents, getFolderApp(), "documents");
        }
        if (!images.isEmpty()) {
            movePictures(images);
        }
        if (!temporary.isEmpty()) {
            // Temp files are deleted rather than moved; the folder itself stays until a later run
            // finds it empty.
            File[] temp = folderTemp.listFiles();
            for (File file : Objects.requireNonNull(temp)) {
                file.delete();
            }
        }

        // File.delete removes a directory only when it is empty, so these deletions fail quietly
        // while anything remains inside.
        if (images.isEmpty()) {
            folderImages.delete();
        }

        if (temporary.isEmpty()) {
            folderTemp.delete();
        }

        // The root folder is tried only when it held no plain files; its images or temp subfolders
        // may still keep it from being deleted.
        if (documents.isEmpty() && backups.isEmpty()) {
            folderApp.delete();
        }

    }

    // Clean folder backups
    public void cleanFolderBackups() {
        Log.i(TAG, "cleanFolderBackup()");
        if (getFolderBackups().exists()) {
            // Files are sorted newest first, and only names of 20 or more characters count.
            // database-YYYY-MM-DD.sqlite from BackupManager has 26, while database.sqlite has 15
            // and is never removed.
            File[] files = sortFilesByDate(getFolderBackups().listFiles());
            if (files != null && files.length > 0) {
                List<File> file_list = new ArrayList<>();
                for (File file : files) {
                    if (file.getName().length() >= 20) {
                        Log.i(TAG, file.getName() + ": " + file.getName().length());
                        file_list.add(file);
                    }
                }

                for (int i = 0; i < file_list.size(); i++) {
                    // Indices 0 to 7 are kept, so the eight newest qualifying backups survive;
                    // with 10 of them, indices 8 and 9, the two oldest, are deleted.
                    if (i > 7) {
                        file_list.get(i).delete();
                    }
                }
            }
        }
    }

    public void cleanFolderTemporary() {
        Log.i(TAG, "cleanFolderTemp()");
        if (getFolderTemporary().exists()) {
            try {
                // The sorted array only serves the empty check; deletion runs over a fresh listing
                // and skips subfolders.
                File[] files = sortFilesByDate(getFolderTemporary().listFiles());
                if (files != null && files.length > 0) {
                    File[] tempFiles = getFolderTemporary().listFiles();
                    for (File file : Objects.requireNonNull(tempFiles)) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.i(TAG, "Error: " + e.getMessage());
            }
        }
    }

    // Copy a file
    public boolean copyFile(File fileFrom, File fileTo) {
        boolean result;
        Log.i(TAG, "copyFile()");
        try {
            // FileOutputStream truncates the target, so an existing file is fully replaced.
            // transferFrom writes from position 0 for up to the source's size, and the
            // try-with-resources closes both channels. Any exception, including a missing source,
            // returns false.
            if (!fileTo.exists()) {
                fileTo.createNewFile();
            }
            try (FileChannel source = new FileInputStream(fileFrom).getChannel();
                 FileChannel destiny = new FileOutputStream(fileTo).getChannel()) {
                destiny.transferFrom(source, 0, source.size());
            }
            result = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "error: " + e.getMessage());
            Log.e(TAG, "source: " + fileFrom.getAbsolutePath());
            Log.e(TAG, "target: " + fileTo.getAbsolutePath());
            result = false;
        }
        return result;
    }


    // Get folder backups
    public File getFolderBackups() {
        // Each getter builds a new File from the current storage path on every call, without
        // creating the folder.
        return new File(getFolderStorage(), "/backups");
    }

    // Get folder documents
    public File getFolderDocuments() {
        return new File(getFolderStorage(), "/documents");
    }

    // Get folder pictures
    public File getFolderPictures() {
        return new File(folderDCIM, "/" + getFolderApp());
    }

    // Get folder temporary
    public File getFolderTemporary() {
        return new File(getFolderStorage(), "/temporary");
    }

    // Sort list of files by lastModified date
    public File[] sortFilesByDate(File[] files) {
        if (files != null && files.length > 0) {
            // Sorts the array in place by descending lastModified, newest first; null or empty
            // arrays are returned untouched.
            Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        }
        return files;
    }

    // Update the photo gallery
    public boolean updateGallery(File file) {
        Log.i(TAG, "updateGallery");
        // Inserts a media-store image row holding the file name as title and image/jpeg as MIME
        // type; returns false when the resolver yields no Uri.
        boolean result = true;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            Log.i(TAG, "file: " + uri + " was added to gallery!");
        } else {
            result = false;
            Log.i(TAG, "could not insert file in gallery!");
        }
        return result;
    }
}

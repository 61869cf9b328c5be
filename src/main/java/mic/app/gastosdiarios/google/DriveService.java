package mic.app.gastosdiarios.google;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A utility for performing read/write operations on Drive files via
 * the REST API and a Google Sign-in account.
 */
class DriveService {

    private static final String TAG = "DRIVE_API_REST";
    /**
     * All Drive calls share one background thread, so tasks run one at a time in submission order.
     * Deletions queued after an upload start only once the upload finishes.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive driveClient;

    DriveService(Drive driveClient) {
        this.driveClient = driveClient;
    }

    /**
     * Create a file in folder
     *
     * @param fileName File name
     * @param fileSource Local file path
     * @param folderId Folder id
     * @return Task
     */
    Task<String> createFileAsync(final String fileName, final String fileSource, final String folderId) {
        return Tasks.call(executor, () -> {
            File metadata = new File()
                    .setParents(Collections.singletonList(folderId))
                    .setMimeType("text/plain")
                    .setName(fileName);

            java.io.File fileContent = new java.io.File(fileSource);

            // A missing local file fails the task, so the failure listener reports it.
            if (!fileContent.exists()) {
                Log.i(TAG, "File not found: " + fileContent);
                throw new FileNotFoundException(fileContent.toString());
            }

            FileContent mediaContent = new FileContent("text/plain", fileContent);

            // This is a blocking network call. Any IOException it throws becomes the failure of
            // the returned task.
            File googleFile = driveClient.files()
                    .create(metadata, mediaContent)
                    .execute();

            return googleFile.getId();
        });
    }

    /**
     * Create a folder on the root of user account
     *
     * @param folderName Folder name
     * @return Task
     */
    Task<String> createFolderAsync(final String folderName) {
        return Tasks.call(executor, () -> {
            File metadata = new File()
                    .setParents(Collections.singletonList("root"))
                    .setMimeType("application/vnd.google-apps.folder")
                    .setName(folderName);

            File googleFile = driveClient.files().create(metadata).execute();
            // Throwing here, rather than returning null, routes the problem to the caller's
            // failure listener.
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            return googleFile.getId();
        });
    }

    /**
     * Delete file on Google Drive
     *
     * @param fileId File id
     * @return Task
     */
    Task<Void> deleteFileAsync(final String fileId) {
        return Tasks.call(executor, new DeleteFileCallable(this, fileId));
    }

    /**
     * Download a file from Google Drive
     *
     * @param fileDestination Where to store datas on smartphone "new java.io.File(...)"
     * @param fileId Google Drive fileId
     * @return Task
     */
    Task<Void> downloadFileAsync(final java.io.File fileDestination, final String fileId) {
        return Tasks.call(executor, new DownloadFileCallable(this, fileDestination, fileId));
    }

    /**
     * Overwrite an existing file at the given location with local file source
     *
     * @param fileName File name
     * @param fileSource Local file path
     * @param folderId Folder id
     * @param fileId File id that will be replaced on Google Drive
     * @return Task
     */
    Task<String> overwriteFileAsync(final String fileName, final String fileSource, final String folderId, final String fileId) {
        // The remote file is deleted only after the new one is saved. A missing source or a failed
        // upload fails the task and leaves that remote copy in place.
        return Tasks.call(executor, () -> {
            // --------------------------------------------
            // Save new file
            // --------------------------------------------
            File metadata = new File()
                    .setParents(Collections.singletonList(folderId))
                    .setMimeType("text/plain")
                    .setName(fileName);

            java.io.File fileContent = new java.io.File(fileSource);

            if (!fileContent.exists()) {
                Log.i(TAG, "File not found: " + fileContent);
                throw new FileNotFoundException(fileContent.toString());
            }

            FileContent mediaContent = new FileContent("text/plain", fileContent);
            File googleFile = driveClient.files()
                    .create(metadata, mediaContent)
                    .execute();

            // --------------------------------------------
            // Delete existing file
            // --------------------------------------------
            driveClient.files().delete(fileId).execute();

            return googleFile.getId();
        });
    }

    /**
     * List files on folder
     *
     * @param folderId Folder id from where to list all files
     * @return Task
     */
    Task<FileList> queryFilesAsync(String folderId) {
        // Only plain-text files whose parents include folderId match. The id is pasted into the
        // query text as is, so it must not contain a single quote.
        return Tasks.call(executor, () -> driveClient.files().list()
                .setQ("mimeType='text/plain' and '" + folderId + "' in parents")
                .setSpaces("drive")
                .execute());
    }

    /**
     * Query every folder visible to the app
     *
     * @return Task
     */
    Task<FileList> queryFoldersAsync() {
        // There is no parent or space filter. Every folder the granted scope exposes is returned,
        // wherever it sits.
        return Tasks.call(executor, () -> driveClient.files()
                .list()
                .setQ("mimeType='application/vnd.google-apps.folder'")
                .execute());
    }

    /**
     * Delete file on Google Drive, blocking
     *
     * @param fileId File id
     * @return null
     */
    public Void deleteFile(String fileId) {
        // The call() of the Callable wrappers declares no exceptions. Rethrowing through
        // sneakyThrow keeps the original IOException as the task failure instead of wrapping it.
        try {
            driveClient.files().delete(fileId).execute();
            return null;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Download a file from Google Drive, blocking
     *
     * @param fileDestination Where to store the data
     * @param fileId Google Drive fileId
     * @return null
     */
    public Void downloadFile(java.io.File fileDestination, String fileId) {
        // Opening the stream creates or truncates the destination before any byte arrives.
        // try-with-resources closes it even when the download throws.
        try (FileOutputStream outputStream = new FileOutputStream(fileDestination)) {
            driveClient.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            return null;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is erased at run time, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) throwable;
    }
}

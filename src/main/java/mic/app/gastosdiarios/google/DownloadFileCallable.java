/*
 * Wraps a blocking DriveService.downloadFile call as a Callable that writes the Drive file with
 * the given id into the given local file, so it runs on the service's executor.
 */
package mic.app.gastosdiarios.google;

import java.io.File;
import java.util.concurrent.Callable;

public final class DownloadFileCallable implements Callable {
    public final DriveService service;
    public final File file;
    public final String fileId;

    public DownloadFileCallable(DriveService service, File file, String fileId) {
        this.service = service;
        this.file = file;
        this.fileId = fileId;
    }

    @Override
    public final Object call() {
        return service.downloadFile(file, fileId);
    }
}

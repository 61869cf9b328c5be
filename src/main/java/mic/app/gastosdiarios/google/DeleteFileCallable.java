/*
 * Wraps a blocking DriveService.deleteFile call for one file id as a Callable, so DriveService can
 * run it on its executor.
 */
package mic.app.gastosdiarios.google;

import java.util.concurrent.Callable;

public final class DeleteFileCallable implements Callable {
    public final DriveService service;
    public final String fileId;

    public DeleteFileCallable(DriveService service, String fileId) {
        this.service = service;
        this.fileId = fileId;
    }

    @Override
    public final Object call() {
        return service.deleteFile(fileId);
    }
}

/*
 * Describes one backup copy in any of four forms. A local File gives its name and last-modified
 * time. Name, date and format come as given, with or without a file id. A server backup keeps its
 * id, creation date and creating version. Fields a constructor does not set remain "".
 */
package mic.app.gastosdiarios.models;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A backup copy on the device, Dropbox, Drive or the backup server. For a server backup the date
 * is its creation date and the format the version that created it.
 */
public class ModelFileBackup {
    private String fileName = "";
    private String fileDate = "";
    private String fileFormat = "";
    private String fileId = "";
    private String idBackup = "";

    public ModelFileBackup(File file, String fileFormat) {
        this.fileName = file.getName();
        // Formats the modification time as yyyy-MM-dd HH:mm in the device time zone; Locale.US
        // keeps the digits and separators fixed whatever the user's locale.
        this.fileDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(file.lastModified()));
        this.fileFormat = fileFormat;
    }

    public ModelFileBackup(String fileName, String fileDate, String fileFormat, int size) {
        this.fileName = fileName;
        this.fileDate = fileDate;
        this.fileFormat = fileFormat;
    }

    /**
     * Reuses the name/date/format constructor, then adds the id.
     */
    public ModelFileBackup(String fileName, String fileDate, String fileFormat, String fileId) {
        this(fileName, fileDate, fileFormat, 0);
        this.fileId = fileId;
    }

    /**
     * fileName and fileId stay "", so a server backup is known by its idBackup.
     */
    public ModelFileBackup(String idBackup, String dateCreation, String createdIn) {
        this.idBackup = idBackup;
        this.fileDate = dateCreation;
        this.fileFormat = createdIn;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileDate() {
        return fileDate;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public String getFileId() {
        return fileId;
    }

    public String getIdBackup() {
        return idBackup;
    }
}

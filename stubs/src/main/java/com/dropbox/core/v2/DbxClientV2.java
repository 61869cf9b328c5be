// Replacement (stand-in) for the Dropbox SDK's DbxClientV2: the account's files are kept in a local folder.
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.users.DbxUserUsersRequests;

import java.io.File;

public class DbxClientV2 {

    private final DbxUserFilesRequests files;
    private final DbxUserUsersRequests users = new DbxUserUsersRequests();

    // folder: the local folder standing for the account's Dropbox root
    public DbxClientV2(DbxRequestConfig config, String accessToken, String folder) {
        files = new DbxUserFilesRequests(new File(folder));
    }

    public DbxUserFilesRequests files() {
        return files;
    }

    public DbxUserUsersRequests users() {
        return users;
    }
}

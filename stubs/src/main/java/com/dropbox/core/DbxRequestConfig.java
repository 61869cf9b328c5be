// Replacement (stand-in) for the Dropbox SDK's DbxRequestConfig (the local folder needs no client settings).
package com.dropbox.core;

public class DbxRequestConfig {

    public DbxRequestConfig(String clientIdentifier) {
    }
}

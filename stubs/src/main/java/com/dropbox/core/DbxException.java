// Replacement (stand-in) for the Dropbox SDK's DbxException.
package com.dropbox.core;

public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }
}

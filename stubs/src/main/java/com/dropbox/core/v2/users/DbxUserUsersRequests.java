// Replacement (stand-in) for the Dropbox SDK's user requests: the local account's email is System property gastos.account.email.
package com.dropbox.core.v2.users;

import com.dropbox.core.DbxException;

public class DbxUserUsersRequests {

    public FullAccount getCurrentAccount() throws DbxException {
        return new FullAccount(System.getProperty("gastos.account.email", "user@localhost"));
    }
}

// Replacement (stand-in) for the Dropbox SDK's FullAccount: the linked local account.
package com.dropbox.core.v2.users;

public class FullAccount {

    private final String email;

    FullAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}

// Stand-in for what GoogleAccountCredential needs of play-services-auth: a token for the local account.
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) {
        return "local-token-" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}

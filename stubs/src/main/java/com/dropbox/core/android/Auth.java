// Stand-in for Dropbox sign-in: links a local account; its token is ready once authentication has started.
package com.dropbox.core.android;

import android.content.Context;
import android.content.Intent;

public class Auth {

    private static String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = "local-" + appKey;
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    public static String getOAuth2Token() {
        return token;
    }
}

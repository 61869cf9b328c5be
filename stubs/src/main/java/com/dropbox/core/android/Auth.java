// Stand-in for Dropbox sign-in: links a local account; its token is ready once the sign-in screen (AuthActivity) has run.
package com.dropbox.core.android;

import android.content.Context;
import android.content.Intent;

public class Auth {

    static String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = null;
        context.startActivity(new Intent(context, AuthActivity.class).putExtra("key", appKey));
    }

    public static String getOAuth2Token() {
        return token;
    }
}

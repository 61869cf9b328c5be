// Stand-in for the Dropbox authorisation screen: the local account needs no consent, so it links it and closes at once.
package com.dropbox.core.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Auth.token = "local-" + getIntent().getStringExtra("key");
        finish();
    }
}

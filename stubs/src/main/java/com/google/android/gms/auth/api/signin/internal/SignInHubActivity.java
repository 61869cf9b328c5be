// Stand-in for the Google Sign-In screen: signs the local account in at once and returns it.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = GoogleSignIn.accountEmail();
        getSharedPreferences(GoogleSignIn.PREFERENCES, MODE_PRIVATE).edit().putString(GoogleSignIn.EXTRA_EMAIL, email).apply();
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email));
        finish();
    }
}

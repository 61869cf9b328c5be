// Stand-in for Google Sign-In: signs in one local account whose email is System property gastos.account.email.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {

    public static final String PREFERENCES = "google_sign_in";
    public static final String EXTRA_EMAIL = "email";
    private static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Null data, or data without the email extra, still gives a successful task with
        // accountEmail(), where Google Sign-In returns a failed task.
        String email = data != null ? data.getStringExtra(EXTRA_EMAIL) : null;
        lastAccount = new GoogleSignInAccount(email != null ? email : accountEmail());
        return Tasks.forResult(lastAccount);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        if (lastAccount != null) return lastAccount;
        String email = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(EXTRA_EMAIL, null);
        return email != null ? new GoogleSignInAccount(email) : null;
    }

    public static String accountEmail() {
        return System.getProperty("gastos.account.email", "user@localhost");
    }
}

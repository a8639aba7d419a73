// Stand-in for Play services' GoogleSignInClient. It signs in the one local account named by the
// Java system properties stubs.account.id, stubs.account.name and stubs.account.email.
//
// How the result arrives: getSignInIntent() already holds the answer (RESULT_OK and the account,
// or RESULT_CANCELED when stubs.account.id is not set). The app starts it with
// startActivityForResult(intent, RC_SIGN_IN); the AppCompatActivity stand-in does not start it but
// hands it back to the activity's onActivityResult with that request code (posted on the main
// Looper), where the app calls GoogleSignIn.getSignedInAccountFromIntent(data).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    static final String EXTRA_ID = "stubs.account.id";
    static final String EXTRA_NAME = "stubs.account.name";
    static final String EXTRA_EMAIL = "stubs.account.email";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent();
        String id = System.getProperty("stubs.account.id");
        if (id == null) {
            intent.putExtra(AppCompatActivity.EXTRA_STUB_RESULT_CODE, Activity.RESULT_CANCELED);
        } else {
            intent.putExtra(AppCompatActivity.EXTRA_STUB_RESULT_CODE, Activity.RESULT_OK);
            intent.putExtra(EXTRA_ID, id);
            intent.putExtra(EXTRA_NAME, System.getProperty("stubs.account.name"));
            intent.putExtra(EXTRA_EMAIL, System.getProperty("stubs.account.email"));
        }
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.sLastAccount = null;
        return new Task<Void>(null, null);
    }
}

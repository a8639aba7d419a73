// Stand-in for Play services' GoogleSignIn (see GoogleSignInClient for how sign-in is answered).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    static GoogleSignInAccount sLastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** With no account in the data the sign-in was cancelled: the task holds an ApiException. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(GoogleSignInClient.EXTRA_ID) == null) {
            return new Task<GoogleSignInAccount>(null, new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        sLastAccount = new GoogleSignInAccount(data.getStringExtra(GoogleSignInClient.EXTRA_ID),
                data.getStringExtra(GoogleSignInClient.EXTRA_NAME),
                data.getStringExtra(GoogleSignInClient.EXTRA_EMAIL));
        return new Task<GoogleSignInAccount>(sLastAccount, null);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastAccount;
    }
}

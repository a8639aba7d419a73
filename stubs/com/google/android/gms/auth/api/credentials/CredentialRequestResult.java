// Stand-in for Play services' Smart Lock CredentialRequestResult.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Status;

public class CredentialRequestResult {

    private final Status mStatus;

    CredentialRequestResult(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}

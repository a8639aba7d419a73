// Stand-in for Play services' ApiException.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final Status mStatus;

    public ApiException(Status status) {
        super("status " + status.getStatusCode());
        mStatus = status;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }
}

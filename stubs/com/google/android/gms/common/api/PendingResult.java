// Stand-in for Play services' PendingResult: the stand-in APIs have their result at once and hand
// it to the callback when it is set.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}

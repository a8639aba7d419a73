// Stand-in for Play services' ResolvingResultCallbacks. The in-memory Smart Lock stand-in never
// asks the user to confirm a save, so a result is either a success or an unresolvable failure.
package com.google.android.gms.common.api;

import android.app.Activity;

public abstract class ResolvingResultCallbacks<R extends Status> implements ResultCallback<R> {

    protected ResolvingResultCallbacks(Activity activity, int requestCode) {
    }

    public abstract void onSuccess(R result);

    public abstract void onUnresolvableFailure(Status status);

    @Override
    public final void onResult(R result) {
        if (result.isSuccess()) {
            onSuccess(result);
        } else {
            onUnresolvableFailure(result);
        }
    }
}

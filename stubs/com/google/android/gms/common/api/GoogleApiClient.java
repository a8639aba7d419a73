// Stand-in for Play services' GoogleApiClient. An auto-managed client "connects" at once:
// onConnected is posted on the main Looper when it is built.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    private final Context mContext;

    private GoogleApiClient(Context context) {
        mContext = context;
    }

    /** Used by the stand-in APIs to keep their data per application. */
    public Context getContext() {
        return mContext;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private final Context mContext;
        private ConnectionCallbacks mCallbacks;
        private boolean mAutoManage;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public Builder enableAutoManage(Activity activity, int clientId,
                OnConnectionFailedListener failedListener) {
            mAutoManage = true;
            return this;
        }

        /** The stand-in APIs need no setup; any API is accepted. */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(mContext);
            final ConnectionCallbacks callbacks = mCallbacks;
            if (mAutoManage && callbacks != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onConnected(null);
                    }
                });
            }
            return client;
        }
    }
}

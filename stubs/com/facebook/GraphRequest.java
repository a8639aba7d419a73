// Stand-in for the Facebook SDK's GraphRequest, answered locally on the main Looper. "me" answers
// {id, name, email, gender} of the local account (Java system properties stubs.account.id,
// stubs.account.name, stubs.account.email, stubs.account.gender, default "male"); the friends list
// is empty. When the request's token is no longer the current one, both answer null.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mObjectCallback;
    private final GraphJSONArrayCallback mArrayCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback objectCallback,
            GraphJSONArrayCallback arrayCallback) {
        mAccessToken = accessToken;
        mObjectCallback = objectCallback;
        mArrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    /** The fields asked for are not looked at. */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean valid = mAccessToken != null && mAccessToken == AccessToken.getCurrentAccessToken();
                if (mObjectCallback != null) {
                    mObjectCallback.onCompleted(valid ? me() : null, new GraphResponse());
                } else {
                    mArrayCallback.onCompleted(valid ? new JSONArray() : null, new GraphResponse());
                }
            }
        });
    }

    private JSONObject me() {
        try {
            JSONObject me = new JSONObject();
            me.put("id", mAccessToken.getUserId());
            me.put("name", System.getProperty("stubs.account.name"));
            me.put("email", System.getProperty("stubs.account.email"));
            me.put("gender", System.getProperty("stubs.account.gender", "male"));
            return me;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}

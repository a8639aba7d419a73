// Stand-in for the Facebook SDK's CallbackManager: it passes an activity result to the callback
// registered for its request code (the LoginManager stand-in registers one).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;

public class CallbackManager {

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final HashMap<Integer, Callback> mCallbacks = new HashMap<Integer, Callback>();

    private CallbackManager() {
    }

    public void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = mCallbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}

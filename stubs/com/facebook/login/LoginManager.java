// Stand-in for the Facebook SDK's LoginManager. It logs in the one local account named by the Java
// system property stubs.account.id (the Graph "me" stand-in adds name, e-mail and gender); with no
// stubs.account.id set the login is cancelled.
//
// How the result arrives: logInWithReadPermissions starts an intent that already holds the answer
// with startActivityForResult(intent, REQUEST_CODE); the AppCompatActivity stand-in hands it back
// to the activity's onActivityResult (posted on the main Looper), where the app passes it to
// callbackManager.onActivityResult. The callback registered here then sets the current
// AccessToken and calls the app's FacebookCallback: onSuccess, or onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final int REQUEST_CODE = 4200;
    private static final String EXTRA_ID = "stubs.account.id";

    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String id = data == null ? null : data.getStringExtra(EXTRA_ID);
                if (resultCode != Activity.RESULT_OK || id == null) {
                    callback.onCancel();
                    return;
                }
                AccessToken token = new AccessToken("stub-fb-token-" + id, id);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult());
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent();
        String id = System.getProperty("stubs.account.id");
        if (id == null) {
            intent.putExtra(AppCompatActivity.EXTRA_STUB_RESULT_CODE, Activity.RESULT_CANCELED);
        } else {
            intent.putExtra(AppCompatActivity.EXTRA_STUB_RESULT_CODE, Activity.RESULT_OK);
            intent.putExtra(EXTRA_ID, id);
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}

// Stand-in for the Facebook SDK's AccessToken. The current token is null until a login through the
// LoginManager stand-in succeeds; LoginManager.logOut() clears it.
package com.facebook;

import java.util.Date;

public class AccessToken {

    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private Date mLastRefresh = new Date();

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public static void refreshCurrentAccessTokenAsync() {
        if (sCurrent != null) {
            sCurrent.mLastRefresh = new Date();
        }
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Date getLastRefresh() {
        return mLastRefresh;
    }
}

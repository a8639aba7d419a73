// Stand-in for the Google Analytics Tracker (Play services): no network, it keeps the last hit in
// memory so a test can see what was sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private String mScreenName;
    private Map<String, String> mLastHit;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        mLastHit = new HashMap<String, String>(hit);
        if (mScreenName != null) {
            mLastHit.put("screen", mScreenName);
        }
    }

    public synchronized Map<String, String> getLastHit() {
        return mLastHit;
    }
}

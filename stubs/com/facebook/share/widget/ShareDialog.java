// Stand-in for the Facebook SDK's ShareDialog: shows nothing, it keeps the last content shared so
// a test can see it.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public static ShareLinkContent lastShared;

    public static void show(Activity activity, ShareLinkContent content) {
        lastShared = content;
    }
}

// Stand-in for the Google Mobile Ads NativeAd (Play services): only its Image type.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class NativeAd {

    public static abstract class Image {

        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }
}

// Stand-in for the Google Mobile Ads NativeCustomTemplateAd (Play services). The AdLoader stand-in
// never delivers one; the type is here for the code that reads an ad when there is one.
package com.google.android.gms.ads.formats;

import java.util.List;

public interface NativeCustomTemplateAd {

    List<String> getAvailableAssetNames();

    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    void performClick(String assetName);

    void recordImpression();

    interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }

    /** The app passes null for it. */
    interface OnCustomClickListener {
    }
}

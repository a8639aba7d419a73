// Stand-in for the Google Mobile Ads AdLoader (Play services): it never delivers an ad. The app
// registers no failure listener, so loading simply ends with no ad and getAd() stays null.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

public class AdLoader {

    public void loadAd(PublisherAdRequest request) {
    }

    public static class Builder {

        public Builder(Context context, String adUnitId) {
        }

        public Builder forCustomTemplateAd(String templateId,
                NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener loadedListener,
                NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader();
        }
    }
}

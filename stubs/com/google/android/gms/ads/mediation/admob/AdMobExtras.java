// Stand-in for the Google Mobile Ads AdMobExtras (Play services).
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public class AdMobExtras {

    public AdMobExtras(Bundle extras) {
    }
}

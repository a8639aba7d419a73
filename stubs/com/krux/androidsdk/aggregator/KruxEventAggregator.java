// Stand-in for Krux's KruxEventAggregator: sends no events and finds no segments, so the segments
// callback is never called.
package com.krux.androidsdk.aggregator;

import android.content.Context;
import android.os.Bundle;

public class KruxEventAggregator {

    public static void initialize(Context context, String configId, KruxSegments segments, boolean debug) {
    }

    public static void fireEvent(String eventUid, Bundle attributes) {
    }
}

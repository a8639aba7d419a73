// Stand-in for Krux's segments callback.
package com.krux.androidsdk.aggregator;

public interface KruxSegments {

    void getSegments(String segmentIds);
}

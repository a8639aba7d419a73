// Stand-in for comScore Analytics: measures nothing.
package com.comscore;

import android.content.Context;

public class Analytics {

    private static final Configuration sConfiguration = new Configuration();

    public static Configuration getConfiguration() {
        return sConfiguration;
    }

    public static void start(Context context) {
    }

    public static class Configuration {

        public void addClient(PublisherConfiguration configuration) {
        }
    }
}

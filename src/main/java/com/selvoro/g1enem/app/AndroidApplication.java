/*
 * Holds process-wide session state (tokens, badge data, player info, tags) that activities read
 * and write after casting getApplication(). onCreate runs once per process: it starts crash
 * reporting, stores the application context in a static field, initialises the database, starts
 * the analytics SDKs, creates the notification channel and loads the FCM device token.
 * getDefaultTracker builds one shared Google Analytics tracker on first use. sendKruxData sends
 * playerInfo fields to the segment aggregator no more than once every two hours, so playerInfo
 * must be set before it is called.
 */
package com.selvoro.g1enem.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.krux.androidsdk.aggregator.KruxEventAggregator;
import com.krux.androidsdk.aggregator.KruxSegments;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidApplication extends Application {

    public static final String TAG = "Application";

    public String token;
    public String deviceToken;
    public JSONObject badgeStats;
    public JSONArray badges;
    public JSONArray enigmaSchedule;
    public JSONObject playerInfo;
    public Boolean enableSponsorBonus;
    public HashMap<String, HashSet<String>> tags;

    private FirebaseAnalytics mFirebaseAnalytics;

    private static Context context;

    private Tracker mTracker;

    /**
     * Synchronized so that two first calls made at the same time cannot create two trackers; every
     * later call returns the same instance.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        // The static context is assigned before anything else uses it; sendKruxData reads it, so
        // that method only works after onCreate has run.
        context = getApplicationContext();
        DB.initDatabase(context, this);

        //Comscore
        PublisherConfiguration myPublisherConfig =
                new PublisherConfiguration.Builder()
                        .publisherId("YOUR_COMSCORE_PUBLISHER_ID")
                        .publisherSecret("YOUR_COMSCORE_PUBLISHER_SECRET")
                        .applicationName("G1 Enem")
                        .usagePropertiesAutoUpdateMode(20500)
                        .build();

        Analytics.getConfiguration().addClient(myPublisherConfig);
        Analytics.start(getApplicationContext());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The aggregator calls this back with the segment id string, which is kept in mSegments.
        KruxSegments kruxSegments = new KruxSegments() {
            @Override
            public void getSegments(String segmentIds) {
                mSegments = segmentIds;
            }
        };

        KruxEventAggregator.initialize(context, "YOUR_KRUX_CONFIG_ID", kruxSegments, false);

        // The channel is created at startup so that notifications posted later have a channel to
        // use.
        MyFcmListenerService.createNotificationChannel(this);

        String tk = MyFcmListenerService.getFcmToken(this);
        // A null token leaves any deviceToken already held unchanged.
        if(tk != null) deviceToken = tk;
    }

    String mSegments;

    public void sendKruxData(){
        //periodicity
        boolean sendNow = false;

        // Timestamps are in seconds, to match the 7200-second interval below.
        Long tsLong = System.currentTimeMillis()/1000;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.selvoro.g1enem.app.prefs", Context.MODE_PRIVATE);

        //2h
        Long time = Long.valueOf(7200l);

        // Defaults to 0, so the first call on a device always sends. Example: with lastRun = 1000,
        // a call at 8000 is skipped because 1000 + 7200 = 8200 is not below 8000, while a call at
        // 8201 sends.
        Long lastRun = Long.valueOf(prefs.getLong("lastKruxUpdate", 0));

        if(lastRun + time < tsLong){
            sendNow = true;
            // The new timestamp is saved before any event fires, so a failure later in this method
            // still holds back the next send for two hours. The lock is shared with DB so that
            // preference writes do not overlap.
            synchronized(DB.preferencesLock) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("lastKruxUpdate", tsLong);
                editor.apply();
            }
        }

        if(!sendNow) return;

        //Data
        HashMap<String, String[]> kFields = new HashMap<String, String[]>();

        kFields.put("course", new String[]{"K_y0KS9I", "Curso"});
        kFields.put("state", new String[]{"LF88Akbg", "Estado"});
        kFields.put("city", new String[]{"LF88gUgk", "Cidade"});
        kFields.put("gender", new String[]{"LF886Ek5", "Genero"});
        kFields.put("age", new String[]{"LF89Io9z", "Idade"});
        kFields.put("lta", new String[]{"LF89bv3K", "Termo_Aceite"});
        kFields.put("fbid", new String[]{"LF9E3N8q", "Facebook ID"});
        kFields.put("score", new String[]{"LF9F0sxi", "Pontos"});

        // Each entry maps a playerInfo key to an event id and an attribute name. HashMap iteration
        // order is not fixed, so events can fire in any order.
        for(String key : kFields.keySet()){
            String eventId = kFields.get(key)[0];
            String eventName = kFields.get(key)[1];

            // Missing keys give "" and are skipped, so only fields the player has filled in are
            // sent.
            String value = playerInfo.optString(key, "");

            if(value.length() > 0){
                Bundle bundle = new Bundle();
                bundle.putString("event_id", eventId);
                bundle.putString(eventName, value);
                KruxEventAggregator.fireEvent("event_uid", bundle);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base)  {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, which runs before onCreate, so classes in secondary dex
        // files can be loaded by the time onCreate starts the SDKs.
        MultiDex.install(this);
    }
}

/*
 * Shows the badge list screen. onCreate keeps only the enabled badges from the application's badge
 * array, sorts them by title, and builds the earned set from playerInfo keys starting with
 * "badge-" (the entries written by Badge.evaluate). Both are handed to BadgeListAdapter. The back
 * button and the back key close the screen with a slide-out animation, and each onResume reports a
 * screen view to the shared tracker.
 */
package com.selvoro.g1enem.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BadgesActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "BadgesActivity";

    private Tracker mTracker;

    @Override
    public void onResume(){
        super.onResume();
        mTracker.setScreenName("Conquistas");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_badges);

        AndroidApplication app = (AndroidApplication) getApplication();
        mTracker = app.getDefaultTracker();

        JSONArray badges = app.badges;

        JSONArray subBadges = new JSONArray();

        for(int i = 0; i < app.badges.length(); i ++){
            JSONObject badge = app.badges.optJSONObject(i);
            // Entries with no "enabled" flag count as disabled and are left out.
            if(!badge.optBoolean("enabled")) continue;
            subBadges.put(badge);
        }

        // JSONArray has no sort of its own, so the entries are copied into a list, sorted, and
        // wrapped back into a JSONArray.
        List<JSONObject> sortedBadges = new ArrayList();
        for (int i = 0; i < subBadges.length(); i++) sortedBadges.add(subBadges.optJSONObject(i));

        Collections.sort(sortedBadges, new BadgeSort());

        badges = new JSONArray(sortedBadges);

        HashSet<String> earned = new HashSet();

        Iterator<String> keysItr = app.playerInfo.keys();

        while(keysItr.hasNext()){
            String k = keysItr.next();

            // Removes the prefix so the set holds image names, e.g. "badge-badge_02.png" gives
            // "badge_02.png", which the adapter matches against each badge's "image" field.
            if(k.startsWith("badge-")) earned.add(k.substring("badge-".length()));
        }

        ListView mListView = (ListView)findViewById(R.id.listView);
        mListView.setAdapter(new BadgeListAdapter(this, badges, earned, R.layout.listview_badge_item, app));

        ((ImageButton) findViewById(R.id.back_button)).setOnClickListener(this);
    }

    /**
     * Orders badges by title with String.compareTo, so the order is by character code, not by
     * locale; when either title is missing the pair is treated as equal.
     */
    private class BadgeSort implements Comparator<JSONObject>{
        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            try {
                return o1.getString("title").compareTo(o2.getString("title"));
            }catch(JSONException err){
                err.printStackTrace();
            }
            return 0;
        }
    }

    @Override
    public void onBackPressed() {
        // finish comes before overridePendingTransition so the left and right slide pair applies
        // to closing this screen.
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.back_button:
                onBackPressed();
                break;
        }
    }
}

/*
 * Shows a leaderboard screen with two tabs, the general ranking and one filtered by the player's
 * course, fetched as JSON from the server. onCreate wires the views, reads the course and user id
 * from the application's player info, and simulates a tap on the general tab, so the first load
 * takes the same path as a user tap. onClick highlights the chosen tab, builds the URL with an
 * optional auth token, clears the list and queues a GET on the shared Volley queue. The response
 * replaces the adapter and scrolls to the current user's row.
 */
package com.selvoro.g1enem.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankActivity extends AppCompatActivity implements View.OnClickListener
{
    private static final String TAG = "RANK";
    private Button mGeneralButton;
    private Button mCourseButton;
    private ListView mListView;

    /**
     * Background colors for the selected and unselected tab; both are assigned in onCreate before
     * the first onClick call uses them.
     */
    private int toggledColor;
    private int untoggledColor;

    private AndroidApplication mApplication;
    private String mCourse;
    private String mUserId;

    private RequestQueue mQueue;

    private Tracker mTracker;

    @Override
    public void onResume()
    {
        // onCreate has already set mTracker, so a "Ranking" screen view is reported on every
        // resume, including returns from other screens.
        super.onResume();
        mTracker.setScreenName("Ranking");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);

        mApplication = (AndroidApplication)getApplication();
        mTracker = mApplication.getDefaultTracker();

        mListView = (ListView)findViewById(R.id.listView);
        // A null rank array gives an adapter with zero rows until the first response arrives.
        RankListAdapter adapter = new RankListAdapter(this, null, R.layout.listview_rank_item, mApplication);
        mListView.setAdapter(adapter);

        Typeface face = Typeface.createFromAsset(mApplication.getAssets(), "Fonts/VarelaRoundRegular.otf");

        mGeneralButton = (Button)this.findViewById(R.id.general_button);
        mGeneralButton.setTypeface(face);
        mGeneralButton.setOnClickListener(this);

        mCourseButton = (Button)this.findViewById(R.id.course_button);
        mCourseButton.setTypeface(face);
        mCourseButton.setOnClickListener(this);

        mCourse = mApplication.playerInfo.optString("course", "");
        mUserId = mApplication.playerInfo.optString("userId", "");

        // With no stored course, the course tab is greyed out and cannot be tapped, so onClick
        // never builds a course URL with an empty course.
        if (mCourse.length() == 0)
        {
            mCourseButton.setEnabled(false);
            mCourseButton.setTextColor(Color.parseColor("#55FFFFFF"));
        }

        toggledColor = Color.parseColor("#cd3531");
        untoggledColor = Color.parseColor("#D04A38");

        // Must be assigned before the onClick call below, which adds the first request to this
        // queue.
        mQueue = DB.mQueue;

        // Loads the general ranking at once by reusing the tab's click handling.
        onClick(mGeneralButton);

        ImageButton button = (ImageButton)findViewById(R.id.back_button);
        button.setOnClickListener(this);
    }

    @Override
    public void onBackPressed()
    {
        super.finish();
        super.overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    public void onClick(View v)
    {
        // Holds just "token=..." or stays empty; each tab case then adds the separator its URL
        // needs.
        String token = "";
        if (mApplication.token != null && mApplication.token.length() > 0)
            token = "token=" + mApplication.token;

        String url = "";
        int viewId = v.getId();
        switch (viewId)
        {
            case R.id.back_button:
                onBackPressed();
                break;

            case R.id.course_button:
                mGeneralButton.setBackgroundColor(untoggledColor);
                mCourseButton.setBackgroundColor(toggledColor);
                // The course URL already has a query string, so the token is joined with "&"; e.g.
                // course "Direito Civil" and token "abc" give SERVER_URL +
                // "/api/v1/rank?course=Direito+Civil&token=abc".
                if (token.length()>0)
                    token = "&" + token;

                String course = mCourse;
                try {
                    course = URLEncoder.encode(mCourse, "UTF-8");
                }
                catch (Exception e)
                {
                    // If encoding throws, course keeps the raw value and the request is still
                    // sent.
                    Log.e(TAG, "url encode failed - " + DB.stackTraceToString(e));
                }
                url = Constants.SERVER_URL + "/api/v1/rank?course=" + course + token;
                break;

            case R.id.general_button:
                mGeneralButton.setBackgroundColor(toggledColor);
                mCourseButton.setBackgroundColor(untoggledColor);
                // Here the token starts the query string, giving SERVER_URL +
                // "/api/v1/rank?token=abc"; with no token the URL ends at "/api/v1/rank".
                if (token.length()>0)
                    token = "?" + token;
                url = Constants.SERVER_URL + "/api/v1/rank" + token;
                break;
        }

        // The back button leaves url empty, so no request is sent for it.
        if (url.length() > 0)
        {
            // Clears the previous tab's rows while the new ranking loads.
            RankListAdapter adapter = new RankListAdapter(this, null, R.layout.listview_rank_item, mApplication);
            mListView.setAdapter(adapter);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            JSONArray rank = response.optJSONArray("rank");
                            RankListAdapter adapter = new RankListAdapter(RankActivity.this, rank, R.layout.listview_rank_item, mApplication);
                            mListView.setAdapter(adapter);
                            // scroll to the current user's entry, if present
                            int myRankPosition = -1;
                            // A response without a rank array leaves the list empty.
                            for (int i = 0; rank != null && i<rank.length(); i++)
                            {
                                // Each entry is an array whose element 0 is the player array, and
                                // element 3 of that is the user id, the same layout
                                // RankListAdapter reads.
                                JSONArray entry = (JSONArray)rank.opt(i);
                                JSONArray player = (JSONArray)entry.opt(0);
                                String userId = (String)player.opt(3);
                                if (mUserId.equals(userId))
                                {
                                    myRankPosition = i;
                                    break;
                                }
                            }
                            if (myRankPosition > -1)
                                mListView.setSelection(myRankPosition);
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            // On failure only a log line is written and the list stays empty.
                            Log.e(TAG, "failed");
                        }
                    });

            // Turns off Volley's response cache so every tab tap fetches a fresh ranking.
            jsObjRequest.setShouldCache(false);

            mQueue.add(jsObjRequest);
        }
    }
}

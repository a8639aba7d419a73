/*
 * Loads the calendar from the server and shows it as a list of month headers, each followed by its
 * news rows. onCreate queues a Volley GET. The response listener flattens the JSON into
 * mCalendarList and hands that list to CalendarListAdapter. Tapping a news row that has a
 * non-empty link opens NewsActivity with that link. The back button and the system back key both
 * finish the screen with a slide animation. A screen view is sent to the analytics tracker on each
 * resume.
 */
package com.selvoro.g1enem.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "CALENDAR";
    /**
     * Assigned in onCreate, which the lifecycle runs before onResume, so onResume can use it
     * without a null check.
     */
    private Tracker mTracker;

    /**
     * Flat row list shared with the adapter and read back by onItemClick; it stays null until a
     * response with a "calendar" array arrives. Each map's "type" is either "header" or "news".
     */
    private ArrayList<HashMap<String, String>> mCalendarList = null;
    private ListView mListView = null;

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Noticias");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        final AndroidApplication application = (AndroidApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // Uses the queue held in DB rather than creating a new one per screen.
        RequestQueue queue = DB.mQueue;
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
        // The request runs asynchronously, so the list fills in only after onCreate has returned;
        // until then the ListView has no adapter and shows nothing.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, Constants.SERVER_URL + "/api/v1/calendar",
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Locale loc = new Locale("pt", "BR");
                    // optJSONArray returns null when the key is missing or is not an array; in
                    // that case no adapter is set and the list stays empty.
                    JSONArray calendar = response.optJSONArray("calendar");
                    if (calendar != null) {
                        mCalendarList = new ArrayList<>();
                        for (int i = 0; i < calendar.length(); i++) {
                            JSONObject entry = calendar.optJSONObject(i);
                            JSONArray news = entry.optJSONArray("news");
                            HashMap<String, String> calendarItem = new HashMap<>();

                            // Only the month number matters; it is used to get the localized month name
                            DateFormat formatter = new SimpleDateFormat("MM/dd/yy");
                            Calendar cal = Calendar.getInstance();
                            try {
                                // Example: month "3" parses as "3/01/01", which is March 1, 2001,
                                // so cal's month becomes March. If parsing fails, cal keeps the
                                // current date and the header shows the current month.
                                Date date = formatter.parse(entry.optString("month") + "/01/01");
                                cal.setTime(date);
                            } catch (Exception ignored) {}

                            calendarItem.put("type", "header");
                            // With the pt-BR locale this gives a lowercase name such as "março",
                            // which the next line turns into "Março".
                            String monthName = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, loc);
                            calendarItem.put("title", Character.toUpperCase(monthName.charAt(0)) + monthName.substring(1));

                            mCalendarList.add(calendarItem);
                            // A month without a news array shows its header alone.
                            for (int j = 0; news != null && j < news.length(); j++) {
                                JSONObject item = news.optJSONObject(j);
                                calendarItem = new HashMap<>();
                                calendarItem.put("type", "news");
                                // optString returns "" for missing keys, so every news row holds
                                // non-null title, month, day and link; onItemClick relies on link
                                // being non-null.
                                calendarItem.put("title", "" + item.optString("text"));
                                calendarItem.put("month", "" + item.optString("month"));
                                calendarItem.put("day", "" + item.optString("day"));
                                calendarItem.put("link", "" + item.optString("link"));
                                mCalendarList.add(calendarItem);
                            }
                        }

                        CalendarListAdapter adapter = new CalendarListAdapter(CalendarActivity.this, mCalendarList, application);
                        mListView.setAdapter(adapter);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request is only logged; the screen stays empty and there is no
                    // retry.
                    Log.e(TAG, "failed");
                }
            });

        // Caching is off, so each time the screen is created it fetches fresh data.
        req.setShouldCache(false);
        queue.add(req);

        ((ImageButton) findViewById(R.id.back_button)).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        finish();
        // Uses the reverse of the slide used when screens are opened, so the transition reads as
        // going back.
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The object returned is one of the maps in mCalendarList. Header rows are disabled in the
        // adapter, so clicks normally arrive only for news rows.
        HashMap<String, String> hashMap = (HashMap) mListView.getItemAtPosition(i);
        // A news row with an empty link is ignored and does not open anything.
        if (hashMap.get("type").equals("news") && hashMap.get("link").length() > 0) {
            Intent intent = new Intent(this, NewsActivity.class);
            intent.putExtra("LINK", hashMap.get("link"));
            CalendarActivity.this.startActivity(intent);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
        }
    }
}

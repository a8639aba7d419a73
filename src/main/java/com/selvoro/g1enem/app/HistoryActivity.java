/*
 * Shows the player's list of current and past games and opens a playable challenge when its row is
 * tapped. Each onResume requests the history with the stored token and ids, turns the "challenges"
 * and "history" arrays into a flat list of string maps with header rows, and gives it to
 * HistoryListAdapter. It also updates the notification count with the number of received
 * challenges. A tap on a "challenge" row fetches that challenge, builds a GameInfo from it and
 * starts GameActivity. The back button and the back key both finish with the same slide animation.
 */
package com.selvoro.g1enem.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "HISTORY-ACTIVITY";

    /**
     * Each row has "type" ("header", "waiting", "challenge" or "history") and "title"; game rows
     * also have "category", "challengeId", "name" and "date". HistoryListAdapter and onItemClick
     * read these keys.
     */
    private ArrayList<HashMap<String,String>> mHistory = null;
    private ListView mListView = null;
    private TextView mMessage;
    private Tracker mTracker;
    private AndroidApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);


        mApplication = (AndroidApplication) this.getApplication();
        mTracker = mApplication.getDefaultTracker();

        Typeface face = Typeface.createFromAsset(this.getAssets(), "Fonts/VarelaRoundRegular.otf");

        mMessage = (TextView) this.findViewById(R.id.history_message);
        mMessage.setTypeface(face);
        // Stays hidden until a successful answer comes back with no games in it.
        mMessage.setVisibility(View.GONE);
        ImageButton back = (ImageButton) this.findViewById(R.id.back_button);
        back.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A screen view is sent on every resume, not just the first.
        mTracker.setScreenName("Historico");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // With no token nothing is requested, and the list keeps whatever it showed before.
        if (mApplication.token != null && mApplication.token.length() > 0) {

            String userId = mApplication.playerInfo.optString("userId", "");
            String token = mApplication.token;
            String fbid = mApplication.playerInfo.optString("fbid", "");

            // Auth goes in the query string; fbid is added only when non-empty, giving e.g.
            // "?token=T&userId=U&fbid=F", or without the last part.
            String auth = "?token=" + token + "&userId=" + userId;
            if (fbid.length() > 0) {
                auth += "&fbid=" + fbid;
            }

            String url = Constants.SERVER_URL + "/api/v1/history" + auth;

            mListView = (ListView) findViewById(R.id.listView);
            mListView.setOnItemClickListener(this);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Only a "success" status changes the screen or the notification
                            // count; anything else is ignored.
                            String status = response.optString("status", "");
                            if (status.equals("success")) {
                                JSONArray challenges = response.optJSONArray("challenges");
                                JSONArray history = response.optJSONArray("history");
                                // When both arrays are empty the empty message shows instead of a
                                // list.
                                int total = challenges.length() + history.length();
                                int newGames = 0;
                                if (total > 0) {
                                    mMessage.setVisibility(View.GONE);
                                    mHistory = new ArrayList<HashMap<String, String>>();
                                    // Active games come first, under their own header, followed by
                                    // one row per challenge.
                                    if (challenges.length() > 0) {
                                        HashMap<String, String> header = new HashMap<>();
                                        header.put("type", "header");
                                        header.put("title", "Jogos ativos");
                                        mHistory.add(header);
                                        for (int j = 0; j < challenges.length(); j += 1) {
                                            JSONObject item = challenges.optJSONObject(j);
                                            String type = item.optString("type");
                                            String title = "Aguardando resposta do usuário";
                                            String typeValue = "waiting";
                                            // Only received challenges become "challenge" rows,
                                            // which are playable and counted in newGames; all
                                            // others are "waiting" rows that the adapter disables.
                                            if ("received".equals(type)) {
                                                newGames += 1;
                                                title = "Aguardando sua resposta, jogue agora!";
                                                typeValue = "challenge";
                                            }
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            map.put("type", typeValue);
                                            // Numbers are stored as strings; optInt gives 0 when
                                            // missing, so a row may hold "0".
                                            map.put("category", "" + item.optInt("category"));
                                            map.put("challengeId", "" + item.optInt("challengeId"));
                                            map.put("title", title);
                                            map.put("name", "" + item.optString("name"));
                                            map.put("date", item.optString("date"));
                                            mHistory.add(map);
                                        }
                                    }
                                    if (history.length() > 0) {
                                        HashMap<String, String> header = new HashMap<>();
                                        header.put("type", "header");
                                        header.put("title", "Jogos antigos");
                                        mHistory.add(header);
                                        for (int j = 0; j < history.length(); j += 1) {
                                            JSONObject item = history.optJSONObject(j);
                                            String type = item.optString("type");
                                            String result = item.optString("result");
                                            String title = "Não jogou";
                                            // For any type other than "received" the won and lost
                                            // titles swap, e.g. such an item with result "won"
                                            // shows the lost title; draw, playing and nomatch are
                                            // not swapped, and any other result keeps the
                                            // not-played title.
                                            boolean invert = "received".equals(type) == false;
                                            if ("won".equals(result)) {
                                                title = "Você ganhou";
                                                if (invert) {
                                                    title = "Você perdeu";
                                                }
                                            } else if ("lost".equals(result)) {
                                                title = "Você perdeu";
                                                if (invert) {
                                                    title = "Você ganhou";
                                                }
                                            } else if ("draw".equals(result)) {
                                                title = "Deu empate";
                                            } else if ("playing".equals(result)) {
                                                title = "Jogando";
                                            } else if ("nomatch".equals(result)) {
                                                title = "Jogo interrompido";
                                            }
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            map.put("type", "history");
                                            map.put("category", "" + item.optInt("category"));
                                            map.put("challengeId", "" + item.optInt("challengeId"));
                                            map.put("title", title);
                                            map.put("name", "" + item.optString("name"));
                                            map.put("date", item.optString("date"));
                                            mHistory.add(map);
                                        }
                                    }
                                    // A new adapter over a new list is set on every successful
                                    // answer.
                                    HistoryListAdapter adapter = new HistoryListAdapter(HistoryActivity.this, mHistory, mApplication);
                                    mListView.setAdapter(adapter);
                                } else {
                                    mMessage.setVisibility(View.VISIBLE);
                                }
                                // Runs on every successful answer, so a history with no received
                                // challenges sets the count to 0.
                                DB.updateNotifications(newGames, HistoryActivity.this);
                            }
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures are only logged; the screen keeps its previous content.
                    Log.e(TAG, "failed");

                }
            });
            // Caching is off so each resume shows the server's current state.
            jsObjRequest.setShouldCache(false);
            DB.mQueue.add(jsObjRequest);
        }
    }
    @Override
    public void onBackPressed() {
        this.finish();
        this.overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter returns the row map itself as the item; only "challenge" rows are enabled,
        // and the type check guards the rest.
        final HashMap<String,String> item = (HashMap<String,String>) mListView.getItemAtPosition(position);
        String type = item.get("type");
        if (type.equals("challenge")) {
            final String challengeId = item.get("challengeId");
            String token = mApplication.token;

            // Disabling the list blocks a second tap while this request runs; both callbacks
            // enable it again.
            mListView.setEnabled(false);
            RequestQueue queue = DB.mQueue;

            String urlString = Constants.SERVER_URL + "/api/v1/challenge";
            String auth = "?token=" + token + "&version=2&challengeId=" + challengeId;

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlString + auth,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            mListView.setEnabled(true);

                            // The player's image is prefetched only when it is an http(s) URL.
                            String playerImage = Util.getPlayerImageURL((AndroidApplication) getApplication());

                            if (playerImage.startsWith("http")) {
                                Picasso.with(HistoryActivity.this).load(playerImage).fetch();
                            }

                            // Safe to parse, since the category was written from optInt in
                            // onResume.
                            int category = Integer.parseInt(item.get("category"));
                            // playerImage and challengeId are set on the GameInfo before loadGame
                            // fills in the rest from the answer.
                            GameInfo gameInfo = new GameInfo(GameInfo.GAME_RESPONSE, category, HistoryActivity.this);
                            gameInfo.playerImage = playerImage;
                            gameInfo.challengeId = Integer.parseInt(challengeId);

                            gameInfo.loadGame(response);

                            String opponentFbid = gameInfo.opponentFbid;
                            if (opponentFbid != null && opponentFbid.length() > 0) {
                                String url = "https://graph.facebook.com/"
                                        + opponentFbid
                                        + "/picture?type=normal&width=100&height=100";
                                Picasso.with(HistoryActivity.this).load(url).fetch();
                            }

                            // A challenge without questions is only logged; the user stays on the
                            // list, which is already enabled again.
                            if (gameInfo.questions != null && gameInfo.questions.size() > 0) {
                                Intent intent = new Intent(HistoryActivity.this, GameActivity.class);
                                // putExtra with an object needs GameInfo to be Serializable or
                                // Parcelable.
                                intent.putExtra("GAME_INFO", gameInfo);
                                startActivity(intent);
                                HistoryActivity.this.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                            } else {
                                Crashlytics.log(Log.ERROR, TAG, "HISTORY - NO QUESTIONS");
                            }

                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mListView.setEnabled(true);
                }
            });

            queue.add(jsObjRequest);
        }
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.back_button) {
            // Reuses onBackPressed so the button and the back key leave the same way.
            HistoryActivity.this.onBackPressed();
        }
    }
}

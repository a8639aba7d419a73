/*
 * Builds the screen shown after a game ends and picks one of three layouts: a badge congratulation
 * when new badges were earned, a video tip when enough games passed without one and a matching
 * video exists, or else the category score with a performance circle. onCreateView reads the game
 * through the host listener and the player data through the application, updates badge states and
 * a games-without-recommendation counter, and wires the shared buttons to onClick. In the video
 * layout, an inner chrome client and the fullscreen fields move the player into and out of
 * fullscreen, while onResume, onPause and onStop keep the WebViews and analytics in step with the
 * lifecycle.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameFinalResultFragment extends Fragment implements
    View.OnClickListener
{
    /**
     * Host activity, cast in onAttach and cleared in onDetach; onCreateView and onClick both call
     * it, so they must run while attached.
     */
    GameFragmentListener   mListener;
    private GameInfo       mGameInfo = null;
    /**
     * Set only by the badge branch of onCreateView, together with badgeTitle and badgeKey.
     */
    private boolean        badgeEarned = false;
    private String         badgeTitle = "";
    private String         badgeKey = "";
    public static final String TAG = "Final Results";
    private String         mCategoryName;
    /**
     * WebViews that are paused and resumed with the fragment: the one player view in the video
     * layout, otherwise empty.
     */
    private WebView[]      mWebViews;
    /**
     * Analytics tracker taken from the application in onCreateView and used by onResume to report
     * the screen.
     */
    private Tracker        mTracker;

    @Override
    public void onResume()
    {
        super.onResume();
        // Resumes the views that onPause paused.
        for(int i = 0; i < mWebViews.length; ++i) {
            mWebViews[i].onResume();
        }
        // Builds the analytics screen name from category and game type, e.g. a math game of type
        // GAME_RANDOM reports ResultadoFinalDoJogo-Matematica-DesafioAleatorio; unmatched
        // categories fall back to CienciasHumanas and unmatched types to SinglePlayer.
        String category = "CienciasHumanas";
        if(mGameInfo.category == GameInfo.CATEGORY_SCIENCES) {
            category = "CienciasDaNatureza";
        } else if(mGameInfo.category == GameInfo.CATEGORY_LANGUAGES) {
            category = "Linguagens";
        } else if(mGameInfo.category == GameInfo.CATEGORY_MATH) {
            category = "Matematica";
        }
        String gameType;
        gameType = "SinglePlayer";

        if(mGameInfo.gameType == GameInfo.GAME_RANDOM) {
            gameType = "DesafioAleatorio";
        } else if (mGameInfo.gameType == GameInfo.GAME_CHALLENGE ||
                mGameInfo.gameType == GameInfo.GAME_RESPONSE)
        {
            gameType = "Multiplayer";
        }
        String resultString = "ResultadoFinalDoJogo-" + category + "-" + gameType;
        mTracker.setScreenName(resultString);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        View view = null;
        // Game info is read first because every branch below colors and labels the view from it.
        mGameInfo = mListener.getGameInfo();

        // Portrait is locked here; the chrome client unlocks rotation only while a video is
        // fullscreen and restores portrait afterwards.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AndroidApplication application = ((AndroidApplication)getActivity().getApplication());

        mTracker = application.getDefaultTracker();

        // Performance is stored under perf plus the category number; if the key is missing, getInt
        // throws, score stays 0 and the score layout shows 0%.
        String perfKey = "perf" + mGameInfo.category;
        int score = 0;

        // Starts empty so the loops in onResume and onPause have nothing to touch unless the video
        // layout replaces the array.
        mWebViews = new WebView[] {  };

        try
        {
            score = application.playerInfo.getInt(perfKey);
        }
        catch(JSONException je)
        {
            Log.e(TAG,"get score - "+DB.stackTraceToString(je));
        }
        
        // Categories 1 to 4 get display names; any other value keeps the first name.
        mCategoryName = "Ciências Humanas";
        switch (mGameInfo.category)
        {
            case 1:
                mCategoryName = "Ciências Humanas";
                break;
            
            case 2:
                mCategoryName = "Ciências da Natureza";
                break;
            
            case 3:
                mCategoryName = "Linguagens e Códigos";
                break;
            
            case 4:
                mCategoryName = "Matemática";
                break;
        }
        
        // verify if a badge was earned, if yes change the view into a congratulations screen,
        // passing the earned badge too.
        ArrayList<String> earnedBadges = new ArrayList<String>();
        
        try
        {
            // Badges live in the player JSON as badge-<name> keys; only those whose value is
            // earned are collected, with the prefix stripped, e.g. badge-star.png set to earned
            // yields star.png.
            Iterator<String> keys = application.playerInfo.keys();
            while(keys.hasNext())
            {
                String item = keys.next();
                
                if(item.startsWith("badge-"))
                {
                    String badgeValue = application.playerInfo.getString(item);
                    if(badgeValue.equals("earned"))
                    {
                        earnedBadges.add(item.substring("badge-".length()));
                    }
                }
            }
        }
        catch(JSONException je)
        {
            String stackTrace = DB.stackTraceToString(je);
            Log.e(TAG, "JSONException " + je + " " + stackTrace);
        }

        // Mark the earned badges as shown
        try
        {
            // Switching them to shown in memory keeps the same badges from triggering this screen
            // again; savePlayerInfo writes the change out only in the badge branch below.
            for(String item:earnedBadges)
            {
            	// The badge was shown to the user, so let's mark it as shown
                application.playerInfo.put("badge-" + item, "shown");
            }
        }
        catch(JSONException je)
        {
            String stackTrace = DB.stackTraceToString(je);
            Log.e(TAG, "JSONException " + je + " " + stackTrace);
        }

        final Typeface fontRegular = Typeface.createFromAsset(getActivity()
            .getAssets(), "Fonts/VarelaRoundRegular.otf");
        final Typeface fontBold = Typeface.createFromAsset(getActivity()
            .getAssets(), "Fonts/VAGRoundedBold.otf");
        
        // Counts finished games since the last video tip; the incremented value is stored on every
        // result screen, under DB.preferencesLock like the other preference writes here.
        final SharedPreferences settings = this.getActivity().getSharedPreferences("com.selvoro.g1enem.app.prefs", Context.MODE_PRIVATE);
        int gamesWithoutRecommendation = settings.getInt("gamesWithoutRecommendation", 0);
        gamesWithoutRecommendation += 1;

        synchronized(DB.preferencesLock) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("gamesWithoutRecommendation", gamesWithoutRecommendation);
            editor.apply();
        }

        // Badges take priority: when any were earned, neither the video nor the score layout is
        // built and the recommendation counter is not reset.
        if(earnedBadges.size() > 0)
        {
            badgeEarned = true;

            // Persists the shown marks set above so they survive a restart.
            DB.savePlayerInfo(getActivity(), application);

            view = inflater.inflate(R.layout.fragment_game_final_result_badge,
                container, false);

            TextView title = (TextView)view.findViewById(R.id.message_text_view);
            title.setTypeface(fontBold);

            // The second line is tinted with the game's third color, inserted as hex digits after
            // #.
            Spanned textBadges = Html.fromHtml("Mais uma"+"<br/>"+"<font color=\"#"+String.valueOf(mGameInfo.thirdColorString)+"\">para a coleção</font>");
            title.setText(textBadges);


            try
            {
                // TODO - We need to insert each badge, but for now let's display just one of them
                badgeKey = earnedBadges.get(0);

                // Looks up the badge definition whose image name equals the earned key; if none
                // matches, the badge widgets keep their layout defaults.
                JSONObject targetBadgeObject = null;
                for(int i = 0; i < application.badges.length(); i++)
                {
                    JSONObject badgeObject = application.badges.getJSONObject(i);
                    if(badgeObject.getString("image").equals(badgeKey))
                    {
                        targetBadgeObject = badgeObject;
                        break;
                    }
                }

                if(targetBadgeObject != null)
                {
                    badgeTitle = targetBadgeObject.getString("title");

                    ImageView badgeImage = (ImageView)view.findViewById(R.id.badge_image);
                    String originalName = targetBadgeObject.getString("image");
                    // The drawable name is the image name without its extension, e.g. star.png
                    // becomes star, which getIdentifier resolves to a resource at runtime.
                    String badgeImageName = originalName.substring(0, originalName.lastIndexOf('.'));
                    
                    badgeImage.setBackgroundResource(this.getResources().getIdentifier(badgeImageName, "drawable", this.getActivity().getPackageName()));
                    
                    TextView tvTitle = (TextView)view.findViewById(R.id.badge_title);
                    tvTitle.setTypeface(fontRegular);
                    tvTitle.setText(badgeTitle);
                    
                    TextView tvText = (TextView)view.findViewById(R.id.badge_text);
                    tvText.setTypeface(fontRegular);
                    tvText.setText(targetBadgeObject.getString("description"));
                }
                
            }
            catch(JSONException je)
            {
                Log.e(TAG, "dev load - "+DB.stackTraceToString(je));
            }
            
        }
        else
        {
            // Video tags are lowercased with the Brazilian Portuguese locale before being compared
            // with the question tags.
            Locale ptBr = new Locale("pt", "BR");
            HashSet<String>questionTags = mGameInfo.getQuestionTags();

            ArrayList<HashMap<String, String>> videos = new ArrayList<HashMap<String, String>>();

            try
            {
                // videos.json comes from the app's private files; any read or parse failure is
                // logged and leaves the list empty or partial, which makes the score layout more
                // likely.
                FileInputStream in = getActivity().openFileInput("videos.json");
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                String videoJSON = new String(buffer, "UTF-8");
                in.close();

                JSONObject videosObject = new JSONObject(videoJSON);
                JSONArray jsonVideos = videosObject.getJSONArray("videos");
                for(int i = 0; i < jsonVideos.length(); ++i) {
                    final JSONObject videoObject = jsonVideos.getJSONObject(i);
                    final JSONArray tags = videoObject.getJSONArray("tags");
                    // A video is added once per matching tag, so a video matching two question
                    // tags appears twice and is twice as likely in the random pick below.
                    for(int t = 0; t < tags.length(); ++t) {
                        String tag = tags.getString(t);
                        if(questionTags.contains(tag.toLowerCase(ptBr))) {
                            HashMap<String, String> videoInfo = new HashMap<String, String>();
                            videoInfo.put("tag", tag);
                            videoInfo.put("videoId", videoObject.getString("id"));
                            videoInfo.put("title", videoObject.getString("title"));
                            videos.add(videoInfo);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                Log.e(TAG, "Failure reading ", ex);
            }

            // Video recommendations are disabled before Lollipop.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Setting the local count to 0 keeps the check below false, so on these devices
                // this branch always shows the score layout.
                synchronized (DB.preferencesLock) {
                    SharedPreferences.Editor editor = settings.edit();
                    gamesWithoutRecommendation = 0;
                    editor.putInt("gamesWithoutRecommendation", gamesWithoutRecommendation);
                    editor.apply();
                }
            }

            // Recommend a matching video once at least three games went by without one.
            if(gamesWithoutRecommendation >= 3 && videos.size() > 0) {
                // e.g. a stored count of 2 becomes 3 above, so with at least one matching video
                // the tip is shown and the count returns to 0.
                synchronized (DB.preferencesLock) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("gamesWithoutRecommendation", 0);
                    editor.apply();
                }

                view = inflater.inflate(R.layout.fragment_game_final_result_video, container, false);
                // The fullscreen view from MyWebChromeClient is placed in this container, so it
                // must be found before the video can go fullscreen.
                customViewContainer = (FrameLayout)view.findViewById(R.id.customViewContainer);

                // Picks one entry uniformly from the collected matches; the list is known to be
                // non-empty here.
                HashMap<String, String> selectedVideo = videos.get(new Random().nextInt(videos.size()));

                TextView title = (TextView)view.findViewById(R.id.message_text_view);
                title.setTypeface(fontBold);
                Spanned textTip = Html.fromHtml("Se liga"+"<br/>"+"<font color=\"#"+String.valueOf(mGameInfo.thirdColorString)+"\">nesta dica</font>");
                title.setText(textTip);

                final TextView caption = (TextView)view.findViewById(R.id.caption);
                caption.setTextColor(getResources().getColor(android.R.color.white));
                caption.setText(selectedVideo.get("title"));

                final View vBackgroundColor = (View)view.findViewById(R.id.webViewFrame);
                vBackgroundColor.setBackgroundColor(mGameInfo.secondColor);

                WebView webView = (WebView) view.findViewById(R.id.webView);
                webView.setWebViewClient(new WebViewClient());
                // The custom chrome client lets the player enter and leave fullscreen through
                // onShowCustomView and onHideCustomView.
                webView.setWebChromeClient(new MyWebChromeClient());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setAppCacheEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                // Consuming move events keeps the page from being dragged or scrolled, while taps
                // and other actions still reach the player.
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_MOVE:
                                return true;
                        }
                        return false;
                    }
                });

                // If the template cannot be read, html stays empty and an empty page is loaded.
                String html = "";
                try {
                    InputStream raw = getActivity().getAssets().open("html/video.html");
                    html = IOUtils.toString(raw);
                    raw.close();
                }
                catch(Exception ex)
                {
                    String stackTrace = DB.stackTraceToString(ex);
                    Log.e(TAG, "JSONException " + ex + " " + stackTrace);
                }

                // The {{VIDEO_ID}} and {{LIMITED}} placeholders in the template are replaced
                // before loading, and the base URL sets the page's origin.
                final String limited = GloboWebPlayerCompat.getLimited();

                // Fill the player page template with the selected video and load it.
                webView.loadDataWithBaseURL("http://player-host.example", html.replace("{{VIDEO_ID}}", selectedVideo.get("videoId")).replace("{{LIMITED}}", limited), "text/html", "UTF-8", null);
                // Registers the view so onPause and onResume reach it.
                mWebViews = new WebView[]{ webView };
            }
            else {
                view = inflater.inflate(R.layout.fragment_game_final_result,
                        container, false);

                TextView title = (TextView) view
                        .findViewById(R.id.message_text_view);
                title.setTypeface(fontBold);
                title.setText(mCategoryName);

                TextView percentage = (TextView) view
                        .findViewById(R.id.performance_textview);
                percentage.setTypeface(fontBold);

                // Integer division truncates: a score of 755 shows 75% here and fills 0.755 of the
                // circle below.
                String percString = String.valueOf(score / 10);
                percString = "&nbsp;" + percString
                        + "<small><small><sup>%</sup></small></small>";

                percentage.setText(Html.fromHtml(percString));

                PerformanceCircle circle = (PerformanceCircle) view
                        .findViewById(R.id.player_performance);
                circle.setCirclePerformance(score / 1000.0f);

                ImageView vCircle = (ImageView) view.findViewById(R.id.performance_circle);
                // Recolors the circle's background shape: first game color as fill and an 8 dp
                // stroke in the third color, converted to pixels for the screen density.
                GradientDrawable gd = (GradientDrawable)vCircle.getBackground();
                gd.setColor(mGameInfo.firstColor);

                int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f,
                        getResources().getDisplayMetrics());

                gd.setStroke(strokeWidth, mGameInfo.thirdColor);
            }
        }
        
        // All three layouts must contain share, keep_playing and back_to_home buttons, all routed
        // to onClick.
        view.setBackgroundColor(mGameInfo.firstColor);
        
        Button share = (Button)view.findViewById(R.id.share);
        share.setTypeface(fontRegular);
        share.setBackgroundColor(mGameInfo.secondColor);
        share.setOnClickListener(this);

        Button keepPlaying = (Button)view.findViewById(R.id.keep_playing);
        keepPlaying.setTypeface(fontRegular);
        keepPlaying.setBackgroundColor(mGameInfo.secondColor);
        keepPlaying.setOnClickListener(this);

        Button backToHome = (Button)view.findViewById(R.id.back_to_home);
        backToHome.setTypeface(fontRegular);
        backToHome.setBackgroundColor(mGameInfo.secondColor);
        backToHome.setOnClickListener(this);
        
        return view;
    }
    
    @Override
    public void onClick(View v) {
        int componentId = v.getId();
        AndroidApplication application = ((AndroidApplication)getActivity().getApplication());
        
        if (componentId == R.id.share) {
            // Share opens the share dialog with a fixed link.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("http://news-host.example/app"))
                    .build();

            ShareDialog.show(getActivity(), content);
        } else if (componentId == R.id.keep_playing) {
            GameInfo info = mListener.getGameInfo();
            
            // Keep playing resets the current game info; a solo game loads a fresh question set
            // and a response game is turned into a challenge before the host restarts.
            info.restart();
            if(info.gameType == GameInfo.GAME_SOLO)
            {
                info.questions = DB.getQuestions(getActivity(), info.category,
                    info.gameType, application.enableSponsorBonus);
            }
            else if(info.gameType == GameInfo.GAME_RESPONSE)
            {
                info.gameType = GameInfo.GAME_CHALLENGE;
            }
            mListener.restart();
        } else if (componentId == R.id.back_to_home) {
            // Back to home hands control to the host through goNext.
            mListener.goNext();
        }
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement GameFragmentListener; otherwise attaching fails
            // with a message naming the activity.
            mListener = (com.selvoro.g1enem.app.GameFragmentListener)activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                + " must implement GameFragmentListener");
        }
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clears the reference to the activity; later calls through mListener would find null.
        mListener = null;
    }

    /**
     * Moves the player's fullscreen view into customViewContainer and back, unlocking rotation
     * while fullscreen.
     */
    class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // Delegates to the two-argument form and ignores the requested orientation.
            this.onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one fullscreen view at a time: a second request is refused by telling its
            // callback the view is already hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mCustomView = view;

            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
            // Stored so hideCustomView can end fullscreen from outside the client.
            mWebChromeClient = this;

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Returns early when no fullscreen view is shown, so a second call does nothing.
            if (mCustomView == null)
                return;

            mWebChromeClient = null;
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            // The callback is told only after the view is removed, and mCustomView is cleared so a
            // new fullscreen request is accepted.
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Fullscreen state shared by MyWebChromeClient and the fragment; a non-null mCustomView means
     * fullscreen is active.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View mCustomView;
    private FrameLayout customViewContainer;
    private MyWebChromeClient mWebChromeClient = null;

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Acts only after a view was shown, since mWebChromeClient is set in onShowCustomView and
     * cleared on hide.
     */
    public void hideCustomView() {
        if(mWebChromeClient != null) {
            mWebChromeClient.onHideCustomView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving fullscreen on stop empties the container, answers the callback and restores
        // portrait before the fragment goes away.
        if (inCustomView()) {
            hideCustomView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for(int i = 0; i < mWebViews.length; ++i) {
            try {
                // WebView.onPause is called through reflection on each stored view; any exception
                // is caught and the loop moves on to the next view.
                Class.forName("android.webkit.WebView").getMethod("onPause").invoke(mWebViews[i]);
            }
            catch(Exception ex) {
            }
        }
    }
}

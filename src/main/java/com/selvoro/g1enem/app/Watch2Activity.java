/*
 * Shows a scrolling list of embedded videos for one game category. onCreate reads the videos JSON
 * from app-private storage, keeps each video and tag pair whose tag passes the category filter,
 * sorts the pairs by tag with a Portuguese (Brazil) collator, and sizes parallel arrays indexed by
 * that sorted position. addWebviews appends rows in batches: a tag header whenever the tag
 * changes, then a WebView showing a thumbnail page and a load button, and the scroll listener adds
 * further batches near the bottom. Tapping a button swaps that row to the player page and restores
 * the previously played row, while the inner chrome client moves full-screen video into a separate
 * container and back.
 */
package com.selvoro.g1enem.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Watch2Activity extends AppCompatActivity  implements View.OnClickListener{
	

	/** Member Data */
	public static final String TAG = "WATCH";
	private ScrollView mScrollView;
	private LinearLayout mLinearLayout;
    /**
     * Parallel arrays sized to the sorted entry count; slot i holds the load button, player page,
     * thumbnail page and WebView of entry i in mArray, and is filled only once addWebviews reaches
     * i.
     */
    private Button[] mButtons;
    private String[] mVideoHtmls;
    private String[] mThumbnailHtmls;
    private WebView[] mWebViews;
    
    /**
     * Indices whose WebView currently shows the player page; onClick clears it and then adds the
     * tapped index, so it holds one entry after each tap.
     */
    private ArrayList<Integer> previouslyToggled = new ArrayList<>(5);

    /**
     * Count of rows built so far, which is also the next mArray index to build and the bound for
     * the pause and resume loops, so they never touch unfilled slots.
     */
    private int webviewsAdded = 0;
    /**
     * Default used by the scroll trigger until onCreate reads the real display height after the
     * first batch.
     */
    private int mScreenHeight = 1200;
    private GameInfo mGameInfo;
    private int mArraySize = 0;
    /**
     * Static, so the change made for older platforms in onCreate carries over to later instances
     * in the same process.
     */
    private static int ADD_PER_SCROLL = 8;
    /**
     * Set only while a full-screen view is showing, so hideCustomView does nothing at other times.
     */
    private MyWebChromeClient mWebChromeClient = null;
    private Tracker mTracker;

    private ArrayList<HashMap<String,String>> mArray;

    /**
     * Custom full screen playback support
     */
	private FrameLayout customViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    Random rng = new Random();
    private String videoHtml = "";
    private String thumbHtml = "";
    private Typeface mVagRound;
    /**
     * Tag of the last row built; it stays empty until the first header, which is how addWebviews
     * tells that the first tag group is still being built.
     */
    private String mPreviousTag = "";
    /**
     * True only for rows of the first tag group, which are drawn with the category colour as
     * background and white text.
     */
    private boolean mFirstRow = true;
    private Locale ptBRLocale;

    @Override
    public void onResume()
    {
		super.onResume();  // Always call the superclass method first

        // The humanities screen name is the fallback for any category not matched below.
        String screenName = "AssistirVideos-CienciasHumanas";
        if (mGameInfo.category == GameInfo.CATEGORY_SCIENCES) {
            screenName = "AssistirVideos-CienciasDaNatureza";
        } else if (mGameInfo.category == GameInfo.CATEGORY_LANGUAGES) {
            screenName = "AssistirVideos-Linguagens";
        } else if (mGameInfo.category == GameInfo.CATEGORY_MATH) {
            screenName = "AssistirVideos-Matematica";
        }

        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// WebView.onResume is invoked by reflection and any exception is swallowed, so a failure
		// only skips that one view.
		for (int i=0; i<webviewsAdded; i++) {
	        try {
	            Class.forName("android.webkit.WebView")
	                  .getMethod("onResume", (Class[]) null)
	                  .invoke(mWebViews[i], (Object[]) null);
	        } catch(Exception e) {}
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch);
        AndroidApplication application = (AndroidApplication) getApplication();
        mTracker = application.getDefaultTracker();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        // Later code reads this object's category, colours and tags without a null check, so the
        // caller must pass this extra.
        mGameInfo = (GameInfo)intent.getSerializableExtra("GAME_INFO");

        AssetManager assetManager = getAssets();
        mVagRound = Typeface.createFromAsset(assetManager, "Fonts/VAGRoundedBold.otf");

        // Both HTML templates are read once; if a read fails, the template stays empty and every
        // row gets an empty page.
        try {
            InputStream is = assetManager.open("html/video.html");
            videoHtml = IOUtils.toString(is);
            is.close();
        } catch (Exception e) {
            String stackTrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + stackTrace);
        }

        try {
            InputStream is = assetManager.open("html/thumbnail.html");
            thumbHtml = IOUtils.toString(is);
            is.close();
        } catch (Exception e) {
            String stackTrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + stackTrace);
        }

        // Load the videos JSON; a missing or unreadable file leaves it empty, with no videos
        JSONObject json = new JSONObject();
        try {
        	FileInputStream fis = openFileInput("videos.json");
        	// The value from available() is used as the whole file size, so the buffer is sized to
        	// it and filled by a single read.
        	int size = fis.available();

        	// Read the entire file into a local byte buffer.
        	byte[] buffer = new byte[size];
        	fis.read(buffer);
        	fis.close();

        	// Convert the buffer into a string.
        	String text = new String(buffer, "UTF-8");

        	json = new JSONObject(text);
        } catch (Exception e) {
        	Log.e(TAG, "Failure reading ", e);
        }
        	
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
           @Override
           public void onScrollChanged() {

               // Once every entry is built, scrolling adds nothing more.
               if (webviewsAdded < mArraySize) {
                   int scrollY = mScrollView.getScrollY(); // For ScrollView
                   // The trigger is the content height minus one and a half screens; with content
                   // 5000 px high and a 1200 px screen, a batch is added once scrollY exceeds
                   // 3200.
                   int triggerPoint = (int) (mScrollView.getChildAt(0).getHeight() - mScreenHeight * 1.5);
                   if (scrollY > triggerPoint) {
                       if (webviewsAdded < mArraySize) {
                           addWebviews(ADD_PER_SCROLL);
                       }
                   }
               }
           }
        });

		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
        mLinearLayout = (LinearLayout)findViewById(R.id.linearLayout);
        
        // The application keys its tag sets by the category number converted to a string.
        HashSet<String> validTags = ((AndroidApplication)getApplication()).tags.get(mGameInfo.category + "");
        ptBRLocale = new Locale("pt","BR");
        
        String[] allowedTags = mGameInfo.getAllowedTags();

        // Switch to the allowed tags once any of them is a known tag
        if (allowedTags != null && allowedTags.length > 0) {
        	// Allowed tags are lower-cased with the default locale here, while the video tags
        	// below use the pt-BR locale.
        	boolean useAllowed = false;
        	for (int i=0; i<allowedTags.length; i++) {
        		if (validTags.contains(allowedTags[i].toLowerCase())) {
        			useAllowed = true;
        			break;
        		}
        	}
        	if (useAllowed) {
	        	validTags = new HashSet<>();
	        	for (int i=0; i<allowedTags.length; i++) {
	        		validTags.add(allowedTags[i].toLowerCase());
	        	}
        	}
        }
        
        mArray = new ArrayList<>();

    	try
    	{
    		JSONArray videos = json.getJSONArray("videos");
    		for (int i=0; i<videos.length(); i++) {
				JSONObject video = videos.getJSONObject(i); 
				JSONArray array = video.getJSONArray("tags");
				// A video becomes one entry per matching tag, so a video with two accepted tags
				// appears twice, once under each header.
				for (int j=0; j<array.length(); j++) {
					String currentTag = array.getString(j);
					if (validTags.contains(currentTag.toLowerCase(ptBRLocale))) {
						HashMap<String,String> itm = new HashMap<>();
						itm.put("tag", currentTag);
						itm.put("videoId", video.getString("id"));
						itm.put("title", video.getString("title"));
						mArray.add(itm);
					}
				}
			}
        }
    	catch (JSONException je)
    	{
    		// A missing "videos" key, as with the empty default object, or a malformed entry ends
    		// the scan; entries gathered before the error are kept.
    		je.printStackTrace();
    	}
        
        mArraySize = mArray.size();
        
        final Collator ptBRCollator = Collator.getInstance(ptBRLocale);
        ptBRCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        // Collections.sort is stable, so entries with equal tags keep their JSON order, and equal
        // tags end up adjacent so addWebviews can start a header only when the tag changes.
        Collections.sort(mArray, new Comparator<HashMap<String,String>>() {
    		@Override
    		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
    			return ptBRCollator.compare(lhs.get("tag"), rhs.get("tag"));
    		}
    	});

        mWebViews = new WebView[mArray.size()];
        mButtons = new Button[mArray.size()];
        mVideoHtmls = new String[mArray.size()];
        mThumbnailHtmls = new String[mArray.size()];

        // Before Jelly Bean the batch size becomes the whole list, so the first call builds every
        // row and the scroll listener never adds more.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ADD_PER_SCROLL = mArray.size();
        }

        // The first batch is built before mScreenHeight is read, which only affects the scroll
        // trigger.
        addWebviews(ADD_PER_SCROLL);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenHeight = size.y;

        ImageButton backBtn = (ImageButton)findViewById(R.id.back_button);

        backBtn.setOnClickListener(this);
    }


    /**
     * Builds rows from index webviewsAdded for up to numToAdd more, clamped to the list size; with
     * 20 entries, 16 built and a batch of 8, end is 20 and only 4 rows are added.
     */
    private void addWebviews(int numToAdd)
    {
        int end = Math.min(mArray.size(), webviewsAdded + numToAdd);
        for (int i=webviewsAdded; i<end; i++) {
            webviewsAdded++;
            HashMap<String, String> itm = mArray.get(i);
            String tag = itm.get("tag");
            // A header row precedes the first entry of each new tag; when a second tag appears
            // mFirstRow turns false and stays false.
            if (!mPreviousTag.equals(tag)) {
                if (mPreviousTag.length() != 0) {
                    mFirstRow = false;
                }
                mPreviousTag = tag;

                LayoutInflater inflater = LayoutInflater.from(Watch2Activity.this);
                View headerView = inflater.inflate(R.layout.listview_watch_title_item, null);

                TextView tagView = (TextView)headerView.findViewById(R.id.tag);
                tagView.setText(itm.get("tag"));
                tagView.setTypeface(mVagRound);

                mLinearLayout.addView(headerView);

                if (mFirstRow) {
                    headerView.setBackgroundColor(mGameInfo.firstColor);
                    tagView.setTextColor(getResources().getColor(android.R.color.white));
                } else {
                    tagView.setTextColor(mGameInfo.firstColor);
                }

            }

            LayoutInflater inflater = LayoutInflater.from(Watch2Activity.this);
            View view = inflater.inflate(R.layout.listview_watch2_item, null);

            TextView titleView = (TextView)view.findViewById(R.id.caption);
            titleView.setText(itm.get("title").toUpperCase(ptBRLocale));
            if (mFirstRow) {
                view.setBackgroundColor(mGameInfo.firstColor);
                titleView.setTextColor(getResources().getColor(android.R.color.white));
            } else {
                titleView.setTextColor(mGameInfo.firstColor);
            }

            View webViewFrame = (View) view.findViewById(R.id.webViewFrame);
            webViewFrame.setBackgroundColor(mGameInfo.secondColor);

            mLinearLayout.addView(view);

            WebView currView = (WebView)view.findViewById(R.id.webView);
            currView.setWebViewClient(new WebViewClient());
            currView.setWebChromeClient(new MyWebChromeClient());
            currView.getSettings().setJavaScriptEnabled(true);
            currView.getSettings().setAppCacheEnabled(true);
            currView.getSettings().setBuiltInZoomControls(true);

            currView.setVerticalScrollBarEnabled(false);
            currView.setHorizontalScrollBarEnabled(false);
            // Returning true for move events consumes drags inside the WebView, while taps and
            // other events are not consumed.
            currView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
            // A random value from 1 to 4 fills the server placeholder in the thumbnail template.
            String randomStr = "" + (rng.nextInt(4) + 1);
            String thumbnailHtml = thumbHtml.replace("{{VIDEO_ID}}", itm.get("videoId")).replace("{{RANDOM_SERVER}}", randomStr);
            currView.loadDataWithBaseURL("http://app-g1-enem.g1.selvoro.com", thumbnailHtml, "text/html", "UTF-8", null);

            mThumbnailHtmls[i] = thumbnailHtml;
            mWebViews[i] = currView;
            mButtons[i] = (Button)view.findViewById(R.id.videoLoadButton);
            mButtons[i].setOnClickListener(this);

            // The player page is prepared now but loaded only when this row's button is tapped.
            String limited = GloboWebPlayerCompat.getLimited();
            String videoPageHtml = videoHtml.replace("{{VIDEO_ID}}", itm.get("videoId")).replace("{{LIMITED}}", limited);
            mVideoHtmls[i] = videoPageHtml;
        }
    }


	public boolean inCustomView() {
		// Full screen is active whenever a custom view is held.
		return (mCustomView != null);
	}

	public void hideCustomView() {
        if (mWebChromeClient != null) {
		    mWebChromeClient.onHideCustomView();
        }
	}

    @Override
    protected void onStop() {
		super.onStop();
		
		// Leaving full screen on stop releases the custom view and restores portrait orientation.
		if (inCustomView()) {
			hideCustomView();
		}
	}
    
    @Override
    public void onPause()
    {
    	super.onPause();
		// Mirrors onResume: each built WebView is paused by reflection, and failures are ignored.
		for (int i=0; i<webviewsAdded; i++) {
			try {
	            Class.forName("android.webkit.WebView")
	                  .getMethod("onPause", (Class[]) null)
	                  .invoke(mWebViews[i], (Object[]) null);
	        } catch(Exception e) {}
		}
   	}

	@Override
	public void onBackPressed() {
		// Back first leaves full screen; only a second press closes the screen with the slide
		// animation.
		if (inCustomView()) {
			hideCustomView();
		} else {
			finish();
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        }
	}

	/**
	 * Chrome client given to every row's WebView; all instances share the activity's full-screen
	 * fields, so only one custom view can be shown at a time.
	 */
	class MyWebChromeClient extends WebChromeClient {
		  
	    @Override
	    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
	        // The requested orientation is ignored; both overloads share one path.
	        onShowCustomView(view, callback);
	    }

	    @Override            
	    public void onShowCustomView(View view, CustomViewCallback callback) {
	    	// if a view already exists then immediately terminate the new one
	    	if (mCustomView != null) {
	    		callback.onCustomViewHidden();
	    		return;
	    	}
	    	mCustomView = view;  
    		customViewContainer.setVisibility(View.VISIBLE);  
    		customViewContainer.addView(view);  
    		customViewCallback = callback;
            mWebChromeClient = this;

            // Any sensor orientation is allowed while in full screen; onHideCustomView restores
            // portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	    }

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
	   	    	
	   		// With nothing shown, a call does nothing beyond the superclass call, so repeated
	   		// hides have no further effect.
	   		if (mCustomView == null)   
	   			return;   
	   	    	
	   		mWebChromeClient = null;
	   		// Hide the container.   
	   		customViewContainer.setVisibility(View.GONE);   

	   		// Hide the custom view.
	   		mCustomView.setVisibility(View.GONE);   

	   		// Remove the custom view from its container.   
	   		customViewContainer.removeView(mCustomView);
	   		// The WebView is told the view is gone before the reference is dropped.
	   		customViewCallback.onCustomViewHidden();
	   		mCustomView = null;

	   		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}   
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.videoLoadButton:
                // The button's position in mButtons gives the row index; unfilled slots are null
                // and never match.
                int index = -1;
                for (int i=0; i<mButtons.length;i++) {
                    if (mButtons[i] == v) {
                        index = i;
                        break;
                    }
                }
                if (index > -1) {
                    WebView webViewClicked = mWebViews[index];
                    String videoPageHtml = mVideoHtmls[index];
                    mButtons[index].setVisibility(View.GONE);
                    webViewClicked.loadDataWithBaseURL("http://app-g1-enem.g1.selvoro.com", videoPageHtml, "text/html", "UTF-8", null);

                    // Each previously toggled row other than the tapped one gets its button back
                    // and reloads its thumbnail; tapping the same row again only reloads its
                    // player.
                    for (int i=0; i<previouslyToggled.size(); i++) {
                        int ptIndex = previouslyToggled.get(i);
                        if (index != ptIndex) {
                            WebView webView = mWebViews[ptIndex];
                            String thumbnailHtml = mThumbnailHtmls[ptIndex];
                            mButtons[ptIndex].setVisibility(View.VISIBLE);
                            webView.loadDataWithBaseURL("http://app-g1-enem.g1.selvoro.com", thumbnailHtml, "text/html", "UTF-8", null);
                        }
                    }
                    previouslyToggled.clear();
                    previouslyToggled.add(index);
                }
                break;
        }
    }
}

/*
 * Shows up to two downloaded sponsor images one after the other, then hands control back to the
 * host activity through goNext. onActivityCreated styles the screen, builds two image request
 * addresses with random suffixes, records the start time and starts the first download.
 * downloadFirst requests the second image only after a usable first image arrives. A Runnable
 * posted every 50 ms on a Handler moves mState through the WAITING1 to FINISHED constants, and
 * each state ends once the elapsed seconds pass mTimeout. onResume and onPause start and stop that
 * polling, while the download callbacks steer it by setting mImage1, mImage2, mState and mTimeout.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Random;

public class EnigmaAdvertisementFragment extends Fragment {

    private RequestQueue mQueue;

    private Tracker mTracker;
    private AndroidApplication mApplication;
    EnigmaFragmentListener mListener;
    private GameInfo mGameInfo = null;
    public final static String TAG = "Enigma Advertisement";
    private String mUrlAd1 = null;
    private String mUrlAd2 = null;
    private Bitmap mImage1 = null;
    private Bitmap mImage2 = null;
    private ImageView mImageView;
    private AlphaAnimation fadeIn = new AlphaAnimation( 0.0f , 1.0f );
    private AlphaAnimation fadeOut = new AlphaAnimation( 1.0f , 0.0f );
    /**
     * This is a deadline in seconds since mStart, not a duration, and each transition adds its
     * state's length to it. The starting 5.0 means that if no first image arrives within 5 s,
     * WAITING1 ends the sequence.
     */
    private float mTimeout = 5.0f;
    private long mStart;
    private TextView mMessage;

    public final static  int WAITING1 = 1;
    public final static  int FADEIN =2;
    public final static  int SHOWING1 =3;
    public final static  int FADEOUT1 =4;
    public final static  int INTERMISSION =5;
    public final static  int FADEIN2 =6;
    public final static  int SHOWING2 =7;
    public final static  int FADEOUT =8;
    public final static  int FINISHED =9;
    /**
     * The fade animations get 800 ms durations in onActivityCreated, so each fade state lasts as
     * long as its animation.
     */
    public final static  float TRANSITION_TIME = 0.8f;
    private int mState;

    private Handler mHandler = new Handler();
    private Runnable mScheduler = new Runnable()
    {
        @Override
        public void run()
        {
            // Elapsed seconds since setup, compared against the absolute deadline in mTimeout.
            float time = (System.nanoTime() - mStart) / 1000000000.0f;
            if(time > mTimeout)
            {
                // No first image arrived before the deadline, which is 5 s by default or 1.5 s
                // after a width-1 reply, so the sequence ends without showing anything.
                if(mState==WAITING1)
                {
                    mState = FINISHED;
                }
                else if(mState==FADEIN)
                {
                    // The fade-in starts only here, 0.8 s after the bitmap was set while alpha was
                    // still 0. The image then stays for 5 s, and the sponsorship event goes to
                    // analytics.
                    mState = SHOWING1;
                    mTimeout = mTimeout + 5.0f;
                    mImageView.setAlpha(1.0f);
                    mImageView.startAnimation(fadeIn);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("sponsorship")
                            .setAction("image_shown")
                            .setLabel("Enigma_Patrocinador")
                            .build());
                }
                else if(mState==SHOWING1)
                {
                    // mImage2 is checked only at this moment, so a second image that arrives after
                    // the first has been shown for 5 s is never used.
                    if(mImage2!= null)
                    {
                        mState = FADEOUT1;
                        mTimeout = mTimeout + TRANSITION_TIME;
                        mImageView.startAnimation(fadeOut);
                    }
                    else if(mGameInfo == null)
                    {
                        mState = FADEOUT;
                        mTimeout = mTimeout + TRANSITION_TIME;
                        mImageView.startAnimation(fadeOut);
                    }
                    else
                    {
                        // When game info is present, the sequence ends here without a fade-out.
                        mState = FINISHED;
                    }
                }
                else if(mState==FADEOUT1)
                {
                    // Alpha 0 hides the swap to the second bitmap, and a 0.3 s INTERMISSION pause
                    // follows before it fades in.
                    mImageView.setAlpha(0.0f);
                    mImageView.setImageBitmap(mImage2);
                    mState = INTERMISSION;
                    mTimeout = (float) (mTimeout + 0.3);
                }
                else if(mState==INTERMISSION)
                {
                    mImageView.setAlpha(1.0f);
                    mImageView.startAnimation(fadeIn);
                    mState = FADEIN2;
                    mTimeout = mTimeout + TRANSITION_TIME;
                }
                else if(mState==FADEIN2)
                {
                    mState = SHOWING2;
                    mTimeout = mTimeout + 5.0f;
                }
                else if(mState==SHOWING2)
                {
                    if(mGameInfo == null)
                    {
                        mState = FADEOUT;
                        mTimeout = mTimeout + TRANSITION_TIME;
                        mImageView.startAnimation(fadeOut);
                    }
                    else
                    {
                        mState = FINISHED;
                    }

                }
                else if (mState==FADEOUT)
                {
                    mImageView.setAlpha(0.0f);
                    mState = FINISHED;
                }
            }
            // This runs after the timeout checks, so a newly arrived first image gets a deadline
            // relative to now. If it arrives at 2.0 s, FADEIN ends at 2.8 and SHOWING1 at 7.8;
            // with a second image, FADEOUT1 ends at 8.6, INTERMISSION at 8.9, FADEIN2 at 9.7 and
            // SHOWING2 at 14.7.
            if(mState==WAITING1 && mImage1!= null)
            {
                mTimeout = time + TRANSITION_TIME;
                mState = FADEIN;
                mImageView.setImageBitmap(mImage1);
            }
            // The Runnable reposts itself every 50 ms until FINISHED, then removes any pending
            // post and calls goNext on the host.
            if (mState!=FINISHED) {
                mHandler.postDelayed(mScheduler, 50);
            }
            else
            {
                mHandler.removeCallbacks(mScheduler);
                mListener.goNext();
            }
        }
    };

    private void downloadFirst()
    {
        // maxWidth and maxHeight of 0 ask Volley to decode the bitmap at full size.
        ImageRequest imageRequest = new ImageRequest(mUrlAd1, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap serverResponse) {
                Log.e(TAG,"response: "+serverResponse.toString());
                Log.e(TAG,"width: "+ Float.toString(serverResponse.getWidth()));
                if (serverResponse != null)
                {
                    // A 1-pixel-wide image counts as no ad. mImage1 stays null, so WAITING1 ends
                    // 1.5 s after mStart, or on the next tick if that time has passed, and the
                    // second image is never requested.
                    if (serverResponse.getWidth()== 1)
                    {
                        mTimeout = 1.5f;
                    }
                    else
                    {
                        mImage1 = serverResponse;
                        downloadSecond();
                    }
                } else {
                    // FINISHED with a zero deadline makes the next scheduler tick call goNext.
                    mState = FINISHED;
                    mTimeout = 0.0f;
                }
            }
        },0,0,null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mState = FINISHED;
                mTimeout = 0.0f;
            }
        });
        // With caching off, each request goes to the network instead of Volley's cache.
        imageRequest.setShouldCache(false);
        mQueue.add(imageRequest);
    }

    private void downloadSecond()
    {
        ImageRequest imageRequest = new ImageRequest(mUrlAd2, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap serverResponse) {
                // Failures and 1-pixel-wide replies leave mImage2 null, so SHOWING1 continues as a
                // single-image sequence.
                if (serverResponse != null)
                {
                    if (serverResponse.getWidth()> 1)
                    {
                        mImage2 = serverResponse;
                    }
                }
            }
        },0,0,null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        imageRequest.setShouldCache(false);
        mQueue.add(imageRequest);
    }

    public EnigmaAdvertisementFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Deadlines are measured from mStart, so time spent paused still counts toward mTimeout
        // when polling resumes.
        if(mState!=FINISHED) {
            mHandler.postDelayed(mScheduler, 0);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Polling stops while the fragment is paused, but downloads keep running and their
        // callbacks can still change the state.
        mHandler.removeCallbacks(mScheduler);
    }

    /**
     * Builds a decimal string from a random number between 1000000 and 9998998 followed by the
     * current Unix time in whole seconds. For example, 4821337 and 123456 give 4821337123456.
     */
    public String getRandomSuffix()
    {
        String ret="";
        Random random = new Random();
        long milliSeconds= System.currentTimeMillis();
        float seconds = (float) (milliSeconds/1000);
        ret += (random.nextInt(8999999)+1000000);
        ret += (int)seconds;
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enigma_advertisement, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mListener is already set by onAttach, so the game info and tracker can be read here.
        mApplication = (AndroidApplication) getActivity().getApplication();
        mTracker = mApplication.getDefaultTracker();
        mGameInfo = mListener.getGameInfo();
        View view = getView();
        view.setBackgroundColor(mGameInfo.firstColor);
        Typeface typeFace;
        typeFace = Typeface.createFromAsset(getActivity().getAssets(), "Fonts/VAGRoundedBold.otf");
        mMessage = (TextView) view.findViewById(R.id.message_text_view);
        mMessage.setTypeface(typeFace);
        mMessage.setShadowLayer(0,0,0,0);
        // Renders "Boa" and, on a new line, "sorte!" in the game's third color. thirdColorString
        // is placed after '#' as a hex color.
        mMessage.setText(Html.fromHtml("Boa<br><font color=\"#"+ mGameInfo.thirdColorString+"\">sorte!</font>"));

        mImageView = (ImageView) view.findViewById(R.id.image_view);
        // The ad view starts invisible, and the scheduler raises alpha only when a fade-in begins.
        mImageView.setAlpha(0.0f);
        ImageView helperImageView = (ImageView) view.findViewById(R.id.messageG1ImageView);
        // The layout's background here is cast to a GradientDrawable, filled with the first color
        // and outlined with an 8 dp stroke in the third color, which is 16 px at density 2.0.
        GradientDrawable backG1Image = (GradientDrawable) helperImageView.getBackground();
        backG1Image.setColor(mGameInfo.firstColor);
        int stroke = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        backG1Image.setStroke(stroke, mGameInfo.thirdColor);

        mTracker.setScreenName("Enigma_Patrocinador");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        fadeIn.setDuration(800);
        fadeIn.setStartOffset(0);
        fadeIn.setFillAfter(true);

        fadeOut.setDuration(800);
        fadeOut.setStartOffset(0);
        fadeOut.setFillAfter(true);

        // Each address gets its own suffix, so the two requests differ in their last parameter.
        mUrlAd1 = "http://pubads.g.doubleclick.net/gampad/ad?iu=/NETWORK_CODE/tvg_G1/Educacao/Enem/App&sz=408x408&tile=3&t=tvg_pgStr%3Dg1/educacao/enem%26tvg_pgName%3Doferecimento3&c="+ getRandomSuffix();
        mUrlAd2 = "http://pubads.g.doubleclick.net/gampad/ad?iu=/NETWORK_CODE/tvg_G1/Educacao/Enem/App&sz=408x408&tile=4&t=tvg_pgStr%3Dg1/educacao/enem%26tvg_pgName%3Doferecimento4&c="+ getRandomSuffix();
        mQueue = DB.mQueue;
        // State and start time are set before the download begins, so its callbacks and the first
        // tick posted by onResume see a running sequence.
        mState = WAITING1;
        mStart = System.nanoTime();

        downloadFirst();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time if the host activity does not provide the callbacks
            // that setup and the scheduler use.
            mListener = (EnigmaFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement EnigmaFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // By detach, onPause has already removed any pending scheduler post.
        mListener = null;
    }
}

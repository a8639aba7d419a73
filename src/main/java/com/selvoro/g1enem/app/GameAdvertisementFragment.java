/*
 * Shows up to two sponsor images fetched with Volley before handing control back through the
 * listener's goNext. The download callbacks only write shared fields (mImage1, mImage2, mState,
 * mTimeout), and a Handler-driven poller reads them every 50 ms to step a state machine of fades
 * and showing periods. Deadlines are cumulative seconds measured from mStart. When a game is
 * already in progress (listener returns game info), the fragment finishes at once without
 * downloading. onActivityCreated must run before the poller, since it sets the start time, views,
 * animations and queue.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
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

public class GameAdvertisementFragment extends Fragment
{
  public static final String TAG = "ADVERTISEMENT-FRAGMENT";
  public static final float TRANSITION_TIME = 0.8f;

  public static final int WAITING1 = 1;
  public static final int FADEIN = 2;
  public static final int SHOWING1 = 3;
  public static final int FADEOUT1 = 4;
  public static final int INTERMISSION = 5;
  public static final int FADEIN2 = 6;
  public static final int SHOWING2 = 7;
  public static final int FADEOUT = 8;
  public static final int FINISHED = 9;

  GameFragmentListener mListener;
  GameInfo             mGameInfo;

  private String       mUrlAd1    = null;
  private String       mUrlAd2    = null;
  private Bitmap       mImage1    = null;
  private Bitmap       mImage2    = null;

  private RequestQueue mQueue;

  private ImageView    mImageView;
  private TextView     mMessage;

  private long         mStart;
  private int          mState;

  private AlphaAnimation fadeIn  = new AlphaAnimation(0.0f, 1.0f);
  private AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
  private AndroidApplication mApplication;

  /**
   * Absolute deadline in seconds since mStart, not a per-state duration; each transition adds to
   * it, and 5 s is how long WAITING1 waits for the first image.
   */
  private float        mTimeout = 5.0f;

  private Handler mHandler = new Handler();
  /**
   * Polls every 50 ms while the fragment is resumed. Example with image 1 arriving at 1.2 s:
   * FADEIN to 2.0, SHOWING1 to 7.0, then with image 2: FADEOUT1 to 7.8, INTERMISSION to 8.1,
   * FADEIN2 to 8.9, SHOWING2 to 13.9, FADEOUT to 14.7, then FINISHED.
   */
  private Runnable mScheduler = new Runnable()
  {
    @Override
    public void run()
    {
      // mStart is not reset on resume, so time spent paused still counts toward the deadlines.
      float elapsed = (System.nanoTime() - mStart) / 1000000000.0f;
      if (elapsed > mTimeout)
      {
        if (mState == WAITING1)
          mState = FINISHED;
        else if (mState == FADEIN)
        {
          mState = SHOWING1;
          mTimeout += 5.0;

          // View alpha is set to 1 because the animation's alpha multiplies the view's own, which
          // was 0 from onActivityCreated; fillAfter keeps the animated end value.
          mMessage.setAlpha(1.0f);
          mMessage.startAnimation(fadeIn);

          mImageView.setAlpha(1.0f);
          mImageView.startAnimation(fadeIn);

          mTracker.send(new HitBuilders.EventBuilder().setCategory("sponsorship").setAction("image_shown").setLabel("Splash-Patrocinador").build());
        }
        else if (mState == SHOWING1)
        {
          // Image 2 is used only if its download finished before SHOWING1 expires; a later arrival
          // is ignored.
          if (mImage2 != null)
          {
            mState = FADEOUT1;
            mTimeout += TRANSITION_TIME;

            mImageView.startAnimation(fadeOut);
          }
          else
          {
            // mGameInfo is null here in practice, since onActivityCreated finishes immediately
            // when it is set; the else branch skips the fade-out.
            if (mGameInfo == null)
            {
              mState = FADEOUT;
              mTimeout += TRANSITION_TIME;

              mMessage.startAnimation(fadeOut);
              mImageView.startAnimation(fadeOut);
            }
            else
              mState = FINISHED;
          }
        }
        else if (mState == FADEOUT1)
        {
          // The view is hidden while the bitmap is swapped so image 2 does not flash at full
          // opacity before its fade-in.
          mImageView.setAlpha(0.0f);
          mImageView.setImageBitmap(mImage2);

          mState = INTERMISSION;
          mTimeout += 0.3;
        }
        else if (mState == INTERMISSION)
        {
          mImageView.setAlpha(1.0f);
          mImageView.startAnimation(fadeIn);

          mState = FADEIN2;
          mTimeout += TRANSITION_TIME;
        }
        else if (mState == FADEIN2)
        {
          mState = SHOWING2;
          mTimeout += 5.0;
        }
        else if (mState == SHOWING2)
        {
          if (mGameInfo == null)
          {
            mState = FADEOUT;
            mTimeout += TRANSITION_TIME;

            mMessage.startAnimation(fadeOut);
            mImageView.startAnimation(fadeOut);
          }
          else
            mState = FINISHED;
        }
        else if (mState == FADEOUT)
        {
          // After the fade-out, explicit zero alpha keeps the views hidden independently of the
          // animation.
          mMessage.setAlpha(0.0f);
          mImageView.setAlpha(0.0f);

          mState = FINISHED;
        }
      }

      // Checked outside the deadline test so image 1 is picked up on the first tick after it
      // arrives; the FADEIN deadline becomes relative to that moment.
      if (mState == WAITING1 && mImage1 != null)
      {
        mTimeout = elapsed + TRANSITION_TIME;

        mState = FADEIN;
        mImageView.setImageBitmap(mImage1);
      }

      if (mState != FINISHED)
        mHandler.postDelayed(this, 50);
      else
      {
        // Once FINISHED, the poller stops reposting, and goNext is called from this tick,
        // including when a download callback set FINISHED.
        mHandler.removeCallbacks(mScheduler);
        mListener.goNext();
      }
    }
  };

  @Override
  public void onResume()
  {
    super.onResume();

    // A finished fragment is not restarted when it comes back to the foreground.
    if (mState != FINISHED)
      mHandler.postDelayed(mScheduler, 0);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    mHandler.removeCallbacks(mScheduler);
  }

  public static GameAdvertisementFragment newInstance()
  {
    return new GameAdvertisementFragment();
  }

  private Tracker mTracker;

  /**
   * Image 2 is only requested after image 1 succeeds. A null bitmap, a bitmap one pixel wide, or
   * an error ends the sequence; zeroing mTimeout does not matter because FINISHED is acted on at
   * the next tick.
   */
  private void downloadFirst()
  {
    ImageRequest imageRequest = new ImageRequest(this.mUrlAd1, new Response.Listener<Bitmap>()
    {
      public void onResponse(Bitmap bitmap)
      {
        if (bitmap != null)
        {
          if (bitmap.getWidth() == 1)
          {
            mState = FINISHED;
            mTimeout = 0.0f;
          }
          else
          {
            mImage1 = bitmap;
            downloadSecond();
          }
        }
        else
        {
          mState = FINISHED;
          mTimeout = 0.0f;
        }
      }
    }, 0, 0, null, new Response.ErrorListener()
    {
      public void onErrorResponse(VolleyError error)
      {
        mState = FINISHED;
        mTimeout = 0.0f;
      }
    });

    imageRequest.setShouldCache(false);
    mQueue.add(imageRequest);
  }

  /**
   * Failures are swallowed, leaving mImage2 null, so the sequence simply shows one image.
   */
  private void downloadSecond()
  {
    ImageRequest imageRequest = new ImageRequest(mUrlAd2, new Response.Listener<Bitmap>()
    {
      public void onResponse(Bitmap bitmap)
      {
        if (bitmap != null && bitmap.getWidth() > 1)
          mImage2 = bitmap;
      }
    }, 0, 0, null, new Response.ErrorListener()
    {
      public void onErrorResponse(VolleyError error)
      {
      }
    });

    imageRequest.setShouldCache(false);
    mQueue.add(imageRequest);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  public String getRandomSuffix()
  {
    Random rand = new Random();
    // nextInt(8999999) + 1000000 gives 1000000..9999998, a seven-digit number, followed by the
    // current epoch seconds.
    return String.valueOf(rand.nextInt(9000000 - 1) + 1000000) + String.valueOf((int)(float)(System.currentTimeMillis() / 1000));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view;
    // The layout depends on whether a game is in progress; only the game layout is tinted with its
    // first color.
    mGameInfo = mListener.getGameInfo();
    if (mGameInfo == null)
      view = inflater.inflate(R.layout.fragment_home_advertisement, container, false);
    else
    {
      view = inflater.inflate(R.layout.fragment_game_advertisement, container, false);
      view.setBackgroundColor(mGameInfo.firstColor);
    }

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    Activity activity = getActivity();
    mApplication = (AndroidApplication) activity.getApplication();
    mTracker = mApplication.getDefaultTracker();

    mGameInfo = mListener.getGameInfo();

    View layout = getView();

    // Both views start invisible and become visible only through the state machine.
    Typeface tf = Typeface.createFromAsset(activity.getAssets(), "Fonts/VarelaRoundRegular.otf");
    mMessage = (TextView) layout.findViewById(R.id.message_text_view);
    mMessage.setTypeface(tf);
    mMessage.setAlpha(0.0f);
    mMessage.setShadowLayer(0.0f, 0.0f, 0.0f, 0x00000000);

    mImageView = (ImageView) layout.findViewById(R.id.image_view);
    mImageView.setAlpha(0.0f);

    fadeIn.setDuration((long) (1000 * TRANSITION_TIME));
    fadeIn.setStartOffset(0);
    fadeIn.setFillAfter(true);

    fadeOut.setDuration((long) (1000 * TRANSITION_TIME));
    fadeOut.setStartOffset(0);
    fadeOut.setFillAfter(true);

    mUrlAd1 = "http://pubads.g.doubleclick.net/gampad/ad?iu=/00000000/tvg_G1/Educacao/Enem/App&sz=408x408&tile=1&t=tvg_pgStr%3Dg1/educacao/enem%26tvg_pgName%3Doferecimento1&c=" + getRandomSuffix();
    mUrlAd2 = "http://pubads.g.doubleclick.net/gampad/ad?iu=/00000000/tvg_G1/Educacao/Enem/App&sz=408x408&tile=2&t=tvg_pgStr%3Dg1/educacao/enem%26tvg_pgName%3Doferecimento2&c=" + getRandomSuffix();

    // Requests use the queue held in DB.mQueue, so that must already be initialised.
    mQueue = DB.mQueue;

    mState = WAITING1;
    mStart = System.nanoTime();

    if (mGameInfo != null)
    {
      mState = FINISHED;
      // With a game in progress no download happens; mState FINISHED also keeps onResume from
      // starting the poller.
      mListener.goNext();
    }
    else
      downloadFirst();
  }

  @Override
  public
  void onAttach(Activity activity)
  {
    super.onAttach(activity);

    try
    {
      mListener = (GameFragmentListener) activity;
    }
    catch (ClassCastException e)
    {
      // Fails fast when the hosting activity lacks the listener interface every callback here
      // relies on.
      throw new ClassCastException(activity.toString() + " must implement GameFragmentListener");
    }
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    mListener = null;
  }
}

/*
 * Applies a question's background color and, for this exact class only, advances to the next step
 * after a 500 ms delay. The color comes from the ad's "firstColor" field on a bonus question and
 * otherwise from the game info. The listener is both the data source and the target of the color
 * change. With no game info, no color is applied.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

public class GameBackgroundFragment extends Fragment
{
  public static final String     TAG       = "BACKGROUND-FRAGMENT";

  GameFragmentListener mListener;
  GameInfo             mGameInfo;
  boolean              mBonusQuestion;

  private Handler mHandler;

  FrameLayout mBackground;

  public static GameBackgroundFragment newInstance()
  {
    return new GameBackgroundFragment();
  }

  /**
   * The exact-class check means subclasses never auto-advance and never create mHandler.
   */
  private void startTimer()
  {
    if (this.getClass() == GameBackgroundFragment.class)
    {
      mHandler = new Handler();
      mHandler.postDelayed(new Runnable()
      {
        public void run()
        {
          mListener.goNext();
        }
      }, 500);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_game_background, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    mBackground = (FrameLayout) getView().findViewById(R.id.fragment_background_frame);

    mBonusQuestion = false;

    mGameInfo = mListener.getGameInfo();
    if (mGameInfo != null)
    {
      AndroidApplication application = (AndroidApplication) getActivity().getApplication();
      // A bonus question is the question at index 4 while the application enables sponsor bonuses.
      mBonusQuestion = (mGameInfo.questionIndex == 4 && application.enableSponsorBonus);
    }

    if (mBonusQuestion)
    {
      NativeCustomTemplateAd ad = mListener.getAd();
      int firstColor = mGameInfo.firstColor;

      // The ad color overrides the game color only when an ad is available; otherwise the bonus
      // question keeps the game's first color.
      if (ad != null)
        firstColor = GameInfo.getColor(mListener.getAd(), "firstColor");

      if (mBackground != null)
        mBackground.setBackgroundColor(firstColor);

      mListener.changeFragmentBackgroundColor(firstColor);
    }
    else if (mGameInfo != null)
    {
      if (mBackground != null)
        mBackground.setBackgroundColor(mGameInfo.firstColor);

      mListener.changeFragmentBackgroundColor(mGameInfo.firstColor);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    startTimer();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Same class check as startTimer, because mHandler exists only when the timer was started.
    if (this.getClass() == GameBackgroundFragment.class)
      mHandler.removeCallbacksAndMessages(null);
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

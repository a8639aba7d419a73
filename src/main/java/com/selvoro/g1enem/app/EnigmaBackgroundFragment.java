/*
 * Briefly shows a colored backdrop and then advances the host flow. onAttach stores the host
 * activity as the listener. onCreate asks it to advance, at once when its state is 1 or lower and
 * otherwise after 500 ms. onActivityCreated paints the frame in the game's first color and passes
 * that color back to the host.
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

public class EnigmaBackgroundFragment extends Fragment {
    EnigmaFragmentListener mListener;
    GameInfo mGameInfo;

    public static EnigmaBackgroundFragment newInstance() {
        return new EnigmaBackgroundFragment();
    }

    public EnigmaBackgroundFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With state 0 or 1, goNext runs during onCreate, before the view exists; larger states
        // keep the backdrop up for half a second.
        if(mListener.getState() <= 1) {
            mListener.goNext();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Nothing to advance once the fragment is detached.
                    if (mListener != null) {
                        mListener.goNext();
                    }
                }
            }, 500);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enigma_background, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FrameLayout frameLayout = (FrameLayout) getView().findViewById(R.id.fragment_background_frame);
        mGameInfo = mListener.getGameInfo();
        // Without game info, the backdrop keeps its layout color and the host is told no color.
        if (mGameInfo!= null) {
            if(frameLayout!= null) {
                frameLayout.setBackgroundColor(mGameInfo.firstColor);
            }
            mListener.changeFragmentBackgroundColor(mGameInfo.firstColor);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (EnigmaFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement EnigmaFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, and the delayed Runnable checks this before advancing.
        mListener = null;
    }
}

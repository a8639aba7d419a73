/*
 * Shows a waiting screen while it asks the server for a random game against an opponent, coloured
 * from the listener's GameInfo. onAttach must supply the listener before onCreateView reads it.
 * onActivityCreated sends a tagged POST whose answer goes either to goToGame, which loads the game
 * and moves on after 3 seconds, or to backToHome, which shows a dialog that closes the activity.
 * While resumed, one handler cycles avatar names and pictures each second and another calls goNext
 * after 10 seconds. onPause removes both callbacks, and onDestroy cancels the request.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSearchFragment extends Fragment implements ViewSwitcher.ViewFactory {
    public static final String TAG = "SEARCH-FRAGMENT";
    /**
     * Comes from the listener in onCreateView and again in onActivityCreated; goToGame fills it
     * from the server answer through loadGame.
     */
    GameInfo mGameInfo;
    /**
     * Set in onAttach and cleared in onDetach; onCreateView, onActivityCreated and mGoNextRunnable
     * call it, so they depend on the fragment being attached.
     */
    GameFragmentListener mListener;
    /**
     * Parallel to mAvatarNames: mRunnable uses the same index in both, so the two arrays must keep
     * the same length and order (8 entries each).
     */
    int[] mAvatarResources = {
            R.drawable.av_aristoteles,
            R.drawable.av_beethoven,
            R.drawable.av_einstein,
            R.drawable.av_elvis,
            R.drawable.av_machado,
            R.drawable.av_niemeyer,
            R.drawable.av_santos_dumont,
            R.drawable.av_shakespeare};
    String[] mAvatarNames = {
            "Aristóteles",
            "Beethoven",
            "Einstein",
            "Elvis",
            "Machado",
            "Niemeyer",
            "Santos Dumont",
            "Shakespeare"};
    private TextSwitcher mTextSwitcher;
    /**
     * Index into both avatar arrays; onActivityCreated resets it to a random start and mRunnable
     * advances it.
     */
    private int mCurrent = 0;
    private ImageView mAvatarImage;
    private Handler mHandler = new Handler();
    /**
     * Steps cyclically through the avatars, e.g. index 7 becomes (7 + 1) % 8 = 0, and posts itself
     * again, so it runs once a second until onPause removes it.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mCurrent = (mCurrent +1) % (mAvatarNames.length);
            mTextSwitcher.setText(mAvatarNames[mCurrent]); // Set the next name
            mAvatarImage.setImageResource(mAvatarResources[mCurrent]);

            // Execute again in 1 second
            mHandler.postDelayed(this, 1000);
        }
    };
    private Typeface mFace;
    
    public GameSearchFragment() {
    }

    public static GameSearchFragment newInstance() {
        return new GameSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs mListener from onAttach; the three colours used below come from this GameInfo.
        mGameInfo = mListener.getGameInfo();

        View rootView = inflater.inflate(R.layout.fragment_game_search, container, false);
        rootView.setBackgroundColor(mGameInfo.firstColor);

        ImageView g1ImageView = (ImageView)rootView.findViewById(R.id.messageG1ImageView);
        // The casts assume both image views have a GradientDrawable (shape) background; another
        // drawable type would throw ClassCastException here.
        GradientDrawable g1Background = (GradientDrawable) g1ImageView.getBackground();
        g1Background.setColor(mGameInfo.firstColor);

        GradientDrawable searchBackground = (GradientDrawable) ((ImageView)rootView.findViewById(R.id.search_circle)).getBackground();
        searchBackground.setColor(mGameInfo.secondColor);

        Resources r = getResources();
        // Converts 8 dp to pixels for the stroke width, e.g. 16 px on a screen with density 2.0.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        g1Background.setStroke((int) px, mGameInfo.thirdColor);

        TextView messageTextView = (TextView) rootView.findViewById(R.id.message_text_view);
        // mFace must be set here, before onActivityCreated calls setFactory, because makeView
        // applies it to the switcher's text views.
        mFace = Typeface.createFromAsset(getActivity().getAssets(), "Fonts/VAGRoundedBold.otf");
        messageTextView.setTypeface(mFace);

        mAvatarImage = (ImageView) rootView.findViewById(R.id.player_image);
        mAvatarImage.setImageResource(R.drawable.av_shakespeare);

        // thirdColorString is written right after "#", so it must be a hex colour without the "#";
        // only the word inside the font tag takes that colour.
        String message = "Buscando <font color=\"#" + mGameInfo.thirdColorString + "\">oponente</font>";
        messageTextView.setText(Html.fromHtml(message));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mGameInfo = mListener.getGameInfo();

        // Set up the TextSwitcher
        mTextSwitcher = (TextSwitcher) getView().findViewById(R.id.text_switcher);
        // setFactory calls makeView to create the switcher's two children, so it has to come
        // before any setText.
        mTextSwitcher.setFactory(this);

        // Set the in and out animations
        Animation in = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_out);
        mTextSwitcher.setInAnimation(in);
        mTextSwitcher.setOutAnimation(out);

        // Set the initial text
        mTextSwitcher.setText(mAvatarNames[mCurrent]);

        // Random start in 0 to 7 for both arrays.
        mCurrent = new Random().nextInt(mAvatarResources.length);

        AndroidApplication application = (AndroidApplication) this.getActivity().getApplication();

        // Without a non-empty token no request is sent, and only the 10 second goNext from
        // onResume moves on.
        if (application.token != null && application.token.length() > 0) {

            try {
                RequestQueue queue = DB.mQueue;

                JSONObject postData = new JSONObject();
                postData.put("version", 2);
                postData.put("token", application.token);
                // The key joins "perf" and the category, e.g. category 3 reads "perf3";
                // JSONObject.get throws JSONException when the key is absent, which skips the
                // request and lands in the catch below.
                postData.put("performance", application.playerInfo.get("perf" + mGameInfo.category));
                postData.put("category", mGameInfo.category);


                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, Constants.SERVER_URL + "/api/v1/get_random_game", postData,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // Any status other than "success", including a missing one, which
                                // optString returns as "", goes to backToHome.
                                if (response.optString("status").equals("success")) {
                                    goToGame(response);
                                } else {
                                    backToHome();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        backToHome();
                    }
                }
                );
                // The tag lets onDestroy's cancelAll(this) drop this request.
                jsObjRequest.setTag(this);
                queue.add(jsObjRequest);

            } catch (JSONException e) {
                // Here no request was queued; the screen stays until the 10 second goNext fires.
                Log.e(TAG, "random game request failed - " + DB.stackTraceToString(e));

            }

        }
    }


    /**
     * Both this handler and its runnable are shared by goToGame, backToHome, onResume and onPause,
     * which post or remove the same callback.
     */
    public Handler mGoNextHandler = new Handler();
    public Runnable mGoNextRunnable = new Runnable() {
        @Override
        public void run() {
            mListener.goNext();

        }
    };

    void goToGame(JSONObject response) {
        // Drops the pending 10 second goNext from onResume, so only the 3 second one below can
        // fire.
        mGoNextHandler.removeCallbacks(mGoNextRunnable);
        mGameInfo.loadGame(response);

        if (mGameInfo.questions != null && mGameInfo.questions.size() > 0) {
            String opponentFbid = mGameInfo.opponentFbid;
            if (opponentFbid != null && opponentFbid.length() > 0) {
                String url = "https://graph.facebook.com/"
                        + opponentFbid
                        + "/picture?type=normal&width=100&height=100";
                // fetch() only warms Picasso's cache, with no target, so the opponent picture is
                // ready when the game screen loads it.
                Picasso.with(getActivity()).load(url).fetch();
            }

            String opponentGid = mGameInfo.opponentGid;
            if (opponentGid != null && opponentGid.length() > 0) {
                // Checked on opponentGid, but the URL is built from opponentUserId.
                String url = Constants.SERVER_URL + "/api/v1/data/image_url?user_id=" + mGameInfo.opponentUserId;
                Picasso.with(getActivity()).load(url).fetch();
            }

            // Only while the screen shows: onPause drops the callback, and after a resume the
            // 10 second goNext posted in onResume moves on.
            if (isResumed()) {
                // Waits 3 seconds on the search screen before goNext.
                mGoNextHandler.postDelayed(mGoNextRunnable, 3000);
            }

        } else {
            // A game without questions is logged and treated like a failed search.
            Crashlytics.log(Log.ERROR, TAG, "RANDOM GAME - NO QUESTIONS");
            backToHome();
        }
    }

    void backToHome() {
        // Removes any pending goNext so the screen does not move on underneath the dialog.
        mGoNextHandler.removeCallbacks(mGoNextRunnable);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK closes the hosting activity and slides back to the previous screen.
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
                    }
                }
        );

        builder.setTitle("Nenhum jogo disponível");
        builder.setMessage("Tente novamente mais tarde");

        builder.create().show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (GameFragmentListener) activity;
        } catch (ClassCastException e) {
            // The host activity must implement GameFragmentListener; otherwise attaching fails
            // with this message naming the activity.
            throw new ClassCastException(activity.toString()
                    + " must implement GameFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zero delay makes the first avatar change happen at once after each resume.
        mHandler.postDelayed(mRunnable, 0);
        // Fallback: 10 seconds after each resume goNext runs unless goToGame, backToHome or
        // onPause removes it first.
        mGoNextHandler.postDelayed(mGoNextRunnable, 10000);

    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mRunnable);
        // Removing both callbacks keeps nothing running, and no goNext firing, while the fragment
        // is not visible.
        mGoNextHandler.removeCallbacks(mGoNextRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An answer that comes after this would reach a screen without its activity.
        DB.mQueue.cancelAll(this);
    }

    @Override
    public View makeView() {
        // Create a new TextView
        TextView t = new TextView(getActivity());

        t.setTypeface(mFace);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        t.setGravity(Gravity.CENTER);

        return t;
    }
}

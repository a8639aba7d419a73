/*
 * Shows the end-of-game result screen and applies the finished game to the player's stored
 * profile. onCreateView picks a layout by game type and styles it. onActivityCreated then works
 * out the new category performance, the per-tag performance for each answer and the score gain. On
 * first creation it writes these to app.playerInfo, shared preferences and DB, and it fills the
 * views every time. Once onResume runs, a Handler polls every 50 ms, plays a sound chosen by the
 * sign of the result after 500 ms, and calls goNext after 6000 ms. mOldScore, mOldPerformance and
 * mSoundPlayed survive recreation, so a restored fragment redraws the same numbers without writing
 * anything again.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class GameResultFragment extends Fragment {

    public static final String TAG = "Results";

    private GameInfo mGameInfo;
    /**
     * System.nanoTime() taken when onActivityCreated finishes filling the views; the scheduler
     * measures elapsed time from here.
     */
    private long mStart;
    /**
     * Set once the result sound has started, and saved in the instance state, so a recreated
     * fragment does not play it again.
     */
    private boolean mSoundPlayed = false;

    /**
     * Hosting activity, set in onAttach and cleared in onDetach; it supplies GameInfo, sounds and
     * navigation.
     */
    GameFragmentListener mListener;

    /**
     * Score and category performance read from playerInfo before this game is applied. They are
     * kept in saved state so a restore recomputes from the pre-game values, not from the
     * already-updated profile. A performance of -1 means no earlier performance.
     */
    int mOldScore = 0;
    int mOldPerformance = 0;
    /**
     * True when recreated from a saved Bundle; every write to the profile, preferences and DB is
     * skipped then.
     */
    private boolean mRestoring = false;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * mScheduler runs on that thread.
     */
    private Handler mHandler = new Handler();

    private Runnable mScheduler = new Runnable() {
        @Override
        public void run() {
            long current = System.nanoTime();
            // Elapsed milliseconds; for example, a difference of 750,000,000 ns gives 750.
            long delta = (current - mStart) / 1000000L;

            if (delta > 500 && !mSoundPlayed) {
                mSoundPlayed = true;
                // The sign of result picks the sound: positive won, negative lost, zero draw.
                if (mGameInfo.result > 0) {
                    mListener.playSound(GameActivity.resultWon);
                } else if (mGameInfo.result < 0) {
                    mListener.playSound(GameActivity.resultLost);
                } else {
                    mListener.playSound(GameActivity.resultDraw);
                }
            }

            // Past 6 s the runnable stops reposting itself, so goNext is called once per resume.
            if (delta > 6000) {
                mHandler.removeCallbacks(mScheduler);
                mListener.goNext();
            } else {
                mHandler.postDelayed(this, 50);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Polling starts here and stops in onPause. mStart is not reset, so time spent paused
        // still counts toward the 6 s.
        mHandler.postDelayed(mScheduler, 50);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mScheduler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mGameInfo = mListener.getGameInfo();

        View view;

        // Solo uses a layout with score fields and one player image. Challenge and every other
        // type share the two-player layout.
        if (mGameInfo.gameType == GameInfo.GAME_SOLO) {
            view = inflater.inflate(R.layout.fragment_game_result, container, false);

            view.setBackgroundColor(mGameInfo.firstColor);

            Typeface vagRounded = Typeface.createFromAsset(getActivity().getAssets(),"Fonts/VAGRoundedBold.otf");
            ((TextView) view.findViewById(R.id.message_text_view)).setTypeface(vagRounded);

            ((TextView) view.findViewById(R.id.score_added)).setTypeface(vagRounded);
            ((TextView) view.findViewById(R.id.new_score)).setTypeface(vagRounded);
            ((TextView) view.findViewById(R.id.score_separator)).setTypeface(vagRounded);
            ((TextView) view.findViewById(R.id.score_added_legend)).setTypeface(vagRounded);
            ((TextView) view.findViewById(R.id.score_lengend)).setTypeface(vagRounded);

            (((CircleImageView) view.findViewById(R.id.player_image))).setBorderColor(mGameInfo.thirdColor);

            ImageView imageView = (ImageView) view.findViewById(R.id.messageG1ImageView);
            // The cast requires this image's background to be a GradientDrawable. Its fill and
            // stroke are recoloured to the game's colours.
            GradientDrawable drawable = (GradientDrawable) imageView.getBackground();
            drawable.setColor(mGameInfo.firstColor);

            // Stroke width is 8 dp converted to pixels; on a screen with density 2.0 that is 16
            // px.
            drawable.setStroke((int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics())), mGameInfo.thirdColor);
        } else if (mGameInfo.gameType == GameInfo.GAME_CHALLENGE) {

            // In a challenge the opponent's result is not known yet, so the message is fixed and
            // the opponent score shows "?".
            view = inflater.inflate(R.layout.fragment_game_result_multiplayer, container, false);
            view.setBackgroundColor(mGameInfo.firstColor);

            Typeface vagRounded = Typeface.createFromAsset(getActivity().getAssets(),"Fonts/VAGRoundedBold.otf");
            TextView messageTextView = ((TextView) view.findViewById(R.id.message_text_view));
            messageTextView.setTypeface(vagRounded);
            messageTextView.setText(Html.fromHtml("Desafio feito"));

            ((TextView) view.findViewById(R.id.player_score)).setTypeface(vagRounded);
            ((TextView) view.findViewById(R.id.player_name)).setTypeface(vagRounded);
            TextView opponentScoreTextView = ((TextView) view.findViewById(R.id.opponent_score));
            opponentScoreTextView.setTypeface(vagRounded);
            opponentScoreTextView.setText("?");
            ((TextView) view.findViewById(R.id.opponent_name)).setTypeface(vagRounded);

            (((CircleImageView) view.findViewById(R.id.player_image))).setBorderColor(mGameInfo.thirdColor);
            (((CircleImageView) view.findViewById(R.id.opponent_image))).setBorderColor(mGameInfo.thirdColor);

            ImageView imageView = (ImageView) view.findViewById(R.id.messageG1ImageView);
            GradientDrawable drawable = (GradientDrawable) imageView.getBackground();
            drawable.setColor(mGameInfo.firstColor);

            drawable.setStroke((int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics())), mGameInfo.thirdColor);
        } else {
            // Any other game type shows both scores, filled in by onActivityCreated.
            view = inflater.inflate(R.layout.fragment_game_result_multiplayer, container, false);
            view.setBackgroundColor(mGameInfo.firstColor);

            Typeface vagRounded = Typeface.createFromAsset(getActivity().getAssets(),"Fonts/VAGRoundedBold.otf");
            ((TextView) view.findViewById(R.id.message_text_view)).setTypeface(vagRounded);
            ((TextView) view.findViewById(R.id.player_score)).setTypeface(vagRounded);
            ((TextView) view.findViewById(R.id.player_name)).setTypeface(vagRounded);
            ((TextView) view.findViewById(R.id.opponent_score)).setTypeface(vagRounded);
            ((TextView) view.findViewById(R.id.opponent_name)).setTypeface(vagRounded);

            (((CircleImageView) view.findViewById(R.id.player_image))).setBorderColor(mGameInfo.thirdColor);
            (((CircleImageView) view.findViewById(R.id.opponent_image))).setBorderColor(mGameInfo.thirdColor);

            ImageView imageView = (ImageView) view.findViewById(R.id.messageG1ImageView);
            GradientDrawable drawable = (GradientDrawable) imageView.getBackground();
            drawable.setColor(mGameInfo.firstColor);

            drawable.setStroke((int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics())), mGameInfo.thirdColor);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mRestoring = true;

            mOldScore = savedInstanceState.getInt("mOldScore");
            mOldPerformance = savedInstanceState.getInt("mOldPerformance");
            mSoundPlayed = savedInstanceState.getBoolean("mSoundPlayed");
        }

        mGameInfo = mListener.getGameInfo();
        AndroidApplication app = (AndroidApplication) getActivity().getApplication();

        // Performance is tracked per category under the key "perf" plus the category.
        String perfKey = "perf" + mGameInfo.category;
        String gender = "male";

        // If "score" or the performance key is missing, getInt throws and the old values keep
        // their current contents, which are 0 on first creation.
        try {
            if (!mRestoring) {
                mOldScore = app.playerInfo.getInt("score");
                mOldPerformance = app.playerInfo.getInt(perfKey);
            }

            gender = app.playerInfo.optString("gender", "male");
        } catch (JSONException e) {
            Log.e(TAG, "get score - " + DB.stackTraceToString(e));
        }

        int oldPerformance = mOldPerformance;
        // Scales this game's score against MAX_SCORE onto the same 0 to 1000 range as the stored
        // performance.
        int gamePerformance = (int)((mGameInfo.playerScore / Constants.MAX_SCORE) * 1000f);

        // With no previous performance, the averaging starts from this game's value
        if (oldPerformance == -1) {
            oldPerformance = gamePerformance;
        }

        int newPerformance;

        // With no earlier performance, result becomes newPerformance - 0, so a first game counts
        // as a gain. mOldPerformance keeps the -1 for the saved state.
        int previousPerformance = mOldPerformance;
        if (mOldPerformance == -1) {
            previousPerformance = 0;
        }

        // Weighted average; a drop counts less than an improvement
        newPerformance = (int)(gamePerformance*0.2 + oldPerformance * 0.8);

        if (gamePerformance < oldPerformance) {
            newPerformance = (int)(gamePerformance*0.1 + oldPerformance * 0.9);
        }

        // Clamps to 0 to 1000, the range shown as a fraction by the performance circle.
        newPerformance = Math.max(0, Math.min(1000, newPerformance));

        // questions and playerAnswers are indexed in parallel, so playerAnswers needs at least as
        // many entries as questions. "answer" and "time" must be numeric strings, and time is
        // truncated to whole units. The tags were updated on the first creation, so a restore
        // skips them.
        for (int i = 0; !mRestoring && i < mGameInfo.questions.size(); ++i) {
            // Each question map must hold a Number under "correct", a list under "tags" and an id.
            Map<String, Object> q = mGameInfo.questions.get(i);
            Map<String, String> a = mGameInfo.playerAnswers.get(i);
            int correctAnswer = ((Number) q.get("correct")).intValue();
            int playerAnswer = Integer.parseInt(a.get("answer"));
            int time = (int)Float.parseFloat(a.get("time"));

            float gameScore = 0;
            if (correctAnswer == playerAnswer)
            {
                // A correct answer earns QUESTION_DURATION minus the answer time plus 5, so faster
                // answers score more. A wrong answer earns 0.
                gameScore = Constants.QUESTION_DURATION - time + 5.0f;
                if (i == mGameInfo.questions.size() - 1) {
                    gameScore *= 2.0f;
                }
            }

            // The last question is doubled and then divided by 60 instead of 30, so the two cancel
            // out. The same answer scores (QUESTION_DURATION - time + 5) / 30 * 1000 on any
            // question.
            gameScore = gameScore / ((i == mGameInfo.questions.size() - 1) ? 60.0f : 30.0f);
            gameScore = gameScore * 1000f;

            ArrayList<String> tags = (ArrayList<String>)q.get("tags");
            for (String tag : tags) {
                String tagPerformanceKey = "tag-" + tag;

                // A tag with no stored value starts from this answer's score, so its first update
                // returns that score unchanged.
                int tagOldPerformance = app.playerInfo.optInt(tagPerformanceKey, -1);

                if (tagOldPerformance == -1) {
                    tagOldPerformance = (int) gameScore;
                }

                // Same rule as the category performance: 0.2/0.8 blend on improvement, 0.1/0.9 on
                // a drop, then clamped.
                int tagNewPerformance = (int)(gameScore*0.2 + tagOldPerformance * 0.8);

                if (gameScore < tagOldPerformance) {
                    tagNewPerformance = (int)(gameScore*0.1 + tagOldPerformance * 0.9);
                }

                tagNewPerformance = Math.max(0, Math.min(1000, tagNewPerformance));

                try {
                    // Only the in-memory JSON changes here; DB.savePlayerInfo persists it later in
                    // this method.
                    app.playerInfo.put(tagPerformanceKey, tagNewPerformance);
                } catch (JSONException e) {
                    Log.e(TAG, "get score - " + DB.stackTraceToString(e));
                }
            }
        }

        // Solo result is the change in category performance. A first game compares against 0.
        // Other types use the score difference. The sign drives the sound in mScheduler.
        if (mGameInfo.gameType == GameInfo.GAME_SOLO) {
            mGameInfo.result = newPerformance - previousPerformance;
        } else {
            mGameInfo.result = mGameInfo.playerScore - mGameInfo.opponentScore;
        }
        // The gain is the game score weighted by the new performance; for example, performance 640
        // and score 50 add 32.
        int addedScore = (int)((newPerformance / 1000.0) * mGameInfo.playerScore);
        // Built from mOldScore rather than the stored score, so a restore shows the same total
        // after the profile has already been updated.
        int score = mOldScore + addedScore;

        // All persistence runs only on the first creation, so a game is counted once.
        if (!mRestoring) {
            try {
                app.playerInfo.put("score", score);
                app.playerInfo.put(perfKey, newPerformance);
            } catch (JSONException e) {
                Log.e(TAG, "get score - " + DB.stackTraceToString(e));
            }

            DB.tr(getActivity(), app, addedScore);

            SharedPreferences prefs = getActivity().getSharedPreferences("com.selvoro.g1enem.app.prefs", Context.MODE_PRIVATE);

            // A set returned by getStringSet must not be modified, so both sets are copied into
            // new HashSets before being changed.
            Set<String> answeredIds = prefs.getStringSet("answeredIds", new HashSet<String>());
            Set<String> answeredIdsRepeated = prefs.getStringSet("answeredIdsRepeated", new HashSet<String>());

            Set<String> newIdsUnique = new HashSet<>();
            for (String id : answeredIds) {
                newIdsUnique.add(id);
            }

            Set<String> newIdsRepeated = new HashSet<>();
            for (String id : answeredIdsRepeated) {
                newIdsRepeated.add(id);
            }

            // An id seen before, including one repeated within this same game, goes into the
            // repeated set; a new id goes into the unique set.
            for (int i = 0; i < mGameInfo.questions.size(); ++i) {
                Map<String, Object> q = mGameInfo.questions.get(i);
                String id = q.get("id").toString();

                if (newIdsUnique.contains(id)) {
                    newIdsRepeated.add(id);
                } else {
                    newIdsUnique.add(id);
                }
            }

            // Writers of these preferences share DB.preferencesLock. apply() commits in memory at
            // once and writes to disk in the background.
            synchronized (DB.preferencesLock) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putStringSet("answeredIds", newIdsUnique);
                prefsEditor.putStringSet("answeredIdsRepeated", newIdsRepeated);
                prefsEditor.apply();
            }

            // The default is -1, so the first game stores 0.
            int gamesWithoutAds = prefs.getInt("gamesWithoutAds", -1);

            synchronized (DB.preferencesLock) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putInt("gamesWithoutAds", gamesWithoutAds+1);
                prefsEditor.apply();
            }

            // Badges are evaluated against the updated playerInfo before DB.savePlayerInfo
            // persists it.
            Badge.evaluate(mGameInfo, getActivity(), app.badgeStats, app.playerInfo);
            DB.savePlayerInfo(getActivity(), app);

            DB.saveGame(mGameInfo, app, getActivity());
        }

        // This is non-null here because onCreateView always returns an inflated view.
        View view = getView();

        if (mGameInfo.gameType == GameInfo.GAME_SOLO) {
            // Equal performance counts as a win, and so does a first game, because the previous
            // value is then 0.
            boolean win = newPerformance >= previousPerformance;
            String messageText = Messages.result(mGameInfo.thirdColorString, win);
            ((TextView) view.findViewById(R.id.message_text_view)).setText(Html.fromHtml(messageText));
            ((TextView) view.findViewById(R.id.score_added)).setText("+" + addedScore);
            ((TextView) view.findViewById(R.id.new_score)).setText("" + score);

            CircleImageView playerI = ((CircleImageView) view.findViewById(R.id.player_image));
            // An image starting with "http" is loaded by Picasso. Otherwise a default avatar is
            // chosen by the stored gender, which defaults to male.
            if (mGameInfo.playerImage.startsWith("http")) {
                Picasso.with(getActivity()).load(mGameInfo.playerImage).into(playerI);
            } else {
                if (gender.equals("male")) {
                    playerI.setImageResource(R.drawable.player_male);
                } else {
                    playerI.setImageResource(R.drawable.player_female);
                }
            }

            ((PerformanceCircle) view.findViewById(R.id.player_performance)).setCirclePerformance( newPerformance / 1000.0f);
        } else if (mGameInfo.gameType == GameInfo.GAME_CHALLENGE) {

            ((TextView) view.findViewById(R.id.player_score)).setText("" + mGameInfo.playerScore);
            ((TextView) view.findViewById(R.id.opponent_name)).setText("" + mGameInfo.opponentName);

            CircleImageView playerI = ((CircleImageView) view.findViewById(R.id.player_image));
            if (mGameInfo.playerImage.startsWith("http")) {
                Picasso.with(getActivity()).load(mGameInfo.playerImage).into(playerI);
            } else {
                if (gender.equals("male")) {
                    playerI.setImageResource(R.drawable.player_male);
                } else {
                    playerI.setImageResource(R.drawable.player_female);
                }
            }

            ((PerformanceCircle)view.findViewById(R.id.player_performance)).setCirclePerformance( mGameInfo.playerScore / Constants.MAX_SCORE);

            CircleImageView opponentI = ((CircleImageView) view.findViewById(R.id.opponent_image));
            // A non-URL opponentImage is read as a gender word: "male" gives the male avatar and
            // anything else the female one.
            if (mGameInfo.opponentImage.startsWith("http")) {
                Picasso.with(getActivity()).load(mGameInfo.opponentImage).into(opponentI);
            } else {
                if (mGameInfo.opponentImage.equals("male")) {
                    opponentI.setImageResource(R.drawable.player_male);
                } else {
                    opponentI.setImageResource(R.drawable.player_female);
                }
            }

            ((PerformanceCircle)view.findViewById(R.id.opponent_performance)).setCirclePerformance( mGameInfo.opponentScore / Constants.MAX_SCORE);
        } else {
            // A tie counts as a win for the message.
            boolean win = mGameInfo.playerScore >= mGameInfo.opponentScore;
            String messageText = Messages.result(mGameInfo.thirdColorString, win);
            ((TextView) view.findViewById(R.id.message_text_view)).setText(Html.fromHtml(messageText));
            ((TextView) view.findViewById(R.id.player_score)).setText("" + mGameInfo.playerScore);
            ((TextView) view.findViewById(R.id.opponent_score)).setText("" + mGameInfo.opponentScore);
            ((TextView) view.findViewById(R.id.opponent_name)).setText("" + mGameInfo.opponentName);

            CircleImageView playerI = ((CircleImageView) view.findViewById(R.id.player_image));
            if (mGameInfo.playerImage.startsWith("http")) {
                Picasso.with(getActivity()).load(mGameInfo.playerImage).into(playerI);
            } else {
                if (gender.equals("male")) {
                    playerI.setImageResource(R.drawable.player_male);
                } else {
                    playerI.setImageResource(R.drawable.player_female);
                }
            }

            ((PerformanceCircle)view.findViewById(R.id.player_performance)).setCirclePerformance( mGameInfo.playerScore / Constants.MAX_SCORE);

            CircleImageView opponentI = ((CircleImageView) view.findViewById(R.id.opponent_image));
            if (mGameInfo.opponentImage.startsWith("http")) {
                Picasso.with(getActivity()).load(mGameInfo.opponentImage).into(opponentI);
            } else {
                if (mGameInfo.opponentImage.equals("male")) {
                    opponentI.setImageResource(R.drawable.player_male);
                } else {
                    opponentI.setImageResource(R.drawable.player_female);
                }
            }

            ((PerformanceCircle)view.findViewById(R.id.opponent_performance)).setCirclePerformance( mGameInfo.opponentScore / Constants.MAX_SCORE);
        }

        // Set last, so the 500 ms and 6000 ms marks count from when the results are filled in.
        // This also runs on restore, restarting the timer.
        mStart = System.nanoTime();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These three values are all a recreated fragment needs to redraw the same results without
        // writing again.
        outState.putInt("mOldScore", mOldScore);
        outState.putInt("mOldPerformance", mOldPerformance);
        outState.putBoolean("mSoundPlayed", mSoundPlayed);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement GameFragmentListener; otherwise attaching fails
            // with a descriptive ClassCastException.
            mListener = (GameFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach. The scheduler, which calls the listener, was already removed in
        // onPause.
        mListener = null;
    }
}

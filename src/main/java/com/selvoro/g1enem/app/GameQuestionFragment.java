/*
 * Runs one timed four-choice question of a quiz match: it builds the question screen from the
 * shared GameInfo, lets the player pick an answer, scores the pick by speed and finally calls
 * GameFragmentListener.goNext. A Handler re-posts the mScheduler runnable every 50 ms, and each
 * tick derives elapsed time from mStart to drive the answer fade-in, button enabling, the replayed
 * opponent answer in random and response games, the bomb countdown and the timeout. onClick and
 * the scheduler both lead into revealChoices, which records the player's answer into GameInfo once
 * and sets mGameFinished, so the scheduler moves on two seconds later. Timing and answer flags are
 * saved and restored so a recreated fragment resumes mid-question.
 */
package com.selvoro.g1enem.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The hosting activity must implement GameFragmentListener, because onAttach casts to it and
 * onCreate already reads mListener; the fragment itself is the click listener of the four answer
 * buttons.
 */
public class GameQuestionFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "QUESTION-FRAGMENT";

    /**
     * Shared with the activity through mListener.getGameInfo(); this fragment writes player and
     * opponent scores, playerAnswers, questionIndex and lastQuestionIsCorrect back into it.
     */
    GameInfo mGameInfo;

    /**
     * System.nanoTime() at question start; every elapsed value is (nanoTime - mStart) / 1000000
     * ms, and it is saved so a recreated fragment keeps counting on the same clock.
     */
    private long mStart;
    /**
     * nanoTime of the first revealChoices call; the finished branch of the scheduler waits 2000 ms
     * past it before calling goNext.
     */
    private long mFinished;
    /**
     * Points this question added to playerScore; stays 0 for a wrong or unanswered question, and
     * that value is what revealChoices records.
     */
    private long mQuestionScore = 0;
    /**
     * Seconds from the 1300 ms offset to the player's click; the default 100.0 is what gets
     * recorded as the time when the question times out unanswered.
     */
    private float mQuestionElapsed = 100.0f;
    private boolean mRevealed = false;
    private boolean mGameFinished = false;
    private boolean mPlayerAnswered = false;
    /**
     * 1-based: 1 to 4 for button1 to button4, and 0 while the player has not answered.
     */
    private int mPlayerChoice = 0;
    private Map mQuestion;
    /**
     * Index into mGameInfo.questions and opponentAnswers; index 4 is the sponsored bonus question
     * when the application enables it.
     */
    private int mQuestionIndex;

    private ImageView mBombImage;
    private GradientDrawable mPlayerCircle;
    private GradientDrawable mOpponentCircle;
    /**
     * Avatar circle stroke width in pixels, set to 3 dp in onActivityCreated.
     */
    private float mPx = 1.0f;
    private TextView mPlayerName;
    private TextView mOpponentName;
    private TextView mPlayerScore;
    private TextView mOpponentScore;
    private Button[] mButtons;
    private GameFragmentListener mListener;
    private TimerView mTimerView;
    private BombAnimation mBombAnimation;
    private View mHeader;
    private RelativeLayout mClockHeader;
    private RelativeLayout mSkullHeader;
    /**
     * Highest threshold in ms that justReachedState has fired; it is not saved, so it starts at 0
     * again in a recreated fragment.
     */
    private int mAnimationState = 0;
    /**
     * 0 before the countdown, 1 once it starts, then 20 to 24 for the last bomb frame shown, so
     * each frame is set only once.
     */
    private int mBombState = 0;
    /**
     * True from countdown start until timeout; onResume uses it to restart the indicator sound.
     */
    private boolean mCountingDown = false;
    private SideBar mLeftSideBar;
    private SideBar mRightSideBar;
    private View mAnswerBlock;
    private boolean mOpponentAnswered = false;
    /**
     * Opponent's recorded answer time in ms, compared with questionElapsed; the default 100000
     * lies past the 25000 ms timeout, so the opponent never answers unless onActivityCreated sets
     * it.
     */
    private int mOpponentAnswerTime = 100000;
    private int mOpponentAnswerScore = 0;
    /**
     * Both values are 1-based like mPlayerChoice; an opponent choice of 0 means revealChoices has
     * no opponent mark to draw.
     */
    private int mOpponentChoice = 0;
    private int mCorrectChoice = 0;

    /**
     * Analytics label built in onActivityCreated; answerFromPlayer appends "-acerto" for right and
     * "-erro" for wrong answers.
     */
    private String mSponsoredTag;
    private Tracker mTracker;

    /**
     * Ticking sound during the bomb countdown; it stays null if creation fails, so every use
     * checks for null.
     */
    private MediaPlayer timeoutIndicatorPlayer = null;

    /**
     * True only for question index 4 with application.enableSponsorBonus; the sponsored look also
     * needs mAd to be non-null.
     */
    boolean mBonusQuestion = false;
    private NativeCustomTemplateAd mAd;

    /**
     * Parallel arrays indexed by choice - 1: answer button ids, the player's left corner markers
     * and the opponent's right corner markers.
     */
    private int[] buttons = {R.id.button1,R.id.button2,R.id.button3,R.id.button4};
    private int[] lefts = {R.id.buttonLeft1,R.id.buttonLeft2,R.id.buttonLeft3,R.id.buttonLeft4};
    private int[] rights = {R.id.buttonRight1,R.id.buttonRight2,R.id.buttonRight3,R.id.buttonRight4};

    /**
     * Every post of mScheduler in this class goes through this Handler with a 50 ms delay.
     */
    private Handler mHandler = new Handler();
    private Runnable mScheduler = new Runnable() {

        @Override
        public void run()
        {

            // Fetched on each tick but only read to pick the bomb colour of the bonus question.
            NativeCustomTemplateAd ad = mListener.getAd();

            // After the reveal a tick only waits; for example with mFinished 1800 ms ago it
            // re-posts, and the first tick past 2000 ms drops any pending tick and calls goNext.
            if (mGameFinished) {

                long elapsed2 = (System.nanoTime()-mFinished)/1000000;
                if (elapsed2 > 2000) {
                    mHandler.removeCallbacks(mScheduler);
                    mListener.goNext();
                } else {
                    mHandler.postDelayed(this, 50);
                }
                return;
            }

            // Without a live opponent, an answered question needs no more countdown work, so the
            // tick ends without re-posting.
            if ((mGameInfo.gameType == GameInfo.GAME_SOLO || mGameInfo.gameType == GameInfo.GAME_CHALLENGE) && mPlayerAnswered) {
                return;
            }

            // In games with an opponent, nothing is left to wait for once both have answered, so
            // the chain stops here.
            if (mGameInfo.gameType != GameInfo.GAME_SOLO && mGameInfo.gameType != GameInfo.GAME_CHALLENGE && mPlayerAnswered && mOpponentAnswered) {
                return;
            }

            // questionElapsed starts 1300 ms after mStart, and performance maps 0 to 25000 ms of
            // it onto 0 to 1, clamped at 0 below; elapsed 13800 gives questionElapsed 12500 and
            // performance 0.5.
            long elapsed = (System.nanoTime()-mStart)/1000000;
            long questionElapsed = elapsed - 1300;
            float performance = Math.max(questionElapsed / 25000.0f, 0);

            // Fades the answers in once elapsed passes 1500 ms; the buttons are enabled at the
            // next threshold, 2000 ms.
            if (justReachedState(elapsed,1500)) {
                ObjectAnimator animate = ObjectAnimator.ofFloat(mAnswerBlock, "alpha", 0.0f, 1.0f);
                animate.setDuration(500);
                animate.setInterpolator(new AccelerateDecelerateInterpolator());
                animate.start();

            }
            // A recreated fragment passes the thresholds again; an answer already given keeps the
            // buttons off.
            if (justReachedState(elapsed, 2000)) {
                for (Button button:mButtons) {
                    button.setEnabled(!mPlayerAnswered);
                }
            }

            // Replays the recorded opponent answer once question time reaches it; a recorded time
            // of "7.5" gives 7500 ms, which fires on the first tick at or after 8800 ms from
            // mStart.
            if ((mGameInfo.gameType == GameInfo.GAME_RANDOM || mGameInfo.gameType == GameInfo.GAME_RESPONSE) && questionElapsed >= mOpponentAnswerTime && !mOpponentAnswered) {

                mOpponentAnswered = true;
                // The recorded score is added as is, not recomputed from the time.
                mGameInfo.opponentScore += mOpponentAnswerScore;


                mOpponentScore.setText("" + mGameInfo.opponentScore);
                if (mOpponentChoice == mCorrectChoice) {
                    // The right side bar moves only for a correct opponent answer.
                    mRightSideBar.setSideBarPerformance(mGameInfo.opponentScore / Constants.MAX_SCORE);

                    mListener.playSound(GameActivity.audioCorrect);
                } else {

                    mListener.playSound(GameActivity.audioWrong);

                }
                // If the player answered first, reveal now; otherwise onClick reveals when the
                // player answers.
                if ((mGameInfo.gameType == GameInfo.GAME_RANDOM || mGameInfo.gameType == GameInfo.GAME_RESPONSE) && mPlayerAnswered) {
                    revealChoices();
                }
            }


            // BOMB COUNTDOWN
            if (questionElapsed > 19000 && (!mPlayerAnswered || !mOpponentAnswered)) {
                if (mBombState == 0) {
                    //START BOMB COUNTING
                    mCountingDown = true;
                    mBombState = 1;
                    // The sponsored header keeps the ad colours instead of turning white.
                    if (!mBonusQuestion || mAd == null) {
                        mHeader.setBackgroundColor(Color.WHITE);
                        mPlayerName.setTextColor(getResources().getColor(android.R.color.black));
                        mOpponentName.setTextColor(getResources().getColor(android.R.color.black));
                    }
                    mClockHeader.setVisibility(View.VISIBLE);

                    if (timeoutIndicatorPlayer != null) {
                        timeoutIndicatorPlayer.start();
                    }

                }

                // The cast binds before the division, so this is whole seconds by integer
                // division: 20450 gives 20. Second 19 matches no case, so the bomb frame first
                // changes at 20 s and last at 24 s.
                int seconds = (int) questionElapsed/1000;

                boolean whiteBomb = false;
                // An ad whose bombColor is white selects the white_bomb frames.
                if (mBonusQuestion && mAd != null) {
                    if (GameInfo.getColor(ad,"bombColor") == Color.WHITE) {
                        whiteBomb = true;
                    }
                }


                switch (seconds) {
                    case 20:
                        // The state check keeps the same drawable from being set again on every 50
                        // ms tick within that second.
                        if (mBombState != 20) {
                            if (whiteBomb) {
                                mBombImage.setBackgroundResource(R.drawable.white_bomb2);
                            } else {
                                mBombImage.setBackgroundResource(R.drawable.bomb2);
                            }
                            mBombState = 20;
                        }
                        break;

                    case 21:
                        if (mBombState != 21) {
                            if (whiteBomb) {
                                mBombImage.setBackgroundResource(R.drawable.white_bomb3);
                            } else {
                                mBombImage.setBackgroundResource(R.drawable.bomb3);
                            }
                            mBombState = 21;
                        }
                        break;

                    case 22:
                        if (mBombState != 22) {
                            if (whiteBomb) {
                                mBombImage.setBackgroundResource(R.drawable.white_bomb4);
                            } else {
                                mBombImage.setBackgroundResource(R.drawable.bomb4);
                            }
                            mBombState = 22;
                        }
                        break;

                    case 23:
                        if (mBombState != 23) {
                            if (whiteBomb) {
                                mBombImage.setBackgroundResource(R.drawable.white_bomb5);
                            } else {
                                mBombImage.setBackgroundResource(R.drawable.bomb5);
                            }
                            mBombState = 23;
                        }
                        break;

                    case 24:
                        if (mBombState != 24) {
                            if (whiteBomb) {
                                mBombImage.setBackgroundResource(R.drawable.white_bomb6);
                            } else {
                                mBombImage.setBackgroundResource(R.drawable.bomb6);
                            }
                            mBombState = 24;
                        }
                        break;

                }
            }

            boolean finished = false;
            // performance reaches 1 at questionElapsed 25000, that is 26300 ms after mStart.
            if (performance >= 1.0) {
                performance = 1.0f;
                finished = true;


                // Clearing mCountingDown stops onResume from restarting the countdown sound after the
                // timeout.
                mCountingDown = false;
                mHeader.setBackgroundColor(Color.parseColor("#f70009"));
                if (timeoutIndicatorPlayer != null) {
                    timeoutIndicatorPlayer.stop();
                }

                mListener.playSound(GameActivity.timeOut);
                mSkullHeader.setVisibility(View.VISIBLE);
                mClockHeader.setVisibility(View.GONE);
                int color = getResources().getColor(android.R.color.white);
                mPlayerName.setTextColor(color);
                mOpponentName.setTextColor(color);

                mPlayerCircle.setStroke((int)mPx,color);
                mOpponentCircle.setStroke((int)mPx,color);


                // Pending ticks are dropped before revealChoices posts its own, and finished
                // blocks the post below, so only that one tick follows, taking the finished
                // branch.
                mHandler.removeCallbacks(mScheduler);
                for (Button button:mButtons) {
                    button.setEnabled(false);
                }
                // For an unanswered question revealChoices records choice 0, score 0 and time
                // 100.0.
                revealChoices();
            }
            mTimerView.setPerformance(performance);

            mBombAnimation.setBombPerformance(performance);

            if (!finished) {
                mHandler.postDelayed(this, 50);
            }

        }
    };


    /**
     * Returns true once per threshold: on the first call where elapsedTime passes state and no
     * equal or higher threshold has fired. Calls must come in rising order; a late tick fires 1500
     * and then 2000 in the same run, because 1500 is stored before 2000 is tested.
     */
    boolean justReachedState(long elapsedTime, int state) {

        if (elapsedTime > state && mAnimationState < state) {
            mAnimationState = state;
            return true;
        } else {
            return false;
        }

    }



    /**
     * Takes no arguments; all question data comes from the listener's GameInfo.
     */
    public static GameQuestionFragment newInstance() {
        return new GameQuestionFragment();
    }

    public GameQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Runs after onAttach, so mListener is already set. A fresh fragment starts the clock now and
     * copies the question index; a recreated one restores both, which matters because
     * revealChoices advances GameInfo's index while the finished question is still on screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Initialize variables
        mGameInfo = mListener.getGameInfo();
        if (savedInstanceState != null) {
            mStart = savedInstanceState.getLong("mStart");
            mFinished = savedInstanceState.getLong("mFinished");
            mQuestionScore = savedInstanceState.getLong("mQuestionScore");
            mQuestionElapsed = savedInstanceState.getFloat("mQuestionElapsed");
            mRevealed = savedInstanceState.getBoolean("mRevealed");
            mGameFinished = savedInstanceState.getBoolean("mGameFinished");
            mPlayerAnswered = savedInstanceState.getBoolean("mPlayerAnswered");
            mQuestionIndex = savedInstanceState.getInt("mQuestionIndex");
            mPlayerChoice = savedInstanceState.getInt("mPlayerChoice");
            mOpponentAnswered = savedInstanceState.getBoolean("mOpponentAnswered");
        } else {
            mStart = System.nanoTime();
            mQuestionIndex = mGameInfo.questionIndex;
        }

    }

    /**
     * Restarts the tick chain; because elapsed time comes from mStart, time spent paused still
     * counts, and the first tick catches up at once. mTracker is set in onActivityCreated, which
     * runs before this, and a view event is sent on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        mHandler.postDelayed(mScheduler,50);
        if (mCountingDown) {
            if (timeoutIndicatorPlayer != null) {
                timeoutIndicatorPlayer.start();
            }
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("sponsored_question")
                .setAction("view")
                .setLabel(mSponsoredTag)
                .build());
    }

    /**
     * Stops the ticks and pauses the indicator sound; the question clock itself does not stop.
     */
    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mScheduler);
        if (timeoutIndicatorPlayer != null) {
            timeoutIndicatorPlayer.pause();
        }

    }

    /**
     * mAnimationState, mBombState and mCountingDown are not saved, and the opponent fields are
     * rebuilt from GameInfo in onActivityCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("mStart", mStart);
        outState.putLong("mFinished", mFinished);
        outState.putLong("mQuestionScore", mQuestionScore);
        outState.putFloat("mQuestionElapsed",mQuestionElapsed);
        outState.putBoolean("mRevealed", mRevealed);
        outState.putBoolean("mGameFinished", mGameFinished);
        outState.putBoolean("mPlayerAnswered",mPlayerAnswered);
        outState.putInt("mQuestionIndex",mQuestionIndex);
        outState.putInt("mPlayerChoice",mPlayerChoice);
        outState.putBoolean("mOpponentAnswered",mOpponentAnswered);
    }

    /**
     * Releases the player created in onActivityCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeoutIndicatorPlayer != null) {
            timeoutIndicatorPlayer.release();
        }
    }

    /**
     * Picks the layout: the bonus layout in the ad's firstColor when this is the sponsored
     * question and an ad exists, else the image layout when the question's "image" string is
     * non-empty, else the plain one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        mGameInfo = mListener.getGameInfo();
        View view;
        AndroidApplication application = (AndroidApplication)getActivity().getApplication();
        mAd = mListener.getAd();
        mBonusQuestion = mQuestionIndex == 4 && application.enableSponsorBonus;
        mQuestion = mGameInfo.questions.get(mQuestionIndex);




        if (mBonusQuestion && mAd != null) {
            view = inflater.inflate(R.layout.fragment_question_bonus, container, false);
            view.setBackgroundColor(GameInfo.getColor(mAd, "firstColor"));
        } else {

            if (((String) mQuestion.get("image")).length() > 0) {
                view = inflater.inflate(R.layout.fragment_question_with_image, container, false);

            } else {
                view = inflater.inflate(R.layout.fragment_question, container, false);
            }
            view.setBackgroundColor(mGameInfo.firstColor);

        }
        return view;
    }

    /**
     * Wires the inflated views to the question and the shared scores, applies ad colours on the
     * bonus question, reads the opponent's recorded answer, prepares the countdown sound, and
     * redraws a restored answer.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AndroidApplication application = (AndroidApplication)getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        // Categories and game types not matched keep the defaults; a math question in a random
        // game gives "PerguntaPatrocinada-Matematica-DesafioAleatorio".
        String cat = "CienciasHumanas";
        if (mGameInfo.category == GameInfo.CATEGORY_SCIENCES) {
            cat = "CienciasDaNatureza";
        } else if (mGameInfo.category == GameInfo.CATEGORY_LANGUAGES) {
            cat = "Linguagens";
        } else if (mGameInfo.category == GameInfo.CATEGORY_MATH) {
            cat = "Matematica";
        }
        String gameType = "SinglePlayer";
        if (mGameInfo.gameType == GameInfo.GAME_RANDOM) {
            gameType = "DesafioAleatorio";
        } else if (mGameInfo.gameType == GameInfo.GAME_CHALLENGE || mGameInfo.gameType == GameInfo.GAME_RESPONSE) {
            gameType = "Multiplayer";
        }

        mSponsoredTag = "PerguntaPatrocinada-" + cat + "-" + gameType;

        // Same rule as onCreateView, so layout and styling agree on whether this is the bonus
        // question.
        mBonusQuestion = mQuestionIndex == 4 && application.enableSponsorBonus;




        AssetManager manager = getActivity().getAssets();
        Typeface font = Typeface.createFromAsset(manager, "Fonts/VarelaRoundRegular.otf");
        Typeface scoreFont = Typeface.createFromAsset(manager,"Fonts/VAGRoundedBold.otf");

        View view = getView();

        // The bonus layout has no question image, so one is loaded only for a normal question,
        // from the images folder in the app's files directory.
        if (!mBonusQuestion && ((String) mQuestion.get("image")).length() > 0) {
            ImageView questionImage = (ImageView) view.findViewById(R.id.questionImage);
            questionImage.setImageBitmap(BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/images/" + mQuestion.get("image")));
        }

        mPlayerName = (TextView) view.findViewById(R.id.playerName);
        mPlayerName.setTypeface(font);
        mOpponentName = (TextView) view.findViewById(R.id.opponentName);
        mOpponentName.setText(mGameInfo.opponentName);
        mOpponentName.setTypeface(font);
        ((TextView) view.findViewById(R.id.question)).setText((String) mQuestion.get("question"));
        mHeader = view.findViewById(R.id.header);

        mBombImage = (ImageView) view.findViewById(R.id.bomb_image);

        mClockHeader = (RelativeLayout) view.findViewById(R.id.clock_header);
        mClockHeader.setVisibility(View.GONE);

        mSkullHeader = (RelativeLayout) view.findViewById(R.id.skull_header);
        mSkullHeader.setVisibility(View.GONE);
        mLeftSideBar = (SideBar) view.findViewById(R.id.leftSideBar);
        // Both side bars show score divided by Constants.MAX_SCORE.
        mLeftSideBar.setSideBarPerformance(mGameInfo.playerScore / Constants.MAX_SCORE);

        mRightSideBar = (SideBar) view.findViewById(R.id.rightSideBar);
        mRightSideBar.setSideBarPerformance(mGameInfo.opponentScore/Constants.MAX_SCORE);

        mBombAnimation = (BombAnimation) view.findViewById(R.id.bomb_timer);


        mTimerView = (TimerView) view.findViewById(R.id.clock_face);
        mTimerView.setPerformance(0);


        ImageView whiteCircle = (ImageView) view.findViewById(R.id.white_circle);


        mRightSideBar.setSideBarBackgroundColor(mGameInfo.thirdColor);
        mLeftSideBar.setSideBarBackgroundColor(mGameInfo.thirdColor);
        mTimerView.setBackgroundColor(mGameInfo.thirdColor);

        // For the sponsored question the ad's colours replace the game colours set just above.
        if (mBonusQuestion && mAd != null) {
            int bonusColor2 = GameInfo.getColor(mAd,"thirdColor");
            int bonusColor3 = GameInfo.getColor(mAd,"fourthColor");

            mRightSideBar.setSideBarBackgroundColor(bonusColor2);
            mLeftSideBar.setSideBarBackgroundColor(bonusColor2);

            int bonusColor4 = GameInfo.getColor(mAd,"textColor");
            mRightSideBar.setSideBarShapeColor(bonusColor4);
            mLeftSideBar.setSideBarShapeColor(bonusColor4);
            mTimerView.setBackgroundColor(bonusColor3);

            int bonusColor5 = GameInfo.getColor(mAd,"secondColor");
            // SRC_IN tints the white circle's opaque pixels with the ad's secondColor.
            Drawable d = getResources().getDrawable(R.drawable.white_circle);
            d.setColorFilter(new PorterDuffColorFilter(bonusColor5, PorterDuff.Mode.SRC_IN));

            whiteCircle.setImageDrawable(d);

        }


        // mButtons[i] holds the button for choice i + 1, in the same order as the buttons array.
        mButtons = new Button[4];

        mButtons[0] = (Button) view.findViewById(R.id.button1);
        mButtons[0].setText((String) mQuestion.get("answer1"));

        mButtons[1] = (Button) view.findViewById(R.id.button2);
        mButtons[1].setText((String) mQuestion.get("answer2"));

        mButtons[2] = (Button) view.findViewById(R.id.button3);
        mButtons[2].setText((String) mQuestion.get("answer3"));

        mButtons[3] = (Button) view.findViewById(R.id.button4);
        mButtons[3].setText((String) mQuestion.get("answer4"));


        // Buttons stay disabled until the scheduler's 2000 ms threshold, and their own click sound
        // is off since the game plays its own sounds.
        for (Button button : mButtons) {
            button.setEnabled(false);
            button.setOnClickListener(this);
            button.setSoundEffectsEnabled(false);
            // A null transformation method shows the answer text as stored, without any change the
            // button style would apply.
            button.setTransformationMethod(null);

            Util.setBackground(button, getActivity(), R.drawable.question_button_normal);
        }

        int[] ids = {
                R.id.buttonLeft1,
                R.id.buttonLeft2,
                R.id.buttonLeft3,
                R.id.buttonLeft4,
                R.id.buttonRight1,
                R.id.buttonRight2,
                R.id.buttonRight3,
                R.id.buttonRight4,
        };

        // All corner markers stay hidden until an answer is marked.
        for (int i = 0; i < ids.length; i++) {
            view.findViewById(ids[i]).setVisibility(View.INVISIBLE);
        }


        View opponent = (View) view.findViewById(R.id.opponentScoreFrame);
        mPlayerScore = (TextView)view.findViewById(R.id.playerScore);
        mPlayerScore.setText("" + mGameInfo.playerScore);
        mPlayerScore.setTypeface(scoreFont);
        mOpponentScore = (TextView)view.findViewById(R.id.opponentScore);
        mOpponentScore.setText("" + mGameInfo.opponentScore);
        mOpponentScore.setTypeface(scoreFont);

        // Random and response games replay a stored opponent answer; the values are strings, and
        // non-numeric ones make parseInt or parseFloat throw NumberFormatException.
        if (mGameInfo.gameType != GameInfo.GAME_SOLO && mGameInfo.gameType != GameInfo.GAME_CHALLENGE) {
            Map<String, String> opponentAnswer = mGameInfo.opponentAnswers.get(mQuestionIndex);
            mOpponentChoice = Integer.parseInt(opponentAnswer.get("answer"));
            mOpponentAnswerScore = Integer.parseInt(opponentAnswer.get("score"));
            // Seconds to milliseconds: "7.5" becomes 7500.
            mOpponentAnswerTime = (int) (Float.parseFloat(opponentAnswer.get("time")) * 1000);

        }


        mAnswerBlock = view.findViewById(R.id.answers);
        // Hidden until the fade-in at 1500 ms.
        mAnswerBlock.setAlpha(0.0f);

        // Solo hides everything about the opponent; challenge shows the name with "?" as score and
        // no side bar; random and response show it all.
        if (mGameInfo.gameType == GameInfo.GAME_SOLO) {
            mRightSideBar.setVisibility(View.INVISIBLE);
            mOpponentName.setVisibility(View.GONE);
            opponent.setVisibility(View.GONE);

        } else if (mGameInfo.gameType == GameInfo.GAME_CHALLENGE) {
            mRightSideBar.setVisibility(View.INVISIBLE);
            mOpponentName.setVisibility(View.VISIBLE);
            opponent.setVisibility(View.VISIBLE);
            mOpponentScore.setText("?");

        } else {
            mRightSideBar.setVisibility(View.VISIBLE);
            mOpponentName.setVisibility(View.VISIBLE);
            opponent.setVisibility(View.VISIBLE);

        }

        // 3 dp in pixels; at density 3.0 this is 9.
        mPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,3,getResources().getDisplayMetrics());
        mPlayerCircle = (GradientDrawable) ((ImageView)view.findViewById(R.id.playerCircle)).getBackground();
        mOpponentCircle = (GradientDrawable) ((ImageView)view.findViewById(R.id.opponentCircle)).getBackground();
        mPlayerCircle.setColor(mGameInfo.firstColor);
        mPlayerCircle.setStroke((int)mPx,mGameInfo.thirdColor);
        mOpponentCircle.setColor(mGameInfo.firstColor);
        mOpponentCircle.setStroke((int)mPx,mGameInfo.thirdColor);

        mHeader.setBackgroundColor(mGameInfo.secondColor);

        if (mBonusQuestion && mAd != null) {
            int bonusColor = GameInfo.getColor(mListener.getAd(),"secondColor");
            int bonusColor2 = GameInfo.getColor(mListener.getAd(),"thirdColor");
            int bonusColor3 = GameInfo.getColor(mListener.getAd(),"fourthColor");

            ImageView logoImg = (ImageView)view.findViewById(R.id.logo_view);
            logoImg.setImageDrawable(GameInfo.getImage(mAd,"smallLogo"));

            final NativeCustomTemplateAd ad = mAd;

            // Opens the ad link only when one exists, then reports the click for the smallLogo
            // asset.
            logoImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri appLink = GameInfo.getLink(ad,"link");
                    if (appLink != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, appLink);
                        startActivity(intent);
                        ad.performClick(GameInfo.bonusDFPMap.get("smallLogo"));

                    }
                }
            });

            //
            // An ad impression must be recorded via the NativeCustomTemplateAd object
            // in order to track impressions.
            //
            mAd.recordImpression();

            mHeader.setBackgroundColor(bonusColor);
            mPlayerCircle.setColor(bonusColor3);
            mPlayerCircle.setStroke((int)mPx,bonusColor2);
            mOpponentCircle.setColor(bonusColor3);
            mOpponentCircle.setStroke((int)mPx,bonusColor2);
        }


        // Any exception here is logged and the question goes on without the indicator sound if the
        // player was not created.
        try {

            timeoutIndicatorPlayer = MediaPlayer.create(getActivity(),R.raw.game_timeout_indicator);
            AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

            float volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // Half the current music-stream fraction; volume 10 of 15 gives 0.33 on each channel.
            timeoutIndicatorPlayer.setVolume(volume/maxVolume/2, volume/maxVolume/2);


        } catch (Exception e) {
            String trace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + trace);
        }


        // mCorrectChoice must be set before answerFromPlayer compares against it; a restored
        // answer is redrawn with skipAudio true, so no sound, score, time or analytics are
        // repeated.
        mCorrectChoice = ((Number)mGameInfo.questions.get(mQuestionIndex).get("correct")).intValue();
        if (mPlayerAnswered) {
            answerFromPlayer(true);
        }

    }

    /**
     * Records the pick and reveals at once in solo and challenge; in random and response it
     * reveals only if the opponent already answered, since && binds tighter than ||, and otherwise
     * the scheduler reveals when the opponent's time comes.
     */
    @Override
    public void onClick(View view) {
        mPlayerAnswered = true;

        int id = view.getId();
        mPlayerChoice = 0;
        // Maps the clicked id to a 1-based choice: button3 matches at index 2 and gives 3.
        while (mPlayerChoice < buttons.length) {
            if (id == buttons[mPlayerChoice]) {
                mPlayerChoice++;
                break;
            }
            mPlayerChoice++;
        }

        answerFromPlayer(false);

        if ((mGameInfo.gameType == GameInfo.GAME_SOLO || mGameInfo.gameType == GameInfo.GAME_CHALLENGE) || (mGameInfo.gameType == GameInfo.GAME_RANDOM || mGameInfo.gameType == GameInfo.GAME_RESPONSE) && mOpponentAnswered) {
            revealChoices();
        }
    }

    /**
     * Marks the player's choice as right or wrong; skipAudio true means a restore, which skips
     * sound, timing, scoring and analytics and only redraws the marks and the score label.
     */
    void answerFromPlayer(boolean skipAudio) {
        Button p = mButtons[0];
        for (Button b : mButtons) {
            b.setEnabled(false);
            // Picks the button whose id matches the chosen choice, with mButtons[0] kept if none
            // matches.
            if (b.getId() == buttons[mPlayerChoice - 1]) {
                p = b;
            }
        }


        long elapsed = (System.nanoTime()-mStart)/1000000;

        if (!skipAudio) {
            // A click 8100 ms after mStart gives 6.8 s.
            mQuestionElapsed = ((elapsed - 1300) / 1000.0f);
        }

        if (mPlayerChoice <= buttons.length) {

            if (mCorrectChoice == mPlayerChoice) {

                if (!skipAudio) {

                    mListener.playSound(GameActivity.audioCorrect);
                }
                // The left marker beside the chosen button shows the player's result.
                CornerView cv = (CornerView) getView().findViewById(lefts[mPlayerChoice - 1]);
                cv.setShapeColor(getResources().getColor(R.color.correct_answer_border_color));
                cv.setVisibility(View.VISIBLE);
                Util.setBackground(p, getActivity(), R.drawable.question_button_correct);
                Util.setTextColor(p, getActivity(), R.drawable.question_button_text_revealed);

                if (!skipAudio) {
                    // Faster answers score more: 6.8 s truncates to 6, giving 5 + 19 = 24; answers
                    // within the first second give 30, and 24.x s gives 6.
                    mQuestionScore = 5 + (25 - (int)mQuestionElapsed);

                    // The last question of the game counts double, so 24 becomes 48.
                    if (mQuestionIndex == mGameInfo.questions.size()-1) {
                        mQuestionScore *= 2;
                    }

                    mGameInfo.playerScore += mQuestionScore;
                }

                mPlayerScore.setText("" + mGameInfo.playerScore);
                mLeftSideBar.setSideBarPerformance(mGameInfo.playerScore / Constants.MAX_SCORE);

                if (!skipAudio) {

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("sponsored_question")
                            .setAction("view")
                            .setLabel(mSponsoredTag + "-acerto")
                            .build());
                }
            } else {

                if (!skipAudio) {
                    mListener.playSound(GameActivity.audioWrong);
                }
                CornerView cv = (CornerView) getView().findViewById(lefts[mPlayerChoice - 1]);
                cv.setShapeColor(getResources().getColor(R.color.wrong_answer_border_color));
                cv.setVisibility(View.VISIBLE);

                Util.setBackground(p, getActivity(), R.drawable.question_button_wrong);
                Util.setTextColor(p, getActivity(), R.drawable.question_button_text_revealed);

                if (!skipAudio) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("sponsored_question")
                            .setAction("view")
                            .setLabel(mSponsoredTag + "-erro")
                            .build());
                }

            }
        }
    }

    /**
     * Only the first call records the answer, sets mFinished and advances GameInfo; later calls
     * just redraw the opponent mark and post another tick. mCorrectChoice must be 1 to 4 to index
     * mButtons.
     */
    void revealChoices() {
        if (!mRevealed) {
            mRevealed = true;
            mFinished = System.nanoTime();
            mGameFinished = true;

            // SET ANSWER BOX TO CORRECT ANSWER
            Button c = mButtons[mCorrectChoice-1];
            Util.setBackground(c, getActivity(), R.drawable.question_button_correct);
            Util.setTextColor(c, getActivity(), R.drawable.question_button_text_revealed);


            if (timeoutIndicatorPlayer != null) {
                timeoutIndicatorPlayer.stop();
            }

            // Stored as strings under the same keys that onActivityCreated reads from
            // opponentAnswers.
            Map<String, String> answer = new HashMap<>();
            answer.put("answer", "" + mPlayerChoice);
            answer.put("score", "" + mQuestionScore);
            answer.put("time", "" + mQuestionElapsed);
            mGameInfo.playerAnswers.add(answer);

            // Advances the shared index to the next question; this fragment keeps using its own
            // mQuestionIndex.
            mGameInfo.questionIndex += 1;
            mGameInfo.lastQuestionIsCorrect = (mPlayerChoice == mCorrectChoice);

        }

        // The right marker beside the opponent's choice shows the opponent's result in random and
        // response games.
        if ((mGameInfo.gameType == GameInfo.GAME_RANDOM || mGameInfo.gameType == GameInfo.GAME_RESPONSE) && mOpponentChoice != 0) {

            if (mOpponentChoice == mCorrectChoice) {
                Button p = (Button)getView().findViewById(buttons[mOpponentChoice - 1]);
                CornerView cv = (CornerView) getView().findViewById(rights[mOpponentChoice - 1]);
                cv.setShapeColor(getResources().getColor(R.color.correct_answer_border_color));
                cv.setVisibility(View.VISIBLE);


                Util.setBackground(p, getActivity(), R.drawable.question_button_correct);
                Util.setTextColor(p, getActivity(), R.drawable.question_button_text_revealed);
            } else {
                Button p = (Button)getView().findViewById(buttons[mOpponentChoice - 1]);
                CornerView cv = (CornerView) getView().findViewById(rights[mOpponentChoice - 1]);
                cv.setShapeColor(getResources().getColor(R.color.wrong_answer_border_color));
                cv.setVisibility(View.VISIBLE);

                Util.setBackground(p, getActivity(), R.drawable.question_button_wrong);
                Util.setTextColor(p, getActivity(), R.drawable.question_button_text_revealed);
            }
        }

        // Keeps ticks going so the finished branch can count 2000 ms to goNext.
        mHandler.postDelayed(mScheduler, 50);
    }

    /**
     * Attaching to an activity that does not implement GameFragmentListener fails with a
     * ClassCastException carrying the activity's name.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (GameFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Ticks dereference mListener, and onPause has already removed pending ticks by the time the
     * fragment detaches.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}

/*
 * Runs one quiz match as a chain of full-screen fragments shown one at a time in a single
 * container, driven by an integer step counter. Each goNext call picks the fragment for the
 * current step and game type, swaps it in with a fade, pushes the transaction on the back stack,
 * and then advances the counter; restart rewinds the counter to -1. Two MediaPlayers carry game
 * and search music, which goNext starts and stops at fixed steps. A SoundPool is rebuilt on every
 * onResume and released on every onPause, and plays short effects through playSound. The counter
 * and the GameInfo survive recreation through the saved-state bundle, and a native ad is requested
 * in onCreate and handed out by getAd.
 */
package com.selvoro.g1enem.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Acts as the GameFragmentListener. Its overriding methods let a holder of the listener advance,
 * restart or leave the match, read its GameInfo and ad, play an effect and recolour the container.
 */
public class GameActivity extends Activity
        implements GameFragmentListener {
    /**
     * Set from the ad loader callback only when GameInfo.checkAd accepts the ad, so it stays null
     * until a suitable ad has loaded.
     */
    NativeCustomTemplateAd mAdvertisement;
    public static final String TAG = "GAME-ACTIVITY";

    /**
     * Sound IDs returned by SoundPool.load in onResume. They are static, so every instance shares
     * them and each reload overwrites them. They hold 0 before the first load, and playSound
     * ignores 0.
     */
    static int audioCorrect;
    static int audioWrong;
    static int timeOut;
    static int resultWon;
    static int resultDraw;
    static int resultLost;

    /**
     * Null whenever the activity is paused: onPause releases the pool and sets this to null, and
     * onResume then builds a new pool and reloads all six effects.
     */
    private SoundPool soundPool = null;

    /**
     * Plays R.raw.game_music during the rounds; searchGameMusicPlayer below is started only in
     * GAME_RANDOM while the search step runs.
     */
    private MediaPlayer gameMusicPlayer = null;
    private MediaPlayer searchGameMusicPlayer = null;

    private GameInfo mGameInfo;

    /**
     * Index of the next step goNext will show. The initial 0 is always overwritten in onCreate by
     * -1 or the saved value. Because goNext increments after showing, the screen on view is the
     * one for state - 1; for example, state 3 in solo play means the question from step 2 is
     * showing.
     */
    private int state = 0;
    /**
     * Shared analytics tracker taken from the application in onCreate; onResume sends one screen
     * view on each resume.
     */
    private Tracker mTracker;

    @Override
    public void restart() {
        state = -1; //goNext always increases state counter
        // Fresh players are needed because earlier steps call stop(), and a stopped MediaPlayer
        // cannot start again until it is prepared, so start() on the old instances would not
        // replay music. The old instances are released first.
        gameMusicPlayer.release();
        searchGameMusicPlayer.release();
        gameMusicPlayer = MediaPlayer.create(this, R.raw.game_music);
        searchGameMusicPlayer = MediaPlayer.create(this, R.raw.searching_oponent);
        // With state at -1, goNext shows the background step and leaves state at 0, the same first
        // step onResume triggers on a fresh launch.
        goNext();
    }

    /**
     * Shows the step for the current state, then increments it. Solo and response matches share
     * one schedule: background at -1 and on odd steps, message at 0, 4, 8, 12 and 16, question at
     * 2, 6, 10, 14 and 18, result at 20, final result at 22, and finish at 23. Random and
     * challenge matches open with a search or challenge screen at 0 and then run two steps later:
     * message at 2 to 18, question at 4 to 20, result at 22, final result at 24, and finish at 25.
     */
    @Override
    public void goNext() {

        if (mGameInfo.gameType == GameInfo.GAME_SOLO) {

            // Music starts with the first message step, one call after the opening background step
            // at -1.
            if (state == 0) {
                gameMusicPlayer.start();
            }

            if (state == 0 || state == 4 || state == 8 || state == 12 || state == 16) {
                GameMessageFragment frag = new GameMessageFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                // replace needs a fragment already in the container. On the very first step the
                // container is empty, so the fragment is added instead. The same test appears in
                // every branch below.
                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                // Every step is pushed on the back stack, but onBackPressed never calls super, so
                // the back key does not pop these entries.
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == -1 || state == 1 || state == 3 || state == 5 || state == 7
                    || state == 9 || state == 11 || state == 13 || state == 15 || state == 17
                    || state == 19 || state == 21) {
                GameBackgroundFragment frag = new GameBackgroundFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 2 || state == 6 || state == 10 || state == 14 || state == 18) {
                GameQuestionFragment frag = new GameQuestionFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 20) {
                // Game music stops as the result screen appears; the later stop calls at 22 and 23
                // act on a player that is already stopped.
                gameMusicPlayer.stop();
                GameResultFragment frag = new GameResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 22) {
                gameMusicPlayer.stop();
                GameFinalResultFragment frag = new GameFinalResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 23) {
                gameMusicPlayer.stop();
                // Step 23 closes the match, and overridePendingTransition swaps the default exit
                // animation for a slide.
                this.finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }

            // The counter rises even when no branch matched, so solo states past 23 only advance
            // without showing anything.
            state++;
        } else if (mGameInfo.gameType == GameInfo.GAME_RANDOM) {

            // At state 0 the search music plays under the search screen. At state 1 it is stopped
            // and the game music takes over as the first background step appears.
            if (state == 0) {
                searchGameMusicPlayer.start();
            }

            if (state == 1) {
                searchGameMusicPlayer.stop();
                gameMusicPlayer.start();
            }

            // Step 0 in this mode is the opponent search screen, and onBackPressed treats it
            // specially.
            if (state == 0) {
                GameSearchFragment frag = new GameSearchFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == -1 || state == 1 || state == 3 || state == 5 || state == 7
                    || state == 9 || state == 11 || state == 13 || state == 15 || state == 17
                    || state == 19 || state == 21 || state == 23) {
                GameBackgroundFragment frag = new GameBackgroundFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 2 || state == 6 || state == 10 || state == 14 || state == 18) {
                GameMessageFragment frag = new GameMessageFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 4 || state == 8 || state == 12 || state == 16 || state == 20) {
                GameQuestionFragment frag = new GameQuestionFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 22) {
                // In this mode the result screen comes two steps later than in solo, at 22,
                // because the search step and its following background step come first.
                gameMusicPlayer.stop();
                GameResultFragment frag = new GameResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 24) {
                gameMusicPlayer.stop();
                GameFinalResultFragment frag = new GameFinalResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 25) {
                gameMusicPlayer.stop();
                this.finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            } else {
                searchGameMusicPlayer.stop();
                gameMusicPlayer.stop();
                this.finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }

            state++;
        } else if (mGameInfo.gameType == GameInfo.GAME_CHALLENGE) {

            // No search music in this mode: game music starts at state 1, when the challenge
            // screen gives way to the first background step.
            if (state == 1) {
                gameMusicPlayer.start();
            }

            if (state == 0) {
                // Step 0 shows the challenge screen, which the back key leaves without a
                // confirmation dialog.
                GameChallengeFragment frag = new GameChallengeFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == -1 || state == 1 || state == 3 || state == 5 || state == 7
                    || state == 9 || state == 11 || state == 13 || state == 15 || state == 17
                    || state == 19 || state == 21 || state == 23) {
                GameBackgroundFragment frag = new GameBackgroundFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 2 || state == 6 || state == 10 || state == 14 || state == 18) {
                GameMessageFragment frag = new GameMessageFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 4 || state == 8 || state == 12 || state == 16 || state == 20) {
                GameQuestionFragment frag = new GameQuestionFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 22) {
                gameMusicPlayer.stop();
                GameResultFragment frag = new GameResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 24) {
                gameMusicPlayer.stop();
                GameFinalResultFragment frag = new GameFinalResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 25) {
                gameMusicPlayer.stop();
                this.finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            } else {
                searchGameMusicPlayer.stop();
                gameMusicPlayer.stop();
                this.finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }

            state++;
        } else if (mGameInfo.gameType == GameInfo.GAME_RESPONSE) {

            // Response matches follow the solo schedule and music step for step; only the game
            // type that selects this branch differs.
            if (state == 0) {
                gameMusicPlayer.start();
            }

            if (state == 0 || state == 4 || state == 8 || state == 12 || state == 16) {
                GameMessageFragment frag = new GameMessageFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == -1 || state == 1 || state == 3 || state == 5 || state == 7
                    || state == 9 || state == 11 || state == 13 || state == 15 || state == 17
                    || state == 19 || state == 21) {
                GameBackgroundFragment frag = new GameBackgroundFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 2 || state == 6 || state == 10 || state == 14 || state == 18) {
                GameQuestionFragment frag = new GameQuestionFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 20) {
                gameMusicPlayer.stop();
                GameResultFragment frag = new GameResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 22) {
                gameMusicPlayer.stop();
                GameFinalResultFragment frag = new GameFinalResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);

                if (getFragmentManager().findFragmentById(R.id.game_fragment_container) != null) {
                    transaction.replace(R.id.game_fragment_container, frag);
                } else {
                    transaction.add(R.id.game_fragment_container, frag);
                }
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (state == 23) {
                gameMusicPlayer.stop();
                this.finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }

            state++;
        }
    }

    /**
     * Leaves the match at once. Only the game music is stopped here; both players are released
     * later in onDestroy.
     */
    @Override
    public void goBack() {
        gameMusicPlayer.stop();
        this.finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    /**
     * Returns the object the activity holds, so changes made through it are also what
     * onSaveInstanceState stores.
     */
    @Override
    public GameInfo getGameInfo() {
        return mGameInfo;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // Obtain the shared Tracker instance.
        AndroidApplication application = (AndroidApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // Lock the game to portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A recreated activity resumes at its saved step with its saved match data. A new one
        // takes GameInfo from the launching intent and starts at -1, which makes onResume call
        // goNext.
        if (savedInstanceState != null) {
            state = savedInstanceState.getInt("state");
            mGameInfo = (GameInfo) savedInstanceState.get("GAME_INFO");
        } else {
            mGameInfo = (GameInfo) getIntent().getSerializableExtra("GAME_INFO");
            state = -1;
        }

        // mGameInfo must be non-null here, so the launching intent has to carry a GameInfo under
        // the key GAME_INFO.
        findViewById(R.id.game_fragment_container).setBackgroundColor(mGameInfo.firstColor);

        //make the volume bar control the game volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Both players are created here and again by restart; goNext and goBack stop them, and
        // onDestroy releases them.
        gameMusicPlayer = MediaPlayer.create(this, R.raw.game_music);
        searchGameMusicPlayer = MediaPlayer.create(this, R.raw.searching_oponent);

        Window window = this.getWindow();
        // Keeps the display on for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The ad loads asynchronously, so the listener runs some time after onCreate returns. The
        // null argument means no click listener is registered.
        AdLoader adLoader = new AdLoader.Builder(getApplicationContext(), getString(R.string.native_ad_unit_id))
                .forCustomTemplateAd(getString(R.string.native_template_id),
                        new NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener() {
                            @Override
                            public void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad) {
                                if (GameInfo.checkAd(ad)) {
                                    mAdvertisement = ad;
                                }
                            }
                        }, null).build();

        //add keywords
        if (application.mSegments != null && !application.mSegments.trim().isEmpty()) {
            // Non-blank segments are sent with the ad request as an AdMob network extra under the
            // key ksg.
            Bundle extras = new Bundle();
            extras.putString("ksg", application.mSegments);
            adLoader.loadAd(new PublisherAdRequest.Builder().addNetworkExtras(new AdMobExtras (extras)).build());
        } else {
            // A null or blank segment string sends a plain request with no extras.
            adLoader.loadAd(new PublisherAdRequest.Builder().build());
        }
    }

    /**
     * Returns null while the ad is still loading, if loading never succeeded, or if checkAd
     * rejected it.
     */
    @Override
    public NativeCustomTemplateAd getAd() {
        return mAdvertisement;
    }

    /**
     * Rebuilds the effects pool and resumes music, reports a screen view, and shows the first step
     * on a fresh launch.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        // Set-up sound effects
        if (soundPool == null) {
            // From Lollipop on, the pool is built by SoundRecent.initializeRecentAPISoundPool;
            // soundPool is always null when passed here. Older versions use the deprecated
            // constructor, allowing up to 5 simultaneous streams on the music stream with quality
            // 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                soundPool = new SoundRecent().initializeRecentAPISoundPool(soundPool);
            } else {
                //noinspection deprecation
                soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            }

            // load is asynchronous, so an effect requested right after a resume may not sound yet.
            // The returned IDs replace the static ones on every resume.
            audioCorrect = soundPool.load(this, R.raw.game_correct, 1);
            audioWrong = soundPool.load(this, R.raw.game_wrong, 1);
            timeOut = soundPool.load(this, R.raw.game_timeout, 1);
            resultWon = soundPool.load(this, R.raw.result_won, 1);
            resultDraw = soundPool.load(this, R.raw.result_draw, 1);
            resultLost = soundPool.load(this, R.raw.result_lost, 1);

            // Music resumes here while goNext has it playing: for types 1 and 3 until the result
            // screen (state 21 on), for types 2 and 4 once state is past 1 (state is 1 while the
            // challenge or search screen shows) until the result screen (state 23 on); type 4 up
            // to then gets the search music instead. A stopped player is not started again.
            if ((mGameInfo.gameType == GameInfo.GAME_SOLO && state < 21) || (mGameInfo.gameType == GameInfo.GAME_RESPONSE && state > 0 && state < 21) ||
                    ((mGameInfo.gameType == GameInfo.GAME_RANDOM || mGameInfo.gameType == GameInfo.GAME_CHALLENGE) && state > 1 && state < 23)) {
                gameMusicPlayer.start();
            } else if (mGameInfo.gameType == GameInfo.GAME_RANDOM && state <= 1) {
                searchGameMusicPlayer.start();
            }
        }

        // Category and mode map to analytics labels, and values that match no branch keep the
        // first defaults. For example, CATEGORY_MATH with GAME_RANDOM gives
        // Jogo-Matematica-DesafioAleatorio.
        String category = "CienciasHumanas";
        if (mGameInfo.category == GameInfo.CATEGORY_SCIENCES) {
            category = "CienciasDaNatureza";
        } else if (mGameInfo.category == GameInfo.CATEGORY_LANGUAGES) {
            category = "Linguagens";
        }
        else if (mGameInfo.category == GameInfo.CATEGORY_MATH) {
            category = "Matematica";
        }

        String gameType = "SinglePlayer";
        if (mGameInfo.gameType == GameInfo.GAME_RANDOM){
            gameType = "DesafioAleatorio";
        } else if (mGameInfo.gameType == GameInfo.GAME_CHALLENGE || mGameInfo.gameType == GameInfo.GAME_RESPONSE) {
            gameType = "Multiplayer";
        }

        String screenName = "Jogo-" + category + "-" + gameType;
        mTracker.setScreenName(screenName);
        // A screen view is sent on every resume, including returns from the background, not only
        // on creation.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Only a fresh launch is still at -1 here. A recreated activity has a restored state, and
        // its fragment manager brings back the screen that was showing, so no step is shown twice.
        if (state == -1) {
            goNext();
        }
    }

    /**
     * Releases the sound pool while paused, and the music players are only paused; onDestroy
     * releases them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Released on every pause, so the pool never outlives the foreground period; onResume
        // builds a new one because of the null.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        // Pausing keeps the playback position, so the start call in onResume continues the track
        // instead of replaying it.
        gameMusicPlayer.pause();
        searchGameMusicPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Final release of both players; after this they must not be touched again.
        gameMusicPlayer.release();
        searchGameMusicPlayer.release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate, and GameInfo is stored as a Serializable.
        outState.putInt("state", state);
        outState.putSerializable("GAME_INFO", mGameInfo);
    }

    /**
     * Plays a loaded effect once, scaled to the current music volume. At stream index 7 of a
     * maximum of 15, both channels get 7/15, about 0.47. The remaining play arguments are priority
     * 1, loop 0 (play once) and rate 1 (normal speed).
     */
    @Override
    public void playSound(int sound) {
        // 0 is the value the static sound IDs hold before any load, so a call with 0 plays
        // nothing.
        if (sound != 0) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            //Obtain volume info
            float currentVolumeIndex = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolumeIndex = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            //Calculate volume
            float volume = currentVolumeIndex / maxVolumeIndex;

            //Play sound
            soundPool.play(sound, volume, volume, 1, 0, 1);
        }
    }

    /**
     * Recolours the one container that sits behind every step, the same view onCreate paints with
     * firstColor.
     */
    @Override
    public void changeFragmentBackgroundColor(int color) {
        findViewById(R.id.game_fragment_container).setBackgroundColor(color);
    }

    /**
     * Handles the back key for the whole match without calling super. The search, challenge and
     * final result screens leave directly; every other screen asks for confirmation first.
     */
    @Override
    public void onBackPressed() {
        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.game_fragment_container);

        if (currentFrag instanceof GameFinalResultFragment) {
            GameFinalResultFragment frag = (GameFinalResultFragment) currentFrag;
            // On the final result screen, back first closes its custom view if one is showing;
            // only a later press leaves.
            if (frag.inCustomView()) {
                frag.hideCustomView();
            } else {
                this.finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
        } else if (currentFrag instanceof GameSearchFragment) {
            //when searching, stop searching and go back
            GameSearchFragment frag = (GameSearchFragment) currentFrag;
            // Removes the search fragment's pending runnable from its handler so it does not run
            // after the activity finishes.
            frag.mGoNextHandler.removeCallbacks(frag.mGoNextRunnable);
            this.finish();
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        } else if (currentFrag instanceof GameChallengeFragment) {
            this.finish();
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        } else { //ask to confirm before leaving the game
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // The negative button leaves the match with the usual slide animation.
            dialog.setNegativeButton("Voltar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
                }
            });
            // The positive button has an empty handler, so pressing it only closes the dialog and
            // the match stays where it was.
            dialog.setPositiveButton("Ficar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog.setTitle("Atenção!");
            dialog.setMessage("Quer voltar para a tela das áreas do conhecimento?");
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }
}

/*
 * Runs one round of the Enigma game as a fixed sequence of fragments in one container, driven by a
 * state counter that goNext raises by one per call. The fragments call back through
 * EnigmaFragmentListener to move on, play sounds, change the background color, and read the state
 * and the GameInfo passed in the intent. Background music runs from the first background screen
 * until the result. A SoundPool for short effects exists only between onResume and onPause.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.analytics.Tracker;

/**
 * <b>Enigma do ENEM</b><br>
 * Steps through the enigma game fragments.
 */
public class EnigmaActivity extends Activity implements EnigmaFragmentListener {

    public static final String TAG = "ENIGMA-ACTIVITY";

    private GameInfo mGameInfo;

    private MediaPlayer gameMusicPlayer = null;

    private Tracker mTracker;

    /**
     * Counts goNext calls. The screen now shown was chosen by state - 1, so state is 5 while the
     * question fragment is up.
     */
    private int state = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity is closed instead of restored
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_enigma);

        // The round's data arrives serialized under "GAME_INFO", and its firstColor gives the
        // starting background.
        mGameInfo = (GameInfo) getIntent().getSerializableExtra("GAME_INFO");

        mTracker = ((AndroidApplication) getApplication()).getDefaultTracker();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        View container = findViewById(R.id.enigma_fragment_container);

        container.setBackgroundColor(mGameInfo.firstColor);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // MediaPlayer.create returns a prepared player, so goNext can start it without a prepare
        // call.
        gameMusicPlayer = MediaPlayer.create(this, R.raw.game_music);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        goNext();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The pool is null on the first resume and after every onPause, so each resume builds a
        // new pool and loads fresh sound ids. API 21 and above use the SoundRecent helper. Older
        // versions get a pool of 5 streams on the music stream.
        if (soundPool == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                soundPool = new SoundRecent().initializeRecentAPISoundPool(soundPool);
            }
            else
            {
                soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            }

            audioCorrect = soundPool.load(this, R.raw.game_correct, 1);

            audioWrong = soundPool.load(this, R.raw.game_wrong, 1);

            timeOut = soundPool.load(this, R.raw.game_timeout, 1);

            resultWon = soundPool.load(this, R.raw.result_won, 1);

            resultLost = soundPool.load(this, R.raw.result_lost, 1);

            // The music that onPause paused plays on from the first background screen (state 2)
            // until goNext stops it for the result (state 7).
            if (state > 1 && state < 7) {
                gameMusicPlayer.start();
            }
        }

        // Marks the enigma "shown" through DB on every resume, not just the first.
        DB.updateEnigma(this, (AndroidApplication) getApplication(), mGameInfo.getEnigma(), "shown");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        // The music is paused rather than stopped, so the player keeps its position. Only a
        // playing player can be paused; an unstarted or stopped one is left as it is.
        if (gameMusicPlayer.isPlaying()) {
            gameMusicPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated activity closes in onCreate before making the player.
        if (gameMusicPlayer != null) {
            gameMusicPlayer.release();
        }
    }

    /**
     * The sound ids are static, so code anywhere in the package reads the ids of the latest pool.
     * Releasing the pool in onPause invalidates them, which is why onResume loads them again.
     */
    private SoundPool soundPool = null;
    static int audioCorrect;
    static int audioWrong;
    static int timeOut;
    static int resultWon;
    static int resultLost;

    @Override
    public void playSound(int sound) {
        // Ids returned by load are nonzero, so 0 means play nothing. Between onPause and onResume
        // there is no pool, so nothing plays.
        if (sound != 0 && soundPool != null) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Playback follows the music stream's volume. Example: level 6 of 15 plays at 0.4 on
            // both channels, with priority 1, no loop and normal rate.
            float actVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volume = actVolume / maxVolume;
            soundPool.play(sound, volume, volume, 1, 0, 1f);
        }
    }

    @Override
    public void changeFragmentBackgroundColor(int color) {
        // The container is looked up on each call, and nothing happens if it is not found.
        View root = findViewById(R.id.enigma_fragment_container);
        if (root != null) {
            root.setBackgroundColor(color);
        }
    }

    @Override
    public void onBackPressed() {
        // Back works only on the splash screen. On any later screen the press is consumed and
        // ignored, since the superclass is not called.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.enigma_fragment_container);

        if (fragment instanceof EnigmaSplashFragment) {
            finish();
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        }
    }

    @Override
    public void goNext() {
        // Music starts when the first background screen is about to be shown, that is, on the
        // second call.
        if (state == 1) {
            gameMusicPlayer.start();
        }

        if (state == 0) {
            EnigmaSplashFragment newFragment = new EnigmaSplashFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
            transaction.replace(R.id.enigma_fragment_container, newFragment);
            transaction.commit();
        } else if (state == -1 || state == 1 || state == 3 || state == 5) {
            // The fragments' delayed steps may come after the state was saved (the app left);
            // nothing is lost, as a recreated activity closes itself.
            EnigmaBackgroundFragment newFragment = new EnigmaBackgroundFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
            transaction.replace(R.id.enigma_fragment_container, newFragment);
            transaction.commitAllowingStateLoss();
        } else if (state == 2) {
            EnigmaAdvertisementFragment newFragment = new EnigmaAdvertisementFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
            transaction.replace(R.id.enigma_fragment_container, newFragment);
            transaction.commitAllowingStateLoss();
        } else if (state == 4) {
            EnigmaQuestionFragment newFragment = new EnigmaQuestionFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
            transaction.replace(R.id.enigma_fragment_container, newFragment);
            transaction.commitAllowingStateLoss();
        } else if (state == 6) {
            gameMusicPlayer.stop();
            EnigmaResultFragment newFragment = new EnigmaResultFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
            transaction.replace(R.id.enigma_fragment_container, newFragment);
            transaction.commitAllowingStateLoss();
        } else {
            // Reached for state 7 and above, or below -1. It stops the music, which the result
            // step may already have stopped, and closes the round.
            gameMusicPlayer.stop();
            finish();
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        }
        // The increment comes after the branch, so state -1 shows a background and leaves state 0,
        // and the next call shows the splash again.
        state++;
    }

    @Override
    public void restart() {
    }

    /**
     * Returns the value already raised by the last goNext, not the index of the screen being
     * shown.
     */
    @Override
    public int getState() { return state; }

    @Override
    public GameInfo getGameInfo() {
        return mGameInfo;
    }
}

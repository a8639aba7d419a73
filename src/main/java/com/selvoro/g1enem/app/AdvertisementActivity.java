/*
 * Shows the advertisement layout under the app theme and acts as a GameFragmentListener whose only
 * working callback is goNext, which moves on to the login screen. The other listener methods do
 * nothing or return null, so a fragment in this layout can only advance.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.analytics.Tracker;

public class AdvertisementActivity extends Activity implements GameFragmentListener{

    public static final String TAG = "ADVERTISEMENT_ACTIVITY";

    private Tracker mTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_advertisement);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Left empty so the back key does nothing; the screen can only be left through goNext.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void changeFragmentBackgroundColor(int color) {

    }

    /**
     * Starts LoginActivity and finishes this one, then picks the transition: the plain slide pair
     * when the application already holds a non-empty session token, the ordinary slide pair
     * otherwise (null or empty token).
     */
    @Override
    public void goNext(){
        AndroidApplication app = (AndroidApplication) getApplication();
        Intent nextScreen = new Intent(this, LoginActivity.class);
        startActivity(nextScreen);
        finish();

        boolean skipAnimation = false;

        if(app.token != null && app.token.length() > 0 ) skipAnimation = true;



        // overridePendingTransition comes right after startActivity and finish so that it applies
        // to this switch of screens.
        if(skipAnimation) overridePendingTransition(R.animator.slide_in_right_plain, R.animator.slide_out_left_plain);
        else overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
    }

    @Override
    public void goBack() {

    }

    @Override
    public GameInfo getGameInfo() {
        return null;
    }

    @Override
    public void restart() {

    }
    @Override
    public NativeCustomTemplateAd getAd() {
        return null;
    }

    @Override
    public void playSound(int sound) {

    }
}

/*
 * Screen for accepting updated terms. It shows terms.html from the files directory, ignores the
 * back key, and closes only through its button. On closing, it records the terms version taken
 * from shared preferences into the player info under "lta" and saves it through DB.savePlayerInfo.
 */
package com.selvoro.g1enem.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;

public class ConfigTextTermsActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "TermsUpdate";

    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("AtualizacaoTermosDeUso");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Left empty to swallow the back key, so the user can leave only by pressing the button.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_terms);

        mTracker = ((AndroidApplication)getApplication()).getDefaultTracker();

        Typeface vagRounded = Typeface.createFromAsset(getAssets(),"Fonts/VAGRoundedBold.otf");
        TextView header = (TextView)findViewById(R.id.headerTitle);
        header.setTypeface(vagRounded);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.loadUrl("file://" + getFilesDir().getAbsolutePath() + "/terms.html");

        Typeface face = Typeface.createFromAsset(getApplication().getAssets(), "Fonts/VarelaRoundRegular.otf");
        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(this);
        button.setTypeface(face);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button:
                SharedPreferences pref = getSharedPreferences("com.selvoro.g1enem.app.prefs", Context.MODE_PRIVATE);
                // Reads the terms version stored in shared preferences, defaulting to 1 if none
                // has ever been stored.
                int lta = pref.getInt("termsVersion", 1);

                AndroidApplication app = (AndroidApplication) getApplication();
                try {
                    // If put throws, the save is skipped and the error only logged, but the screen
                    // still closes below.
                    app.playerInfo.put("lta", lta);
                    DB.savePlayerInfo(this, app);
                } catch (JSONException e) {
                    Log.e(TAG, "exception: " + e);
                }

                finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
                break;
            default:
                break;
        }
    }
}

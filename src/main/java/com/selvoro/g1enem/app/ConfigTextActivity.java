/*
 * Shows the terms page, read from terms.html in the app's files directory, inside a WebView under
 * a styled header. The back button and the back key both close the screen with a slide animation.
 * A screen view is sent to the tracker on each resume.
 */
package com.selvoro.g1enem.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ConfigTextActivity extends AppCompatActivity implements View.OnClickListener {

    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("TermosDeUso");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_text);

        mTracker = ((AndroidApplication) getApplication()).getDefaultTracker();

        Typeface vagRounded = Typeface.createFromAsset(getAssets(),"Fonts/VAGRoundedBold.otf");
        TextView header = (TextView)findViewById(R.id.headerTitle);
        header.setTypeface(vagRounded);

        WebView webView = (WebView) findViewById(R.id.webView);
        // Setting a WebViewClient makes link navigation load inside this WebView instead of
        // handing the link to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setBackgroundColor(Color.TRANSPARENT);

        ((ImageButton) findViewById(R.id.back_button)).setOnClickListener(this);

        webView.loadUrl("file://" + getFilesDir().getAbsolutePath() + "/terms.html");
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
        }
    }
}

package com.selvoro.g1enem.app;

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

/**
 * Shows the news page whose address CalendarActivity passes in the "LINK" extra.
 */
public class NewsActivity extends AppCompatActivity implements View.OnClickListener {

    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Noticia");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        mTracker = ((AndroidApplication) getApplication()).getDefaultTracker();

        Typeface vagRounded = Typeface.createFromAsset(getAssets(), "Fonts/VAGRoundedBold.otf");
        TextView header = (TextView) findViewById(R.id.headerTitle);
        header.setTypeface(vagRounded);

        WebView webView = (WebView) findViewById(R.id.webView);
        // A plain WebViewClient keeps navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());

        ((ImageButton) findViewById(R.id.back_button)).setOnClickListener(this);

        webView.loadUrl(getIntent().getStringExtra("LINK"));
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

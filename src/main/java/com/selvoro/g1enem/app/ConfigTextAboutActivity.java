/*
 * Renders the About page. It reads the "version" field from two JSON files in the app's private
 * storage. It then loads an HTML template from assets and replaces its placeholder with the app's
 * version name followed by those two versions. The result is shown in a WebView. Read or parse
 * failures are logged, and the page still loads with whatever was gathered.
 */
package com.selvoro.g1enem.app;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ConfigTextAboutActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "CONFIG-TEXT-ABOUT";
    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Sobre");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_text);

        AndroidApplication app = (AndroidApplication) getApplication();
        mTracker = app.getDefaultTracker();

        Typeface vagRounded = Typeface.createFromAsset(getAssets(),"Fonts/VAGRoundedBold.otf");
        TextView header = (TextView) findViewById(R.id.headerTitle);
        header.setText("Sobre o Aplicativo");
        header.setTypeface(vagRounded);

        // Starts as empty objects so that optString below falls back to "" when a file is missing
        // or cannot be parsed.
        JSONObject jsonQuestions = new JSONObject();
        JSONObject jsonVideos = new JSONObject();

        try {
            InputStream inputStream = openFileInput("questions.json");
            // The size reported by available() is used as the file length, and the whole file is
            // read with a single read call.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            String text = new String(buffer, "UTF-8");
            inputStream.close();
            jsonQuestions = new JSONObject(text);

            inputStream = openFileInput("videos.json");
            size = inputStream.available();
            buffer = new byte[size];
            inputStream.read(buffer);
            text = new String(buffer, "UTF-8");
            inputStream.close();
            // If reading questions.json throws, control jumps to the catch and videos.json is
            // never read, so both versions fall back to "".
            jsonVideos = new JSONObject(text);

        } catch (Exception e) {
            Log.e(TAG, "Failure reading ", e);
        }

        // Example: questions version "12" and videos version "5" give "-12.5"; if both are missing
        // the suffix is "-.".
        String versionSuffix = "-" + jsonQuestions.optString("version", "") + "." + jsonVideos.optString("version", "");
        String data = "";
        try {
            InputStream inputStream = getAssets().open("html/about.html");
            data = IOUtils.toString(inputStream);
            inputStream.close();

            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Example: versionName "2.0" with suffix "-12.5" replaces every "{{VERSION_NAME}}" in
            // the template with "2.0-12.5".
            data = data.replace("{{VERSION_NAME}}", info.versionName + versionSuffix);
        } catch (Exception e) {
            // If the asset read fails, data stays ""; if only the package lookup fails, the
            // template is shown with its placeholder unreplaced.
            String trace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + trace);
        }

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Loads the HTML string directly as UTF-8 text, with an empty base URL.
        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");

        ((ImageButton) findViewById(R.id.back_button)).setOnClickListener(this);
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

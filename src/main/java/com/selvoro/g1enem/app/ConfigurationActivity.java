/*
 * Settings menu. Its buttons open the profile, terms and about screens. Logout clears the session
 * through DB.logout, signs out of Google, and restarts at LoginActivity in a new task. The Google
 * client is built in onCreate with the same options used for sign-in, so signOut applies to that
 * configuration. A screen view is sent to the tracker on each resume.
 */
package com.selvoro.g1enem.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class ConfigurationActivity extends AppCompatActivity implements View.OnClickListener {

    private Tracker mTracker;

    /**
     * Built in onCreate and used only by the logout branch.
     */
    GoogleSignInClient mGoogleSignInClient;

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Configuracoes");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);

        mTracker = ((AndroidApplication) getApplication()).getDefaultTracker();

        Typeface vagRounded = Typeface.createFromAsset(getApplication().getAssets(), "Fonts/VAGRoundedBold.otf");
        Typeface varela = Typeface.createFromAsset(getApplication().getAssets(), "Fonts/VarelaRoundRegular.otf");

        TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(vagRounded);

        // Asks for an ID token issued for the server's client id, plus the account email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_server_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        Button button = (Button) findViewById(R.id.profile_button);
        button.setOnClickListener(this);
        button.setTypeface(varela);

        button = (Button) findViewById(R.id.terms_button);
        button.setOnClickListener(this);
        button.setTypeface(varela);

        button = (Button) findViewById(R.id.about_button);
        button.setOnClickListener(this);
        button.setTypeface(varela);

        button = (Button) findViewById(R.id.logout_button);
        button.setOnClickListener(this);
        button.setTypeface(varela);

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
            case R.id.profile_button:
                Intent profile = new Intent(this, UserDataActivity.class);
                startActivity(profile);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
            // Opens the read-only terms screen, not the acceptance screen that records "lta".
            case R.id.terms_button:
                Intent terms = new Intent(this, ConfigTextActivity.class);
                startActivity(terms);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
            case R.id.logout_button:
                DB.logout((AndroidApplication)getApplication(), this);
                // signOut runs asynchronously and its result is not awaited, so the login screen
                // may open before sign-out completes.
                mGoogleSignInClient.signOut();

                Intent login = new Intent(this.getApplicationContext(), LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK clears the whole back stack, so pressing back
                // from the login screen cannot return to settings or to any earlier screen.
                login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(login);
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
                break;
            case R.id.about_button:
                Intent intent = new Intent(this, ConfigTextAboutActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
            case R.id.back_button:
                onBackPressed();
                break;
        }
    }
}

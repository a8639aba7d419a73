/*
 * Shows the sign-in screen, with a rotating tagline, a slide-up email panel, and Facebook and
 * Google sign-in buttons that all lead to one server login call. Facebook results come back
 * through callbackManager, and Google results come back through onActivityResult with RC_SIGN_IN.
 * Each path builds a JSON object and hands it to loginWithInfo, which checks connectivity and
 * starts LoginTask. LoginTask posts that JSON, stores playerInfo and token on the
 * AndroidApplication, saves them and opens HomeActivity or SignUp2Activity. If the application
 * already holds a non-empty token in onCreate, HomeActivity opens straight away.
 */
package com.selvoro.g1enem.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button on the screen, and as the ViewFactory that the
 * TextSwitcher calls through makeView to build its TextViews.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, ViewSwitcher.ViewFactory {
    private Tracker mTracker;
    /**
     * Font shared by the buttons and by the switcher's TextViews; makeView reads it, so it must be
     * loaded before setFactory is called.
     */
    Typeface varela;

    public static final String TAG = "LOGIN";
    /**
     * Distance in pixels that the email panel is pushed down while hidden, set in onCreate to
     * 16/30 of the display height, for example 1920 * 16 / 30 = 1024.
     */
    int sliderHeight = 0;
    /**
     * True while the email panel is shown; only toggleMenu changes it.
     */
    boolean sliderToggled = false;

    GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code given to startActivityForResult; onActivityResult compares against it to tell a
     * Google result from a Facebook one.
     */
    private static final int RC_SIGN_IN = 15432;
    private TextSwitcher mTextSwitcher;
    /**
     * Even indices hold the visible taglines and odd indices hold empty strings; the runnable's
     * timing depends on this alternation and on the array length being even, so that parity
     * survives the wrap back to 0.
     */
    private String[] mMessages = new String[] {
            "Para cada questão, 4 opções:\nacerte ou aprenda",
            "",
            "Veja vídeos com dicas do\n que pode cair",
            "",
            "Pergunta Enigma: 2 minutos\npara ganhar 2 mil pontos!",
            ""
    };
    private int mCurrent = 0;
    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Advances cyclically through the messages, for example from 5 to (5 + 1) % 6 = 0,
            // which returns to the first tagline.
            mCurrent = (mCurrent + 1) % mMessages.length;
            mTextSwitcher.setText(mMessages[mCurrent]);
            // An even index is a real tagline and stays for 5 s, while an odd index is blank and
            // stays for only 0.5 s before the next tagline fades in.
            if (mCurrent % 2 == 0) {
                mHandler.postDelayed(this, 5000);
            } else {
                // Used when it's empty string. To simulate a two-beat animation
                mHandler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        AndroidApplication application = (AndroidApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // Loaded here, before the switcher factory is set at the end of this block, because
        // makeView uses it.
        varela = Typeface.createFromAsset(getAssets(), "Fonts/VarelaRoundRegular.otf");

        Button btn = findViewById(R.id.facebook_login);
        btn.setTypeface(varela);
        btn.setOnClickListener(this);

        btn = findViewById(R.id.email_button);
        btn.setTypeface(varela);
        btn.setOnClickListener(this);

        btn = findViewById(R.id.backtrack_button);
        btn.setTypeface(varela);
        btn.setOnClickListener(this);

        btn = findViewById(R.id.email_signin);
        btn.setTypeface(varela);
        btn.setOnClickListener(this);

        btn = findViewById(R.id.email_signup);
        btn.setTypeface(varela);
        btn.setOnClickListener(this);

        // No custom typeface is applied here; clicking this button starts sign-in with
        // mGoogleSignInClient, whose options request an ID token so handleGoogleSignInResult can
        // read account.getIdToken().
        btn = findViewById(R.id.google_signin);
        btn.setOnClickListener(this);

        // Google Sign In Configuration
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_server_client_id))
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        mTextSwitcher = (TextSwitcher) findViewById(R.id.text_switcher);
        // setFactory asks makeView for the switcher's views at this point, so varela has to be
        // ready beforehand.
        mTextSwitcher.setFactory(this);

        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        mTextSwitcher.setInAnimation(in);
        mTextSwitcher.setOutAnimation(out);

        // Shows message 0 at once; the runnable, posted in onResume, takes over from there.
        mTextSwitcher.setText(mMessages[mCurrent]);

        RelativeLayout.LayoutParams params;
        View slideView;

        slideView = findViewById(R.id.email_toolbar);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The panel is hidden by giving it a top margin of sliderHeight and an equal negative
        // bottom margin, which pushes it below its resting place; toggleMenu animates these
        // margins back to 0.
        sliderHeight = size.y*16/30;
        params = (RelativeLayout.LayoutParams) slideView.getLayoutParams();
        params.setMargins(0, sliderHeight, 0, -sliderHeight);
        slideView.setLayoutParams(params);

        // Sends the push-open analytics event only when the launching intent has the extra
        // fromNotification set to true.
        if (getIntent().getExtras()  != null && getIntent().getExtras().getBoolean("fromNotification")){
            registerPushOpenRequest();
        }

        // If token is present, try to access home
        if (application.token != null && application.token.length() > 0){
            // A stored token means a login already exists, so the home screen opens without
            // animation and finish removes this screen from the back stack; the rest of onCreate
            // still runs after finish.
            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }

        //facebook login
        callbackManager = CallbackManager.Factory.create();
        // This callback fires once onActivityResult forwards the Facebook activity result to
        // callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        final AccessToken token = AccessToken.getCurrentAccessToken();
                        // The Graph "me" request runs asynchronously, and its JSON result becomes
                        // the login payload.
                        GraphRequest request = GraphRequest.newMeRequest(
                                token,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        try {
                                            // Adds the access token string to the profile JSON, so
                                            // the server receives the profile fields plus the
                                            // token.
                                            object.put("accessToken", token.getToken());

                                            // The FCM token is added only when it is non-empty;
                                            // the Google path applies the same rule.
                                            if (application.deviceToken != null && application.deviceToken.length() > 0){
                                                object.put("fcmRegistrationToken", application.deviceToken);
                                            }

                                            loginWithInfo(object);
                                        } catch (JSONException e) {
                                            // On a JSON error the problem is only logged and no
                                            // login request is sent.
                                            String stack = DB.stackTraceToString(e);
                                            Log.e(TAG, "JSONException " + e + " " + stack);
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Limits the profile fields to id, name and gender; together with the
                        // token they form the body that loginWithInfo sends.
                        parameters.putString("fields", "id,name,gender");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation and errors are only logged, and the user stays on this
                        // screen.
                        Log.e(TAG, "login canceled");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e(TAG, "login failed "+exception);
                    }
                });
    }

    /**
     *  Registry a push open metric
     */
    private void registerPushOpenRequest() {
        // Any Throwable is caught, so a failure in analytics cannot interrupt onCreate.
        try {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("push")
                    .setAction("open")
                    .build());
        } catch (Throwable t){
            Log.e(TAG, "Failed when trying to  " + t);
        }
    }

    /**
     * Both sign-in paths end here; when offline, the Google session is signed out and an error is
     * logged, and no request is made.
     */
    void loginWithInfo(JSONObject loginInfo){
        // If network is not available, just interrupt it
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            // The JSON is turned into a string because LoginTask takes String parameters.
            new LoginTask().execute(loginInfo.toString());
        } else {
            // Sign out from Google
            mGoogleSignInClient.signOut();
            Log.e(TAG, "network error");
        }

    }

    /**
     * Created in onCreate and used by onActivityResult to pass Facebook results on.
     */
    CallbackManager callbackManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Google signIn is result is on a different requestCode
        if (requestCode == RC_SIGN_IN){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        } else {// Facebook callback is triggered in all other cases
            // Any request code other than RC_SIGN_IN is passed to the Facebook manager.
            callbackManager.onActivityResult(requestCode, resultCode,data);
        }
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException when sign-in failed; the outer catch logs its status
            // code.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = account.getIdToken();
            try {
                AndroidApplication application = (AndroidApplication) this.getApplication();

                JSONObject googleIdTokenObj = new JSONObject();
                // The Google payload carries the ID token and device "android", whereas the
                // Facebook payload carries no device field.
                googleIdTokenObj.put("googleIdToken", idToken);
                googleIdTokenObj.put("device", "android");

                if (application.deviceToken != null && application.deviceToken.length() > 0) {
                    googleIdTokenObj.put("fcmRegistrationToken", application.deviceToken);
                }

                // Send the ID token to the server
                loginWithInfo(googleIdTokenObj);
            } catch (JSONException e) {
                Log.e(TAG, "login request failed - " + DB.stackTraceToString(e));
            }
        } catch (ApiException e) {
            Log.e(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.facebook_login) {
            // Logout even if not logged in. It ensures the email request
            LoginManager.getInstance().logOut();
            // Requests the public_profile and email permissions; the result arrives in
            // onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        }

        // The email button only opens the panel and the backtrack button only closes it; the
        // sliderToggled checks stop a second tap from reversing the state.
        if (v.getId() == R.id.email_button) {
            if (!sliderToggled) {
                toggleMenu();
            }
        }

        if (v.getId() == R.id.backtrack_button) {
            if (sliderToggled) {
                toggleMenu();
            }
        }

        if (v.getId() == R.id.email_signin) {
            // finish() removes this screen, so pressing back from email login does not return
            // here.
            startActivity(new Intent(LoginActivity.this, EmailLoginActivity.class));
            finish();
            overridePendingTransition(R.animator.slide_in_right,R.animator.slide_out_left);
        }

        if (v.getId() == R.id.email_signup) {
            startActivity(new Intent(LoginActivity.this, SignUp1Activity.class));
            finish();
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }

        if (v.getId() == R.id.google_signin) {
            // The result comes back to onActivityResult under RC_SIGN_IN.
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // Result is delivered to onActivityResult
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * Sends the login JSON off the main thread in doInBackground, then parses the reply and
     * navigates in onPostExecute on the main thread.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params){
            String urlString = Constants.SERVER_URL + "/api/v1/login";
            // params[0] is the JSON string built by loginWithInfo.
            String result = Util.post(urlString, params[0]);

            if (result == null) {
                // Sign out from Google
                mGoogleSignInClient.signOut();
                // This plain text is not JSON, so parsing in onPostExecute fails and ends in its
                // catch block.
                result = "Unable to retrieve web page. URL may be invalid.";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result){
            AndroidApplication application = (AndroidApplication) getApplication();
            try {
                // The reply must contain playerInfo, token and askInfo; if any is missing a
                // JSONException is thrown, which signs out of Google and logs the error.
                JSONObject json = new JSONObject(result);
                application.playerInfo = json.getJSONObject("playerInfo");
                application.token = json.getString("token");

                // Resets previous user badge stats
                String currentUserId = application.playerInfo.getString("userId"); // new user id
                // Replaces badgeStats when the user changes; for example, a stored id "A" and a
                // new userId "B" produce {"id": "B"}. A badgeStats without an "id" key throws
                // here.
                if(!currentUserId.equals(application.badgeStats.getString("id"))){ // old user id
                    application.badgeStats = new JSONObject("{\"id\": 0}");
                    application.badgeStats.put("id", currentUserId); // new user id
                }

                // Save it locally, to launch at the next time
                DB.savePlayerInfoLocally(LoginActivity.this, (AndroidApplication) getApplication());

                // optString does not throw when "b" is absent.
                DB.strip(LoginActivity.this, (AndroidApplication) getApplication(), json.optString("b"));

                // Reset new badge count
                SharedPreferences settings = getSharedPreferences("com.selvoro.g1enem.app.prefs", MODE_PRIVATE);

                // Uses the same lock object that DB holds, so this write is serialised with other
                // writes guarded by DB.preferencesLock.
                synchronized (DB.preferencesLock) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("badge", 0);
                    editor.apply();
                }

                // When askInfo is true the flow goes to SignUp2Activity instead of HomeActivity.
                boolean askInfo = json.getBoolean("askInfo");
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                if (askInfo){
                    intent = new Intent(LoginActivity.this, SignUp2Activity.class);
                }

                startActivity(intent);
                finish();

                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);

            } catch (JSONException e) {
                // Sign out from Google
                mGoogleSignInClient.signOut();

                String stack = DB.stackTraceToString(e);
                Log.e(TAG, "JSONException " + e + " " + stack);
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Restarts the tagline rotation; the first change happens 5 s after resuming.
        mHandler.postDelayed(mRunnable, 5000);

        // Tracker
        mTracker.setScreenName("Login");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Check for data updates
        DB.checkDataUpdates(LoginActivity.this, (AndroidApplication) getApplication());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this, the runnable would keep posting itself while the screen is paused.
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public View makeView() {
        // Converts 10 dp of top padding to pixels, rounding with +0.5; for example, density 3
        // gives 30.5, which becomes 30.
        final float dpi = getResources().getDisplayMetrics().density;
        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(varela);
        tv.setBackgroundColor(Color.parseColor("#FF8E0807"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.f);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, (int) (dpi * 10.f + 0.5f), 0, 0);

        return tv;
    }

    /**
     * Animates the panel margins over 200 ms between hidden (top sliderHeight, bottom
     * -sliderHeight) and shown (both 0), and flips sliderToggled as soon as the animation starts,
     * not when it ends.
     */
    public void toggleMenu() {
        if (sliderToggled) {
            final View slideView = findViewById(R.id.email_toolbar);
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slideView.getLayoutParams();

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // slide down out of view
                    params.bottomMargin = (int) (-sliderHeight*interpolatedTime);
                    params.topMargin = (int) (sliderHeight*interpolatedTime);
                    slideView.setLayoutParams(params);
                }
            };
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            a.setDuration(200);
            slideView.startAnimation(a);
        }else{
            final View slideView = findViewById(R.id.email_toolbar);
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slideView.getLayoutParams();
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // slide up into view
                    params.bottomMargin = (int) (-sliderHeight*(1.0-interpolatedTime));
                    params.topMargin = (int) (sliderHeight*(1.0-interpolatedTime));
                    slideView.setLayoutParams(params);
                }
            };
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            a.setDuration(200);
            slideView.startAnimation(a);
        }
        sliderToggled = !sliderToggled;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open panel; only a second press finishes the activity.
        if (sliderToggled) {
            toggleMenu();
        } else {
            finish();
        }
    }

    /** Check if the device has valid google play services */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true only when Play services report SUCCESS; otherwise it shows the resolution
     * dialog if the error can be resolved, or finishes the activity if it cannot.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
}

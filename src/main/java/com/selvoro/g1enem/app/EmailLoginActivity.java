/*
 * Signs a user in with email and password and uses the Play services Credentials API to offer
 * saved credentials and to save new ones. When the auto-managed client connects, onConnected asks
 * for a saved credential. A picked credential fills the fields and goes through callSignInServer,
 * the same path as the login button. A successful server reply is kept in returnedResponse while
 * its credential is saved, and signIn then stores the player data on the application and opens the
 * next screen. Resolution screens report back through onActivityResult, matched by the RC_ request
 * codes.
 */
package com.selvoro.g1enem.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailLoginActivity extends AppCompatActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    public static final String TAG = "EMAIL-LOGIN";

    private static final int RC_SIGN_IN = 1;

    private GoogleApiClient mGoogleApiClient;

    private EditText emailEditText;
    private EditText passwordEditText;

    private Tracker mTracker;

    /**
     * A constant int for the CredentialsApi request code to fetch a credential.
     */
    private static final int RC_CREDENTIALS_READ = 2;

    /**
     * A constant int for the CredentialsApi request code to save a credential.
     */
    private static final int RC_CREDENTIALS_SAVE = 3;

    /**
     * Track whether a resolution activity is stacking over the current activity, so that
     * only one resolution is started at a time.
     */
    boolean mIsResolving = false;

    /**
     * Set to null each time a login request is sent, so a later save resolution can only finish
     * with the reply to the latest successful request.
     */
    private JSONObject returnedResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);

        mTracker = ((AndroidApplication) getApplication()).getDefaultTracker();

        // Typeface
        AssetManager mngr = this.getAssets();
        // Both fonts are loaded from assets on every creation. The bold one goes on the title, the
        // rounded one on the fields and buttons.
        Typeface font_b = Typeface.createFromAsset(mngr, "Fonts/VAGRoundedBold.otf");
        Typeface font_varela = Typeface.createFromAsset(mngr, "Fonts/VarelaRoundRegular.otf");
        TextView txt = (TextView) findViewById(R.id.headerTitle);
        txt.setTypeface(font_b);
        emailEditText = (EditText) findViewById(R.id.email);
        emailEditText.setTypeface(font_varela);
        passwordEditText = (EditText) findViewById(R.id.password);
        passwordEditText.setTypeface(font_varela);
        Button btnLogin = (Button) findViewById(R.id.signup_button);
        btnLogin.setTypeface(font_varela);
        btnLogin.setOnClickListener(this);
        Button btnRecover = (Button) findViewById(R.id.recover_button);
        btnRecover.setTypeface(font_varela);
        btnRecover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(EmailLoginActivity.this, PasswordRecoveryActivity.class);
                // Passes whatever is typed, empty or invalid included. The email is not validated
                // before opening recovery.
                i.putExtra("EMAIL", emailEditText.getText().toString());
                startActivity(i);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
            }
        });

        ImageButton button = (ImageButton) findViewById(R.id.back_button);
        // The back button shares this activity's onClick with the login button, which tells them
        // apart by view id.
        button.setOnClickListener(this);

        // enableAutoManage ties connect and disconnect to the activity lifecycle. Connection
        // failures go to onConnectionFailed, which ignores them, so the form still works as a
        // plain login without Play services.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, 0, this)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        // Holds the last successful login response so a credential-save resolution can finish
        // sign-in later, also when the screen was recreated while it was shown.
        returnedResponse = Util.savedResponse(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending reply across recreation, so a save resolution that returns to a new
        // instance can still call signIn.
        Util.saveResponse(outState, returnedResponse);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Turns off automatic sign-in, so the request below does not hand back a stored credential
        // silently.
        Auth.CredentialsApi.disableAutoSignIn(mGoogleApiClient);

        CredentialRequest.Builder credentialsBuilder = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true);

        Auth.CredentialsApi.request(mGoogleApiClient, credentialsBuilder.build())
                .setResultCallback(new ResultCallback<CredentialRequestResult>() {
                    @Override
                    public void onResult(CredentialRequestResult credentialRequestResult) {
                        Status status = credentialRequestResult.getStatus();
                        // A direct success is ignored, so only a credential picked through the
                        // resolution screen fills the form. Failures other than
                        // RESOLUTION_REQUIRED, such as having nothing saved, also do nothing.
                        if (status.isSuccess()) {
                            //do nothing
                        } else {
                            // Try to resolve the read request. This will prompt the user to
                            // pick a saved credential.
                            if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                resolveResult(status, RC_CREDENTIALS_READ);
                            }
                        }
                    }
                });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        //just do nothing
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        //don't do anything
    }

    /**
     * Starts the resolution screen for the status with the given request code, and its result
     * arrives in onActivityResult. The flag is set only after the start succeeds. A status without
     * a resolution, or a failed send, leaves it false, so a later request can try again.
     */
    private void resolveResult(Status status, int requestCode) {
        // We don't want to fire multiple resolutions at once since that can result
        // in stacked dialogs.
        if (mIsResolving) {
            return;
        }

        if (status.hasResolution()) {
            try {
                status.startResolutionForResult(this, requestCode);
                mIsResolving = true;
            } catch (IntentSender.SendIntentException e) {
                //error resolving. do nothing.
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_CREDENTIALS_READ) {
            // On OK the fields are filled from the credential's id and password and the login is
            // sent at once, so picking an account signs in without tapping the button. A cancelled
            // pick leaves the form as it was.
            if (resultCode == RESULT_OK) {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);

                emailEditText.setText(credential.getId());
                passwordEditText.setText(credential.getPassword());
                callSignInServer();
            }
        } else if (requestCode == RC_CREDENTIALS_SAVE) {
            // resultCode is not checked here, so sign-in goes on whether the user saved the
            // credential or declined.
            signIn(returnedResponse);
        }
        // Cleared for every request code, including the save resolution, which resolveResult did
        // not start.
        mIsResolving = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Send a screen view.
        mTracker.setScreenName("EmailLogin");
        // A screen view is sent each time the screen resumes, not only on creation.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Back always opens LoginActivity and finishes this one, instead of returning to whatever
        // was below, with the forward slide animation reversed.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    // Email validation function
    public final static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Checks the email first and then the password, and shows a dialog for the first problem
     * without sending anything. Only when both pass does it post {"email","password"} as JSON to
     * SERVER_URL + "/api/v1/login" on the shared DB.mQueue. Volley delivers both listeners on the
     * main thread, so they can show dialogs directly.
     */
    private void callSignInServer() {
        EditText emailEditText = (EditText) findViewById(R.id.email);
        EditText passwordEditText = (EditText) findViewById(R.id.password);

        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        if (!EmailLoginActivity.isValidEmail(email)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EmailLoginActivity.this);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setTitle("Problema no e-mail");
            builder.setMessage("Por favor digite um e-mail v\u00e1lido.");
            AlertDialog alert = builder.create();
            alert.show();
        } else if (password.length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EmailLoginActivity.this);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setTitle("Problema na senha");
            builder.setMessage("Por favor digite sua senha.");
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            try {
                returnedResponse = null;

                RequestQueue rq = DB.mQueue;
                final JSONObject request = new JSONObject();
                request.put("email", email);
                request.put("password", password);
                String url = Constants.SERVER_URL + "/api/v1/login";
                rq.add(new JsonObjectRequest(Request.Method.POST, url, request,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The reply's status is compared with equals, so a missing or
                                // non-string status counts as failure. The dialog then shows the
                                // server's message, or empty text when there is none.
                                if ("success".equals(response.opt("status"))) {
                                    saveCredentialsAndSignIn(request, response);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(EmailLoginActivity.this);
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.setTitle("Problema na entrada!");
                                    builder.setMessage(response.optString("message"));
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(EmailLoginActivity.this);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.setTitle("Ops!");
                                builder.setMessage("O servidor n\u00e3o foi encontrado. Verifique se h\u00e1 internet e tente novamente mais tarde.");
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }));
            } catch (JSONException e) {
                // A failure while building the request body is only logged, and the user sees no
                // dialog.
                Log.e(TAG, "login request failed - " + DB.stackTraceToString(e));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the login and back buttons use this listener, and any other id is ignored.
        switch (v.getId()) {
            case R.id.signup_button:
                callSignInServer();
                break;
            case R.id.back_button:
                onBackPressed();
                break;
        }
    }

    /**
     * Stores the reply first, so that if saving needs a resolution screen, onActivityResult can
     * finish the sign-in with it. The credential uses the email as id and the password exactly as
     * sent. ResolvingResultCallbacks starts that resolution itself with RC_CREDENTIALS_SAVE. A
     * successful save or one that cannot be resolved signs in at once, so a failed save never
     * blocks login.
     */
    private void saveCredentialsAndSignIn(final JSONObject userInfo, final JSONObject response) {
        try {
            returnedResponse = response;
            // Create a Credential with the user's email as the ID and the entered
            // password as the password.
            Credential credential = new Credential.Builder(userInfo.getString("email"))
                    .setPassword(userInfo.getString("password"))
                    .build();

            Auth.CredentialsApi.save(mGoogleApiClient, credential).setResultCallback(
                    new ResolvingResultCallbacks<Status>(this, RC_CREDENTIALS_SAVE) {
                        @Override
                        public void onSuccess(Status status) {
                            signIn(response);
                        }

                        @Override
                        public void onUnresolvableFailure(Status status) {
                            signIn(response);
                        }
                    }
            );
        } catch (JSONException e) {
            String stacktrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + stacktrace);
        }
    }


    /**
     * playerInfo and token are read with opt, so a missing token becomes "". getString("userId")
     * and getBoolean("askInfo") throw when their key is missing. That exception is logged and the
     * user stays on this screen with no message, while every step done before the throw stays
     * done.
     */
    private void signIn(JSONObject response) {
        try {

            AndroidApplication app = (AndroidApplication) getApplication();
            app.playerInfo = response.optJSONObject("playerInfo");
            app.token = response.optString("token");

            String id = app.playerInfo.getString("userId");

            // Badge stats are kept only for the same user. For a different id they are replaced by
            // an object holding just that id. Example: stored id "42" and a login as "57" give
            // {"id":"57"}, and the 0 in the literal is overwritten right away.
            if (!id.equals(app.badgeStats.getString("id"))) {
                app.badgeStats = new JSONObject("{\"id\": 0}");
                app.badgeStats.put("id", id);
            }
            DB.savePlayerInfoLocally(this, (AndroidApplication) getApplication());
            // The reply's "b" value is passed to DB.strip as it is, with "" when absent.
            DB.strip(this, (AndroidApplication)getApplication(), response.optString("b"));
            SharedPreferences prefs = getSharedPreferences("com.selvoro.g1enem.app.prefs", Context.MODE_PRIVATE);
            // The edit is made under DB.preferencesLock, the same lock the DB helper exposes for
            // writers of this preferences file, and it resets "badge" to 0.
            synchronized (DB.preferencesLock) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("badge", 0);
                editor.apply();
            }
            boolean askInfo = response.getBoolean("askInfo");
            // askInfo true leads to SignUp2Activity and false leads to HomeActivity. This activity
            // finishes either way, so back does not return to the login form.
            Intent next = askInfo ? new Intent(this, SignUp2Activity.class) : new Intent(this, HomeActivity.class);
            startActivity(next);
            finish();
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        } catch (JSONException e) {
            String stacktrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + stacktrace);
        }
    }
}

/*
 * Runs the first sign-up screen: it styles the form, checks name, email and password, and posts
 * them with a gender and an optional push token to the server's signup endpoint through the shared
 * Volley queue. On a "success" status the response is kept in returnedResponse while the email and
 * password are offered to the Google credentials store. However that save ends, in its own
 * callback or through onActivityResult after a resolution screen, signIn receives the same
 * response, stores player data and token in the application, and opens the second sign-up screen
 * or home. returnedResponse is written to the instance state so the resolution path still has it
 * after the screen is recreated.
 */
package com.selvoro.g1enem.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp1Activity extends AppCompatActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    /**
     * Request code handed to the credential-save callback; a save that needs user confirmation
     * comes back through onActivityResult with this code, so both places must use the same value.
     */
    private static final int RC_CREDENTIALS_SAVE = 3;
    /**
     * Only read in onClick, where null makes the request send "male".
     */
    private String gender = null;
    public static final String TAG = "EMAIL-SIGNUP";
    private Tracker mTracker;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Holds the server's signup response between the credential save and signIn, because the
     * resolution path returns through onActivityResult, which has no other access to it; it is
     * cleared before each new request.
     */
    private JSONObject returnedResponse;

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs once the credentials client connects, so that the credentials API does not sign the
        // user in automatically on this screen.
        Auth.CredentialsApi.disableAutoSignIn(mGoogleApiClient);
        Log.e(TAG, "connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to the superclass; for the save code the user's answer is
        // only logged.
        if (requestCode == RC_CREDENTIALS_SAVE) {
            Log.e(TAG, "Result code: " + resultCode);
            if (resultCode == RESULT_OK) {
                Log.e(TAG, "Credential Save: OK");
            } else {
                Log.e(TAG, "Credential Save Failed");
            }
            // Sign-in continues whether the save was accepted or cancelled, using the response
            // stored before the save began.
            signIn(returnedResponse);
        }
    }

    /**
     * Builds a credential from the email and password that were sent and asks the credentials API
     * to store it; both callback outcomes call signIn with the same response, and a resolvable
     * failure goes through onActivityResult instead.
     */
    private void saveCredentialsAndSignIn(JSONObject signUpData, final JSONObject response) {
        try {
            // Stored before the save starts, because a resolution screen may pause or recreate
            // this activity and onActivityResult then needs the response from this field.
            returnedResponse = response;
            Credential credential = new Credential.Builder(signUpData.getString("email"))
                    .setPassword(signUpData.getString("password"))
                    .build();
            Auth.CredentialsApi.save(mGoogleApiClient, credential).setResultCallback(
                    new ResolvingResultCallbacks<Status>(this, RC_CREDENTIALS_SAVE) {
                        @Override
                        public void onSuccess(Status status) {
                            Log.e(TAG, "success suck");
                            signIn(response);
                        }
                        @Override
                        public void onUnresolvableFailure(Status status) {
                            Log.e(TAG, "fail suck");
                            signIn(response);
                        }
                    }
            );
        } catch (JSONException e) {
            // getString throws when "email" or "password" is absent, so in that case nothing is
            // saved and signIn is never reached; only the log records it.
            String stackTrace = DB.stackTraceToString(e);
            Log.e (TAG, "JSONException " + e + " " + stackTrace);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up1);

        // use the application's tracker instance
        mTracker = ((AndroidApplication) getApplication()).getDefaultTracker();

        AssetManager am = getAssets();

        Typeface headerTypeface = Typeface.createFromAsset(am, "Fonts/VAGRoundedBold.otf");
        Typeface typeface = Typeface.createFromAsset(am, "Fonts/VarelaRoundRegular.otf");

        TextView label = findViewById(R.id.headerTitle);
        label.setTypeface(headerTypeface);

        EditText tv = findViewById(R.id.name);
        tv.setTypeface(typeface);

        tv = findViewById(R.id.email);
        tv.setTypeface(typeface);

        tv = findViewById(R.id.password);
        tv.setTypeface(typeface);

        Button signUpButton = findViewById(R.id.signup_button);
        signUpButton.setTypeface(typeface);
        signUpButton.setOnClickListener(this);

        ImageButton backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        // enableAutoManage with client id 0 ties connecting and disconnecting the client to this
        // activity's lifecycle, and failures go to the empty onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, 0, this)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        // Kept when the screen was recreated while a credential-save resolution was shown.
        returnedResponse = Util.savedResponse(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending response across recreation; onCreate reads it back.
        Util.saveResponse(outState, returnedResponse);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName("Registro1");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Back returns to the login screen explicitly, and finish removes this screen so the login
        // screen does not end up with this one still under it.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) &&
                android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.signup_button:
                EditText et1 = findViewById(R.id.name);
                EditText et2 = findViewById(R.id.email);
                EditText et3 = findViewById(R.id.password);

                String name = et1.getText().toString();
                String email = et2.getText().toString();
                String password = et3.getText().toString();
                // The request always has a gender value, and "male" is used when the field is
                // null.
                String signupGender = (this.gender != null) ? this.gender : "male";

                AlertDialog.Builder alert;

                // Checks run in order name, email, password; the first one that fails shows its
                // dialog and the break leaves the switch, so no request is sent. A one-letter name
                // such as "A" fails here.
                if (name.length() < 2) {
                    alert = new AlertDialog.Builder(this);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.setTitle("Faltou o nome");
                    alert.setMessage("Por favor digite seu nome.");

                    alert.create().show();
                    break;
                }
                if (!isValidEmail(email)) {
                    alert = new AlertDialog.Builder(this);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.setTitle("Problema no e-mail");
                    alert.setMessage("Por favor digite um e-mail válido.");

                    alert.create().show();
                    break;
                }
                // Any non-empty password passes; there is no length or content rule.
                if (password.length() == 0) {
                    alert = new AlertDialog.Builder(this);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.setTitle("Faltou a senha");
                    alert.setMessage("Por favor digite sua senha.");

                    alert.create().show();
                    break;
                }
                try {
                    // Cleared so a response from an earlier attempt cannot reach onActivityResult
                    // for this one.
                    returnedResponse = null;

                    RequestQueue queue = DB.mQueue;
                    String url = Constants.SERVER_URL + "/api/v1/signup";

                    // Final because the response listener passes these same parameters to
                    // saveCredentialsAndSignIn, which takes the email and password for the
                    // credential from them.
                    final JSONObject sendParams = new JSONObject();
                    sendParams.put("name", name);
                    sendParams.put("email", email);
                    sendParams.put("password", password);
                    sendParams.put("gender", signupGender);

                    AndroidApplication app = (AndroidApplication)getApplication();
                    // The push token is added only when the application holds a non-empty one;
                    // otherwise the key is left out of the request.
                    if (app.deviceToken != null && app.deviceToken.length() > 0) {
                        sendParams.put("fcmRegistrationToken", app.deviceToken);
                    }

                    JsonObjectRequest jsObjRequest = new JsonObjectRequest
                            (Request.Method.POST, url, sendParams, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Object status = response.opt("status");
                                    // equals on the literal is false for a missing or non-string
                                    // status, so those responses go to the error dialog as well.
                                    if ("success".equals(status)) {
                                        saveCredentialsAndSignIn(sendParams, response);
                                    } else {
                                        // optString yields an empty string when "message" is
                                        // absent, and the dialog then shows no message text.
                                        String msg = response.optString("message");
                                        AlertDialog.Builder alert = new AlertDialog.Builder(SignUp1Activity.this);
                                        alert.setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                });
                                        alert.setTitle("Problema no cadastro!");
                                        alert.setMessage(msg);

                                        alert.create().show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Every Volley error, whether a timeout, no connection or an
                                    // HTTP error status, shows the same "server not found, check
                                    // your internet" dialog.
                                    AlertDialog.Builder alert = new AlertDialog.Builder(SignUp1Activity.this);
                                    alert.setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            });
                                    alert.setTitle("Ops!");
                                    alert.setMessage("O servidor não foi encontrado. Verifique se há internet e tente novamente mais tarde.");

                                    alert.create().show();
                                }
                            });

                    // The request runs asynchronously, and both listeners are called later on the
                    // main thread, so onClick returns right away.
                    queue.add(jsObjRequest);
                } catch (JSONException e) {
                    // put only throws for invalid values, so in practice this path logs and sends
                    // nothing.
                    Log.e(TAG, "email signup failed - " + DB.stackTraceToString(e));
                }
                break;
        } // switch
    }

    /**
     * Stores the signup result in the application, saves it locally, resets the badge counter and
     * opens the next screen; any JSONException on the way stops it before navigation and leaves
     * this screen open.
     */
    private void signIn(JSONObject response) {
        try {
            AndroidApplication application = (AndroidApplication)getApplication();
            application.playerInfo = response.optJSONObject("playerInfo");
            application.token = response.optString("token");
            // getString throws if playerInfo lacks "userId", and the same applies when badgeStats
            // lacks "id"; either case skips everything below.
            String newId = application.playerInfo.getString("userId");
            // Badge stats are kept only when they belong to the same user id; for a different user
            // they are replaced by a fresh object holding just the new id.
            if (!newId.equals(application.badgeStats.getString("id"))) {
                application.badgeStats = new JSONObject("{\"id\": 0}");
                application.badgeStats.put("id", newId);
            }
            DB.savePlayerInfoLocally(this, (AndroidApplication)getApplication());

            // optString gives an empty string when "b" is missing, and the value is passed to
            // DB.strip unchanged.
            String ghost = response.optString("b");
            DB.strip(this, (AndroidApplication)getApplication(), ghost);

            SharedPreferences sharedPref = getSharedPreferences(
                    "com.selvoro.g1enem.app.prefs", Context.MODE_PRIVATE);
            // The editor is used under the shared DB lock so this write does not interleave with
            // other code using the same lock on these preferences.
            synchronized (DB.preferencesLock) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("badge", 0);
                editor.apply();
            }

            // getBoolean throws when "askInfo" is missing, so such a response leaves the user on
            // this screen; true sends the user to the profile screen, false goes straight home.
            boolean askInfo = response.getBoolean("askInfo");

            if (askInfo)
                startActivity(new Intent(this, SignUp2Activity.class));
            else
                startActivity(new Intent(this, HomeActivity.class));
            // finish runs after startActivity so the new screen replaces this one, and back does
            // not return to the sign-up form.
            finish();
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        } catch (JSONException e) {
            String stackTrace = DB.stackTraceToString(e);
            Log.e (TAG, "JSONException " + e + " " + stackTrace);
        }
    }
}

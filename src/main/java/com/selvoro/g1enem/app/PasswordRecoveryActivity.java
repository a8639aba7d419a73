package com.selvoro.g1enem.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to send a password recovery e-mail. The address comes pre-filled from the
 * "EMAIL" extra given by EmailLoginActivity.
 */
public class PasswordRecoveryActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "PASSWORD-RECOVERY";

    private EditText emailEditText;

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);

        mTracker = ((AndroidApplication) getApplication()).getDefaultTracker();

        // Typeface
        AssetManager mngr = this.getAssets();
        Typeface font_b = Typeface.createFromAsset(mngr, "Fonts/VAGRoundedBold.otf");
        Typeface font_varela = Typeface.createFromAsset(mngr, "Fonts/VarelaRoundRegular.otf");
        TextView txt = (TextView) findViewById(R.id.headerTitle);
        txt.setTypeface(font_b);
        emailEditText = (EditText) findViewById(R.id.email);
        emailEditText.setTypeface(font_varela);
        emailEditText.setText(getIntent().getStringExtra("EMAIL"));
        Button btnSend = (Button) findViewById(R.id.send_button);
        btnSend.setTypeface(font_varela);
        btnSend.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.back_button);
        button.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Send a screen view.
        mTracker.setScreenName("RecuperarSenha");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_button:
                callRecoveryServer();
                break;
            case R.id.back_button:
                onBackPressed();
                break;
        }
    }

    private void callRecoveryServer() {
        String email = emailEditText.getText().toString();

        if (!EmailLoginActivity.isValidEmail(email)) {
            showDialog("Problema no e-mail", "Por favor digite um e-mail v\u00e1lido.");
        } else {
            try {
                JSONObject request = new JSONObject();
                request.put("email", email);
                new RecoveryTask().execute(request.toString());
            } catch (JSONException e) {
                Log.e(TAG, "recovery request failed - " + DB.stackTraceToString(e));
            }
        }
    }

    private void showDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PasswordRecoveryActivity.this);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setTitle(title);
        builder.setMessage(message);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private class RecoveryTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = Util.post(Constants.SERVER_URL + "/api/v1/password_recovery", params[0]);
            // Util.post gives null when the connection could not be set up; an empty answer then
            // fails to parse below, as an unreachable server does.
            if (result == null) {
                result = "";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The server answers {"status": "success" or "fail", "message": ...}; its message is
            // shown either way. An unreadable answer means the server was not reached.
            try {
                JSONObject response = new JSONObject(result);
                String title = "success".equals(response.opt("status")) ? "Recupera\u00e7\u00e3o de senha" : "Problema na recupera\u00e7\u00e3o!";
                showDialog(title, response.optString("message"));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException " + e + " " + DB.stackTraceToString(e));
                showDialog("Ops!", "O servidor n\u00e3o foi encontrado. Verifique se h\u00e1 internet e tente novamente mais tarde.");
            }
        }
    }
}

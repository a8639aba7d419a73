/*
 * Static helpers shared by the app's screens. They set a view background in a way that works on
 * old and new API levels, and apply a colour state list from XML to a button's text. Another
 * helper sends a UTF-8 POST and turns failures into a fallback JSON string. Two more keep a login
 * response in a screen's saved state and restore it. The last one chooses between a Graph profile
 * picture URL and the player's gender string.
 */
package com.selvoro.g1enem.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    private static final String TAG = "UTIL";

    @SuppressWarnings("deprecation")
    public static void setBackground(View v, Context context, int res) {
        // View.setBackground was added in API 16, so older versions fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(ContextCompat.getDrawable(context, res));
        } else {
            v.setBackground(ContextCompat.getDrawable(context, res));
        }
    }

    /**
     * resId must point to a colour state list XML. Any failure is swallowed and the button keeps
     * its current colours.
     */
    public static void setTextColor(Button b, Context ctx, int resId) {
        try {
            final Resources resources = ctx.getResources();
            XmlResourceParser parser = resources.getXml(resId);
            ColorStateList colors = ColorStateList.createFromXml(resources, parser);
            b.setTextColor(colors);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the body of a 200 response. It returns a fail JSON when there is no output stream,
     * no 200 status or no body, or when writing or reading throws, and null when URL or
     * connection setup throws.
     */
    public static String post( String urlStr, String data ) {
        URL url;
        HttpURLConnection conn = null;
        String line;
        // Stays null if the connection could not be set up
        String result = null;
        InputStream is = null;
        OutputStream os = null;
        BufferedReader reader = null;
        BufferedWriter writer = null;

        try {
            url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 10 s to read and 15 s to connect.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches (false);
            // Setup has succeeded from here on, so any later failure leaves this empty and it is
            // replaced by the fail JSON at the end.
            result = "";

            try {
                os = conn.getOutputStream();
            } catch (Exception e) {
                String info = DB.stackTraceToString(e);
                android.util.Log.e(TAG, "Exception " + e + " " + info );
            }

            if( os != null ) {
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.flush();
                // Closing the writer ends the request body before the status is read.
                writer.close();

                conn.connect();

                int HttpResult = conn.getResponseCode();
                // Any status other than 200 leaves the input stream null, so the result stays
                // empty.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                }
            }

            if( is != null ) {
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a body of several lines is joined into one
                    // string with no newlines.
                    sb.append(line);
                }

                result = sb.toString();
            }

        } catch (Exception e) {
            String info = DB.stackTraceToString(e);
            android.util.Log.e(TAG, "Exception " + e + " " + info );
        } finally {
            if (conn != null) {
                try {
                    if( is != null ) {
                        is.close();
                    }
                } catch (IOException e) {
                    String info = DB.stackTraceToString(e);
                    android.util.Log.e(TAG, "IOException " + e + " " + info);
                }
                // Runs whenever a connection object exists, including after an exception, so the
                // connection is always disconnected.
                conn.disconnect();
            }
        }
        // Set up but with no body, also when writing, getting the status or reading threw.
        if( result != null && result.length() == 0 ) {
            // A JSON object with status "fail" and a message meant to be shown to the user.
            result = "{\"status\":\"fail\",\"message\":\"Ops. O servidor não foi encontrado. Tente novamente mais tarde.\"}";
        }
        return result;
    }

    /**
     * The login response that a screen's onSaveInstanceState kept under "returnedResponse", or
     * null when there is none.
     */
    public static JSONObject savedResponse(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getString("returnedResponse") != null) {
            try {
                return new JSONObject(savedInstanceState.getString("returnedResponse"));
            } catch (JSONException e) {
                android.util.Log.e(TAG, "JSONException " + e + " " + DB.stackTraceToString(e));
            }
        }
        return null;
    }

    /**
     * Keeps a screen's login response in its saved state, where savedResponse finds it.
     */
    public static void saveResponse(Bundle outState, JSONObject response) {
        if (response != null) {
            outState.putString("returnedResponse", response.toString());
        }
    }

    public static String getPlayerImageURL( AndroidApplication application ) {
        // Without a Facebook id the method returns the gender string (default "male") instead of a
        // URL, so callers receive either a URL or a gender value.
        String fbid = application.playerInfo.optString("fbid", "");
        if( fbid.length() == 0 ) {
            return application.playerInfo.optString("gender","male");
        } else {
            // Asks the Graph API for a normal-type picture scaled to 100x100.
            return "https://graph.facebook.com/" + fbid + "/picture?type=normal&width=100&height=100";
        }
    }

}

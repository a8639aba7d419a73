// Stand-in for Play services' GoogleSignInAccount. The ID token is JWT-shaped and unsigned:
// base64url(header) + "." + base64url({"sub": id, "name": name, "email": email}) + "."
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {

    private final String mId;
    private final String mName;
    private final String mEmail;

    GoogleSignInAccount(String id, String name, String email) {
        mId = id;
        mName = name;
        mEmail = email;
    }

    public String getIdToken() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("sub", mId);
            payload.put("name", mName);
            payload.put("email", mEmail);
            return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** The local account has no photo. */
    public Uri getPhotoUrl() {
        return null;
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}

// Stand-in for Play services' Auth entry point (Smart Lock credentials only).
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;

public class Auth {

    /** Only named in GoogleApiClient.Builder.addApi. */
    public static final Object CREDENTIALS_API = "credentials";

    public static final CredentialsApi CredentialsApi = new CredentialsApi();
}

// Stand-in for Play services' Smart Lock CredentialRequest (password logins only).
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {

    public static class Builder {

        public Builder setPasswordLoginSupported(boolean supported) {
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest();
        }
    }
}

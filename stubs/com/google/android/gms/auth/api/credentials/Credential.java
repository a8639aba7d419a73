// Stand-in for Play services' Smart Lock Credential: an id (the e-mail) and a password.
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only an id and a password are kept and parcelled here, unlike Play services' Credential, which
 * also holds a name, profile picture and account type.
 */
public class Credential implements Parcelable {

    public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

    private final String mId;
    private final String mPassword;

    private Credential(String id, String password) {
        mId = id;
        mPassword = password;
    }

    public String getId() {
        return mId;
    }

    public String getPassword() {
        return mPassword;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mPassword);
    }

    public static final Parcelable.Creator<Credential> CREATOR = new Parcelable.Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel source) {
            return new Credential(source.readString(), source.readString());
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    public static class Builder {

        private final String mId;
        private String mPassword;

        public Builder(String id) {
            mId = id;
        }

        public Builder setPassword(String password) {
            mPassword = password;
            return this;
        }

        public Credential build() {
            return new Credential(mId, mPassword);
        }
    }
}

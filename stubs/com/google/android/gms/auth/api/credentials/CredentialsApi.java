// Stand-in for Play services' Smart Lock CredentialsApi: an in-memory store, one per application,
// that keeps what the app saves. A request finds the last credential saved and answers
// RESOLUTION_REQUIRED, as when the user must pick one; the resolution comes back at once to the
// activity's onActivityResult with RESULT_OK and the credential under Credential.EXTRA_KEY (see
// AppCompatActivity.EXTRA_STUB_RESULT_CODE). With nothing saved a request is CANCELED.
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class CredentialsApi {

    private static final WeakHashMap<Context, ArrayList<Credential>> sStore =
            new WeakHashMap<Context, ArrayList<Credential>>();

    private static ArrayList<Credential> credentials(GoogleApiClient client) {
        Context app = client.getContext().getApplicationContext();
        ArrayList<Credential> list = sStore.get(app);
        if (list == null) {
            list = new ArrayList<Credential>();
            sStore.put(app, list);
        }
        return list;
    }

    public void disableAutoSignIn(GoogleApiClient client) {
    }

    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        ArrayList<Credential> list = credentials(client);
        Status status = new Status(CommonStatusCodes.CANCELED);
        if (!list.isEmpty()) {
            Intent picked = new Intent();
            picked.putExtra(AppCompatActivity.EXTRA_STUB_RESULT_CODE, Activity.RESULT_OK);
            picked.putExtra(Credential.EXTRA_KEY, list.get(list.size() - 1));
            status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, picked);
        }
        return new PendingResult<CredentialRequestResult>(new CredentialRequestResult(status));
    }

    /** A credential with the same id replaces the one saved before. */
    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        ArrayList<Credential> list = credentials(client);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getId().equals(credential.getId())) {
                list.remove(i);
            }
        }
        list.add(credential);
        return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS));
    }
}

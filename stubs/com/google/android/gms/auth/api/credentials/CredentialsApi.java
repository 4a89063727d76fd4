// Stand-in for com.google.android.gms.auth.api.credentials.CredentialsApi (Google Play services auth, not served on
// Maven Central): the Smart Lock store of saved sign-ins. This store holds no credential, so a request answers
// as Play services does when none is saved (SIGN_IN_REQUIRED, no credential), and a delete has nothing to remove.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class CredentialsApi {

    /**
     * CommonStatusCodes.SIGN_IN_REQUIRED.
     */
    private static final int SIGN_IN_REQUIRED = 4;

    public PendingResult<CredentialRequestResult> request(final GoogleApiClient client, final CredentialRequest request) {
        final Status status = new Status(SIGN_IN_REQUIRED);
        return new PendingResult<CredentialRequestResult>(new CredentialRequestResult() {
            @Override
            public Credential getCredential() {
                return null;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public PendingResult<Status> delete(final GoogleApiClient client, final Credential credential) {
        return new PendingResult<Status>(new Status(0));
    }
}

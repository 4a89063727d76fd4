// Stand-in for com.google.android.gms.auth.api.Auth (Google Play services auth, not served on Maven Central): the
// entry to the Smart Lock credentials API.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.api.Api;

public final class Auth {

    public static final Api CREDENTIALS_API = new Api();

    public static final CredentialsApi CredentialsApi = new CredentialsApi();

    private Auth() {
    }
}

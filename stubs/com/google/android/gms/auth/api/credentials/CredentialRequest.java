// Stand-in for com.google.android.gms.auth.api.credentials.CredentialRequest (Google Play services auth, not
// served on Maven Central): which saved sign-ins a request asks for.
package com.google.android.gms.auth.api.credentials;

public final class CredentialRequest {

    private CredentialRequest() {
    }

    public static final class Builder {

        /**
         * Ignored here; Play services keeps it.
         */
        public Builder setPasswordLoginSupported(final boolean supported) {
            return this;
        }

        public Builder setAccountTypes(final String... accountTypes) {
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest();
        }
    }
}

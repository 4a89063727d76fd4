package com.velrotor.reader.ui.fragment;

/**
 * The host of the login screen: told about the sign-in and about the credentials it replaced.
 */
public interface OnSignedInListener {

    /**
     * The credentials that were stored before this sign-in.
     */
    void onCredentials(String username, String password);

    /**
     * False reports a sign-in that did not succeed.
     */
    void onSignedIn(boolean signedIn);
}

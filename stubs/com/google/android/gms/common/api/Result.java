// Stand-in for com.google.android.gms.common.api.Result (Google Play services base, not served on Maven Central):
// the outcome of a Play services call. Only the members the app calls.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}

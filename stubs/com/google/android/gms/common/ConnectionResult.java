// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services base, not served on Maven
// Central): why a client could not connect. The stand-in client always connects, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
}

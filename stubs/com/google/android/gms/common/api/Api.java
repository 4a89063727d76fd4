// Stand-in for com.google.android.gms.common.api.Api (Google Play services base, not served on Maven Central):
// names a Play services API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}

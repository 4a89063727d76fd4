// Stand-in for the Cxense ad provider module, an ad service's SDK that can't be had here: it has the
// constructor that the debug settings look for, and shows no ads.
package com.velrotor.reader.providers;

import android.content.Context;

public class CxenseAdProvider {

    public CxenseAdProvider(final Context context) {
    }
}

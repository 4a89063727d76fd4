// Stand-in for the DFP ad provider module, an ad service's SDK that can't be had here: it has the
// constructor that the debug settings look for, and shows no ads.
package com.velrotor.reader.providers;

import android.content.Context;

import com.velrotor.reader.model.content.Catalog;

public class DfpAdProvider {

    public DfpAdProvider(final Context context, final Catalog catalog) {
    }
}

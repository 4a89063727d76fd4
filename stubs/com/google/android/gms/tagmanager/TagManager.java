// Stand-in for com.google.android.gms.tagmanager.TagManager (Google Play services Tag Manager, not served on Maven
// Central): hands out the one data layer, and a container that loads at once from the app's default container.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

public class TagManager {

    private static TagManager instance;

    private final DataLayer dataLayer = new DataLayer();

    private TagManager() {
    }

    public static synchronized TagManager getInstance(final Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    /**
     * @param containerId the container id
     * @param defaultContainerResourceId the raw resource of the default container
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(final String containerId,
                                                                        final int defaultContainerResourceId) {
        // Both ids are ignored and the container starts empty; Tag Manager reads the container it
        // names.
        return new PendingResult<ContainerHolder>(new ContainerHolder(new Container()));
    }

    public void setVerboseLoggingEnabled(final boolean enableVerboseLogging) {
    }
}

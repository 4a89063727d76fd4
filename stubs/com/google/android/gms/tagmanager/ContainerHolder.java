// Stand-in for com.google.android.gms.tagmanager.ContainerHolder (Google Play services Tag Manager, not served on
// Maven Central): holds a loaded container.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class ContainerHolder implements Result {

    private final Container container;

    public ContainerHolder(final Container container) {
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public Status getStatus() {
        return new Status(0);
    }
}

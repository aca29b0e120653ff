/*
 * Stand-in for Google Tag Manager's container holder (com.google.android.gms.tagmanager.ContainerHolder).
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Always reports success; Tag Manager's real loads can fail.
 */
public class ContainerHolder implements Result {
    private final Container container;

    ContainerHolder(Container container) {
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }
}

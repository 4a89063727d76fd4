/*
 * Declares one no-argument callback, onUpdateFinished, for implementers to supply.
 */
package com.velrotor.reader.model.network;

public interface PostUpdater {
    void onUpdateFinished();

}

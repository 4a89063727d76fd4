package com.velrotor.reader.fragments.helper;

/**
 * Marker interface for views that contain images.
 */
public interface ImageContainerView {
}

package com.velrotor.reader.view;

import com.velrotor.reader.fragments.helper.ImageContainerView;

/**
 * A view container with an ImageView
 */
public interface AdapterImageViewContainer extends ImageContainerView {
}

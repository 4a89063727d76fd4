/*
 * Picks an image card presenter for teasers that have an image and a text card presenter for the
 * rest.
 */
package com.velrotor.reader.ui.tvleanback;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import com.velrotor.reader.model.content.Teaser;

public class TeaserPresenterSelector extends PresenterSelector {
    @Override
    public Presenter getPresenter(Object item) {
        // Every item must be a Teaser, and a new presenter is built on each call.
        if (((Teaser) item).hasImage()) {
            return new TeaserImagePresenter();
        } else {
            return new TeaserTextPresenter();
        }
    }
}

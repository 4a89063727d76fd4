package com.velrotor.reader.ui.kioskcontent;

import com.velrotor.reader.model.content.Provisional;

/**
 * A kiosk page that shows the content of one edition.
 */
public interface IKioskContentFragment {

    void onTabSelected();

    void onTabReselected();

    String getTitle();

    Provisional getProvisional();
}

/*
 * Phone kiosk screen: supplies the phone pager adapter, skips the title fade and starts with the
 * toolbar visible.
 */
package com.velrotor.reader.ui;

import android.os.Bundle;

import com.velrotor.reader.ui.kioskcontent.KioskFragmentAdapter;
import com.velrotor.reader.ui.kioskcontent.KioskPhoneFragmentPagerAdapter;

public class KioskPhoneActivity extends KioskActivity {

    @Override
    protected void fadeoutActionbarTitle() {

    }

    @Override
    protected KioskFragmentAdapter getKioskFragmentPagerAdapter() {
        return new KioskPhoneFragmentPagerAdapter(getSupportFragmentManager(), new KioskFragmentPagerAdapterArguments(), this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class runs.
        mInitialToolbarVisibility = true;
        super.onCreate(savedInstanceState);
    }
}

package com.velrotor.reader.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class AbstractSpreadFragment extends Fragment implements SpreadFragment {
    protected boolean activated;
    protected boolean visible;

    /**
     * The callback fires only on a real change; repeated calls with the same value are ignored.
     */
    private void updateVisibility(boolean nowVisible) {
        if (nowVisible != this.visible) {
            onVisibilityChanged(nowVisible);
        }
        this.visible = nowVisible;
    }

    protected abstract void onVisibilityChanged(boolean nowVisible);

    @Override // android.support.v4.app.Fragment
    public void e(Bundle savedInstanceState) {
        super.e(savedInstanceState);
        this.activated = true;
    }

    /**
     * Visibility is reset here only when the activated flag is not already set.
     */
    @Override // android.support.v4.app.Fragment
    public void f() {
        super.f();
        if (!this.activated) {
            updateVisibility(false);
        }
        this.activated = false;
    }

    @Override // android.support.v4.app.Fragment
    public void g(boolean isVisibleToUser) {
        super.g(isVisibleToUser);
        // Only reported while n() holds, so visibility hints are ignored until that point.
        if (n()) {
            updateVisibility(isVisibleToUser);
        }
    }

    @Override // android.support.v4.app.Fragment
    public void i_() {
        super.i_();
        if (q()) {
            updateVisibility(true);
        }
    }

    @Override // android.support.v4.app.Fragment
    public void s() {
        super.s();
        // Always reports hidden, whatever the previous state was.
        updateVisibility(false);
    }
}

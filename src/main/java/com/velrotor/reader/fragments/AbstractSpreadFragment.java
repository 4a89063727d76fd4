/*
 * Tracks whether a fragment is visible to the user by combining the resume and pause lifecycle
 * with the user-visible hint, and calls onVisibilityChanged only when that state flips. The
 * activated flag is set in onSaveInstanceState and cleared in every onStop. When a state save came
 * before the stop, onStop skips reporting invisibility.
 */
package com.velrotor.reader.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

public abstract class AbstractSpreadFragment extends Fragment implements SpreadFragment {
    protected boolean activated;
    protected boolean visible;

    private void updateVisibility(boolean nowVisible) {
        // Subclasses hear only about changes; a repeated value is stored but not reported.
        if (nowVisible != this.visible) {
            onVisibilityChanged(nowVisible);
        }
        this.visible = nowVisible;
    }

    protected abstract void onVisibilityChanged(boolean nowVisible);

    @Override // androidx.fragment.app.Fragment
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        this.activated = true;
    }

    @Override // androidx.fragment.app.Fragment
    public void onStop() {
        super.onStop();
        if (!this.activated) {
            updateVisibility(false);
        }
        this.activated = false;
    }

    @Override // androidx.fragment.app.Fragment
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only reported while isResumed() holds, so visibility hints are ignored until that point.
        if (isResumed()) {
            updateVisibility(isVisibleToUser);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        // A fragment resumed without the visible hint stays invisible until a later
        // setUserVisibleHint(true).
        if (getUserVisibleHint()) {
            updateVisibility(true);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        super.onPause();
        updateVisibility(false);
    }
}

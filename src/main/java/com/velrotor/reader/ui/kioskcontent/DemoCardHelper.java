package com.velrotor.reader.ui.kioskcontent;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;

/**
 * Binds the card that offers the free demo issue.
 */
public class DemoCardHelper {

    /**
     * Removes the demo card once the demo issue has been downloaded.
     */
    public interface RemoveDemoCallback {
        void removeDemo();
    }

    private final BaseActivity activity;

    public DemoCardHelper(BaseActivity activity) {
        this.activity = activity;
    }

    public void bindDemoCard(DemoCardViewHolder holder, RemoveDemoCallback callback, Provisional demo) {
        // The title shows the demo's library date through the demo_issue_title format string.
        holder.title.setText(activity.getString(R.string.demo_issue_title, demo.getLibraryDate()));
    }
}

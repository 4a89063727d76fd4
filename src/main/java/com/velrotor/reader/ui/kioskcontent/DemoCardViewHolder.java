package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.R;

/**
 * The card that offers the free demo issue.
 */
public class DemoCardViewHolder extends ViewHolder {
    final TextView title;

    public DemoCardViewHolder(View v) {
        super(v);
        // Looked up once here, so each bind only sets the text.
        title = (TextView) v.findViewById(R.id.demo_issue_title);
    }
}

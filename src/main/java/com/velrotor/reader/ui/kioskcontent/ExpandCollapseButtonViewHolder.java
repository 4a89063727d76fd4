/*
 * A view holder that looks up the expand/collapse button in its card view once, when the holder is
 * created.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.Button;

import com.velrotor.reader.R;

public class ExpandCollapseButtonViewHolder extends ViewHolder {
    final Button expandCollapseButton;

    public ExpandCollapseButtonViewHolder(View v) {
        super(v);
        expandCollapseButton = (Button) v.findViewById(R.id.expand_collapse_button);
    }
}

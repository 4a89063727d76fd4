package com.velrotor.reader.ui.kioskcontent;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

/**
 * Base of the kiosk card holders.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * Adds nothing to its base; it gives the kiosk cards one common type.
     */
    public ViewHolder(View itemView) {
        super(itemView);
    }
}

/*
 * ArrayAdapter inflates each row and fills its text view; getView then replaces that text with the
 * provider's label and puts the provider's icon on its left.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The entries of the share chooser: the label of each share target beside its icon.
 */
public class ChooserArrayAdapter extends ArrayAdapter<ShareDialog.ShareProvider> {

    private final int textViewResourceId;

    public ChooserArrayAdapter(Context context, int resource, int textViewResourceId, List<ShareDialog.ShareProvider> providers) {
        super(context, resource, textViewResourceId, providers);
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ShareDialog.ShareProvider provider = getItem(position);
        TextView textView = (TextView) view.findViewById(textViewResourceId);
        textView.setText(provider.label);
        if (provider.icon != null) {
            // 32 dp in pixels: at density 2.0 this is a 64 by 64 pixel icon.
            int size = Math.round(32 * getContext().getResources().getDisplayMetrics().density);
            provider.icon.setBounds(0, 0, size, size);
        }
        // setCompoundDrawables draws with the bounds set above; a null icon clears any icon left
        // on a recycled row.
        textView.setCompoundDrawables(provider.icon, null, null, null);
        return view;
    }
}

package com.velrotor.reader.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.ActivityUtility;

/**
 * The buy form of the login/buy screen, for the edition in the host's "catalog_id_key" extra. The
 * purchase flow itself (the store's buy screen) is not yet here: the form only names the edition
 * and says that it cannot be bought in the app.
 */
public class BuyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy, container, false);
        // The extra must be a Provisional, or the cast fails. A missing one only hides the title.
        Provisional provisional = (Provisional) ActivityUtility.getExtra(getActivity().getIntent(), savedInstanceState, "catalog_id_key");
        TextView title = (TextView) view.findViewById(R.id.buy_title);
        if (provisional != null) {
            title.setText(provisional.getTitle());
        } else {
            title.setVisibility(View.GONE);
        }
        return view;
    }
}

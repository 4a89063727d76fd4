package com.velrotor.reader.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.AuthenticationFactory;
import com.velrotor.reader.model.network.AuthenticationProvider;
import com.velrotor.reader.ui.fragment.OnSignedInListener;
import com.velrotor.reader.utilities.L;

/**
 * The login/buy screen: the provider's login form and, when asked for, its buy form. Opened for
 * request code 9001 with the edition to open afterwards ("catalog_id_key", null to just sign in);
 * after a sign-in it returns RESULT_OK with the extras it was given.
 */
public class LoginBuyActivity extends BaseActivity implements OnSignedInListener {

    /**
     * Used as the log tag.
     */
    private static final String TAG = LoginBuyActivity.class.getSimpleName();

    private View spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_buy);

        spinner = findViewById(R.id.login_buy_spinner);

        // The reason the caller sent the user here, e.g. the server's refusal of the edition.
        String errorLogin = getIntent().getStringExtra("error_login_key");
        // An empty or missing reason leaves the error view as the layout defines it.
        if (!TextUtils.isEmpty(errorLogin)) {
            TextView errorView = (TextView) findViewById(R.id.login_buy_error);
            errorView.setText(errorLogin);
            errorView.setVisibility(View.VISIBLE);
        }

        // The fragments are restored with the activity after a recreation.
        if (savedInstanceState == null) {
            AuthenticationProvider provider = AuthenticationFactory.getInstance().getProvider();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (supportsLogin) {
                transaction.add(R.id.login_buy_login, provider.getLoginFragment());
            }
            // The provider may have no buy form; then only the login form is added.
            if (supportsBuy) {
                Fragment buyFragment = provider.getBuyFragment();
                if (buyFragment != null) {
                    transaction.add(R.id.login_buy_buy, buyFragment);
                }
            }
            // Committed even when neither form was added.
            transaction.commit();
        }
    }

    /**
     * Public so the forms can show progress; onSignedIn always hides it again.
     */
    public void setSpinnerState(boolean showSpinner) {
        spinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCredentials(String username, String password) {
        // The credentials stored before this sign-in are replaced by the login form.
        L.debug(TAG, "Replacing the stored credentials of " + username);
    }

    @Override
    public void onSignedIn(boolean signedIn) {
        // The spinner is hidden on failure too. The screen then stays open and no result is set,
        // so the user can try again.
        setSpinnerState(false);
        if (signedIn) {
            // The caller gets its own extras back: the edition, page and article to open.
            Intent data = new Intent();
            // Without extras the caller still gets RESULT_OK, with an empty intent.
            if (getIntent().getExtras() != null) {
                data.putExtras(getIntent().getExtras());
            }
            setResult(RESULT_OK, data);
            finish();
        }
    }

}

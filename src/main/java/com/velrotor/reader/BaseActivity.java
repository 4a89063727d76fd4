package com.velrotor.reader;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.LoginBuyActivity;

/**
 * Base of the phone activities: the app's resources, the action bar toolbar, the login/buy screen
 * and the error dialog. The TV twin is BaseTvActivity.
 */
public abstract class BaseActivity extends AppCompatActivity {

    static final String TAG = BaseActivity.class.getSimpleName();

    protected Resources mResources;

    protected boolean supportsLogin;

    protected boolean supportsSubscriptionNumber;

    protected boolean supportsBuy;

    protected boolean supportsVoucher;

    private Toolbar actionBarToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResources = Application.getAppResources();

        // The login/buy tabs the caller asks for, else the ones the resources turn on.
        supportsLogin = getIntent().getBooleanExtra("com.velrotor.areader.kiosk.supports_login",
                mResources.getBoolean(R.bool.loginbuy_show_login_tab));
        supportsSubscriptionNumber = getIntent().getBooleanExtra("com.velrotor.areader.kiosk.supports_subscription_number",
                mResources.getBoolean(R.bool.loginbuy_show_subscription_tab));
        supportsBuy = getIntent().getBooleanExtra("com.velrotor.areader.kiosk.supports_buy",
                mResources.getBoolean(R.bool.loginbuy_show_buy_tab));
        supportsVoucher = getIntent().getBooleanExtra("com.velrotor.areader.kiosk.supports_voucher",
                mResources.getBoolean(R.bool.loginbuy_show_voucher_tab));
    }

    /**
     * The toolbar of the layout (id toolbar_actionbar), made the action bar unless the theme
     * already supplies one; null when the layout has none.
     */
    protected Toolbar getActionBarToolbar() {
        if (actionBarToolbar == null) {
            actionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (actionBarToolbar != null && getSupportActionBar() == null) {
                setSupportActionBar(actionBarToolbar);
            }
        }
        return actionBarToolbar;
    }

    /**
     * Opens the login/buy screen for the given edition (null to just sign in); its result comes back
     * with request code 9001.
     */
    public void startLoginBuyActivity(Provisional provisional, int pageNumber, String refId, String errorLogin) {
        Intent intent = new Intent(this, LoginBuyActivity.class);

        intent.putExtra("catalog_id_key", provisional);
        intent.putExtra("error_login_key", errorLogin);
        intent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", pageNumber);

        intent.putExtra("com.velrotor.areader.kiosk.supports_login", supportsLogin);
        intent.putExtra("com.velrotor.areader.kiosk.supports_subscription_number", supportsSubscriptionNumber);
        intent.putExtra("com.velrotor.areader.kiosk.supports_buy", supportsBuy);
        intent.putExtra("com.velrotor.areader.kiosk.supports_voucher", supportsVoucher);

        if (refId != null) {
            intent.putExtra("refid", refId);
        }

        startActivityForResult(intent, 9001);
    }

    public void showErrorDialog(int messageId) {
        AlertDialogFragment dialog = AlertDialogFragment.createResourceDialog(
                "ERROR_DIALOG", R.string.error, messageId, R.string.ok);
        dialog.show(getFragmentManager(), "ERROR_DIALOG");
    }
}

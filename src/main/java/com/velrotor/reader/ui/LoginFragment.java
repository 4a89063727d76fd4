/*
 * Runs a sign-in screen that reads a username and password, checks them against a server, and on
 * success stores them and reports to the hosting activity. Tapping sign-in or pressing Enter or
 * Done in the password field shows the spinner and calls attemptLogin. attemptLogin rejects an
 * empty password, then calls authenticate if a catalog came with the intent or saved state, and
 * validateCredentials if not. Each of these runs an AsyncTask whose callback passes the result to
 * its matching handler. That handler tracks the attempt, saves the credentials, resets cloud
 * bookmarks, and either signals the listener or hides the spinner; on failure it shows an error
 * dialog and the reset-password button. The host must implement OnSignedInListener and be a
 * LoginBuyActivity, and resetPasswordShown is kept across recreation.
 */
package com.velrotor.reader.ui;

import okhttp3.Response;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.fragment.OnSignedInListener;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment is itself the click listener for the sign-in button and the editor-action listener
 * for the password field, so both entry points reach attemptLogin through onClick and
 * onEditorAction.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Set in onAttach from the hosting activity; attaching to an activity that does not implement
     * the interface throws instead.
     */
    protected OnSignedInListener signedInListener;
    protected AutoCompleteTextView usernameField;
    protected EditText passwordField;
    protected Button signInButton;
    protected Button signUpButton;
    /**
     * Read in onCreate under "catalog_id_key". When it is non-null, sign-in goes through
     * authenticate with its customer and catalog, and onCreateView may mark the fields with an
     * error.
     */
    protected Provisional catalog;
    protected Resources resources;
    /**
     * Becomes true once the reset button has been made visible. It is written in
     * onSaveInstanceState and read back in onCreate, so onStart shows the button again after
     * recreation.
     */
    protected boolean resetPasswordShown;
    /**
     * Created in onCreateView, so its posts run on the main thread; the reset-password worker
     * thread uses it to show toasts.
     */
    protected Handler handler;

    /**
     * A new watcher is made for each field, and a change in either field clears the errors on
     * both, so a stale error disappears as soon as the user edits.
     */
    protected TextWatcher createClearErrorWatcher() {
        return new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                usernameField.setError(null);
                passwordField.setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // Noop
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Noop
            }
        };
    }

    /**
     * Callback path for validateCredentials, used when no catalog is present. It repeats the
     * success steps of handleAuthenticateResponse, and it also starts the start-edition lookup and
     * shows a success toast.
     */
    protected void handleValidationResponse(ValidationResponse validateResponse, String username, String password) {
        // As in handleAuthenticateResponse, nothing is done once the fragment has left its activity.
        if (getActivity() == null) {
            return;
        }
        TrackingUtilities.getInstance().trackLogin(catalog, AbstractTracker.LoginMethod.Subscription, validateResponse.isValid());

        if (validateResponse.isValid()) {

            // Whatever credentials are already stored are passed to the listener before saveUser
            // overwrites them with the ones just entered.
            if (User.getUsername().length() > 0 || User.getPassword().length() > 0) {
                if (signedInListener != null) {
                    signedInListener.onCredentials(User.getUsername(), User.getPassword());
                }
            }

            // Bookmarks are reset and synced whether or not the save succeeded; only the sign-in
            // signal depends on saveOk.
            boolean saveOk = saveUser(username, password);

            if (resources.getBoolean(R.bool.use_cloud_bookmarks)) {
                BookmarkUtility.reset();
                BookmarkUtility.sync(null);
            }

            if (saveOk) {
                // Runs on its own thread so the lookup stays off the main thread; its return value
                // is not used.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StringHelper.getStartEditionName();
                    }
                }).start();

                if (signedInListener != null) {
                    signedInListener.onSignedIn(true);
                }
                else {
                    // Without a listener nothing else leaves this screen, so the spinner has to be
                    // hidden here.
                    showSpinner(false);
                }
            }
            else {
                showSpinner(false);
            }

            // This branch is only reached when isValid() is true, so success is always true here.
            boolean success = validateResponse.isValid();
            StringBuilder message = new StringBuilder(validateResponse.getMessage());

            // A non-empty login_successfull resource wins and is shown as a short toast. Otherwise
            // the server message is shown as a long toast, and if both are empty no toast appears.
            // For example, an empty resource and the message "Welcome" give a long "Welcome"
            // toast.
            String customMessage = resources.getString(R.string.login_successfull);
            if (success) {
                if (customMessage.length() > 0) {
                    Toast.makeText(Application.getAppContext(), customMessage, Toast.LENGTH_SHORT).show();
                }
                else if (message.length() > 0) {
                    Toast.makeText(Application.getAppContext(), message.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            showLoginError(validateResponse.getMessage());
            showResetPasswordButton();
            showSpinner(false);
        }
    }

    /**
     * The request carries the catalog's customer and catalog ids along with the device id and
     * token. THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of waiting in the
     * serial queue.
     */
    protected void authenticate(Provisional catalog, final String username, final String password) {
        new AuthenticateUser(catalog.getCustomer(), catalog.getCatalog(), username, password,
                User.getDeviceId(), User.getDeviceToken(), new AuthenticateUser.AuthenticateUserResponse() {
            @Override
            public void onAuthenticated(AuthenticateResponse response) {
                handleAuthenticateResponse(response, username, password);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * A login succeeds only for a non-null response with no error. On failure the generic
     * error_logging_in text is used unless the response carries a non-empty message. For example,
     * a null response gives the generic text, and an error response whose message is "Subscription
     * expired" shows that message.
     */
    protected void handleAuthenticateResponse(AuthenticateResponse response, String username, String password) {
        if (getActivity() != null) {
            boolean success = response != null && response.getError() == null;
            TrackingUtilities.getInstance().trackLogin(catalog, AbstractTracker.LoginMethod.Subscription, success);

            String errorMessage = resources.getString(R.string.error_logging_in);
            // showLoginError still swaps the message "No access!" for the generic text.
            if (!success && response != null) {
                String authorizationError = response.getMessage();
                if (authorizationError != null && authorizationError.length() > 0) {
                    errorMessage = authorizationError;
                }
            }

            if (success) {
                if (User.getUsername().length() > 0 || User.getPassword().length() > 0) {
                    if (signedInListener != null) {
                        signedInListener.onCredentials(User.getUsername(), User.getPassword());
                    }
                }

                // Unlike the validation path, success here shows no toast and starts no
                // start-edition thread.
                boolean saveOk = saveUser(username, password);

                if (resources.getBoolean(R.bool.use_cloud_bookmarks)) {
                    BookmarkUtility.reset();
                    BookmarkUtility.sync(null);
                }

                if (saveOk) {
                    if (signedInListener != null) {
                        signedInListener.onSignedIn(true);
                    }
                    else {
                        showSpinner(false);
                    }
                }
                else {
                    showSpinner(false);
                }

            }
            else {
                showLoginError(errorMessage);
                showResetPasswordButton();
                showSpinner(false);
            }
        }
    }

    /**
     * The cast fails with a ClassCastException if the fragment is hosted by any other activity.
     * The callers reach it only while getActivity() is non-null.
     */
    public void showSpinner(boolean showSpinner) {
        LoginBuyActivity activity = (LoginBuyActivity) getActivity();
        activity.setSpinnerState(showSpinner);
    }

    /**
     * attemptLogin trims input before calling this, so a password of only spaces counts as empty.
     */
    protected boolean isNotEmpty(String password) {
        return password != null && password.length() != 0;
    }

    /**
     * Returns the result of User.saveCredentials. When that fails, an error dialog tagged
     * ERROR_SAVING_PREFERENCE_DIALOG is shown before returning false.
     */
    protected boolean saveUser(String username, String password) {
        boolean saveOk;
        if (!User.saveCredentials(username, password)) {
            AlertDialogFragment
                .createResourceDialog("ERROR_SAVING_PREFERENCE_DIALOG",
                        R.string.error, R.string.error_saving_user_data,
                        R.string.ok)
                        .show(getFragmentManager(),
                                "ERROR_SAVING_PREFERENCE_DIALOG");
            saveOk = false;
        } else saveOk = true;
        return saveOk;
    }

    /**
     * Collects the names of device accounts that match the email pattern. The set removes
     * duplicate names, and copying it into a list gives the dropdown whatever order HashSet
     * iteration yields.
     */
    protected void populateEmailSuggestions() {
        Set<String> addressesSet = new HashSet<String>();
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                addressesSet.add(account.name);
            }
        }
        List<String> addresses = new ArrayList<String>(addressesSet);
        // usernameField must already be assigned; onCreateView assigns it before calling this.
        usernameField.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, addresses));
    }

    protected void showLoginError(String errorMessage) {
        AlertDialogFragment dialog;
        // A null, empty or "No access!" message falls back to the generic error_logging_in
        // resource. Any other message is shown as it is.
        if (errorMessage != null && errorMessage.length() > 0 && !"No access!".equals(errorMessage)) {
            dialog = AlertDialogFragment.createMixedDialog("ERROR_LOGIN_DIALOG", R.string.error, errorMessage, R.string.ok);
        }
        else {
            dialog = AlertDialogFragment.createResourceDialog("ERROR_LOGIN_DIALOG", R.string.error, R.string.error_logging_in, R.string.ok);
        }
        dialog.show(getFragmentManager(), "ERROR_LOGIN_DIALOG");
    }

    /**
     * Used when there is no catalog. The request is keyed by the main prefix and sends the device
     * id but no device token.
     */
    protected void validateCredentials(final String username, final String password) {
        new ValidateUser(StringHelper.getMainPrefix(), username, password, User.getDeviceId(),
            new ValidateUser.ValidateUserResponse() {
                @Override
                public void onValidated(ValidationResponse response) {
                    handleValidationResponse(response, username, password);
                }
            }
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Callers have already shown the spinner. This method hides it only when the password is
     * rejected; otherwise it stays up until a response handler clears it.
     */
    protected void attemptLogin() {
        // Reset errors.
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        String username = usernameField.getText().toString().trim();
        // Both values are trimmed. An empty username is not rejected here and is sent as it is.
        String password = passwordField.getText().toString().trim();

        // Check for a non-empty password.
        if (!isNotEmpty(password)) {
            passwordField
                    .setError(Application.getAppResources().getString(R.string.login_password_empty));
            passwordField.requestFocus();
            showSpinner(false);
        }
        else {
            hideKeyboard();

            // The presence of a catalog is the only thing that decides which server check is used.
            if (catalog != null) {
                authenticate(catalog, username, password);
            }
            else {
                validateCredentials(username, password);
            }
        }
    }

    /**
     * The sign-in button's window token is used because it belongs to the same window as the
     * focused field; flag 0 adds no hide options.
     */
    protected void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            // Hide the soft keyboard
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(signInButton.getWindowToken(), 0);
        }
    }

    /**
     * Nothing happens unless forgotten_password_login_url is non-empty and the activity's layout
     * contains reset_password_button. The button is looked up through the activity, not this
     * fragment's view.
     */
    protected void showResetPasswordButton() {
        String resetPasswordUrl = resources.getString(R.string.forgotten_password_login_url);
        if (!TextUtils.isEmpty(resetPasswordUrl)) {
            View button = getActivity().findViewById(R.id.reset_password_button);
            if (button != null) {
                resetPasswordShown = true;
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestPasswordReset();
                    }
                });
            }
        }
    }

    /**
     * The webview flag only chooses which WebActivity.open overload is called: the one that also
     * takes the sign_up title, or the one without it.
     */
    protected void openSignUp() {
        String signUpUrl = resources.getString(R.string.loginbuy_sign_up_url);
        if (resources.getBoolean(R.bool.loginbuy_sign_up_should_open_webview)) {
            WebActivity.open(getActivity(), signUpUrl, resources.getString(R.string.sign_up));
        }
        else {
            WebActivity.open(getActivity(), signUpUrl);
        }
    }

    /**
     * The entered text is used untrimmed and URL-encoded into the reset URL. The email check runs
     * only when reset_password_only_allow_email is set.
     */
    protected void requestPasswordReset() {
        String enteredEmail = usernameField.getText().toString();
        final String url = StringHelper.getForgottenPasswordUrl(Uri.encode(enteredEmail));

        boolean emailRequired = resources.getBoolean(R.bool.reset_password_only_allow_email);
        if (emailRequired && !StringHelper.isValidEmail(enteredEmail)) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    Toast.makeText(Application.getAppContext(), R.string.invalid_email, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        // The request either opens as a page or is fetched in the background with the reply shown
        // as a toast.
        if (resources.getBoolean(R.bool.forgotten_password_should_open_webview)) {
            WebActivity.open(getActivity(), url, resources.getString(R.string.forgotten_password));
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Response response = null;
                    try {
                        // Runs on a worker thread because Android forbids network calls on the
                        // main thread. Any exception, including a missing body, lands in the catch
                        // block below.
                        response = URLHelper.executeUrl(url);
                        // The response body is shown to the user verbatim as the reset result. A
                        // failure is logged and shown as a network error.
                        final String message = StreamHandling.readStreamToString(response.body().byteStream());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Application.getAppContext(), message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    catch (Exception e) {
                        L.error(TAG, e.getMessage(), e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Application.getAppContext(), R.string.network_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    finally {
                        // Runs on every path; response is still null if executeUrl threw before
                        // returning.
                        Utils.closeQuietly(response);
                    }
                };
            }).start();
        }
    }

    /**
     * Both onAttach overloads assign the same listener, so it is set whichever of them the
     * platform calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            signedInListener = (OnSignedInListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSignedInListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            signedInListener = (OnSignedInListener) getActivity();
        }
        catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnSignedInListener");
        }
    }

    @Override
    public void onClick(View view) {
        // Only the sign-in id is handled; the sign-up button has its own listener, and any other
        // view does nothing here.
        switch (view.getId()) {
            case R.id.sign_in_button:
                showSpinner(true);
                attemptLogin();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = Application.getAppResources();
        // Values are read from the saved state or the activity's intent through ActivityUtility.
        // The reset flag defaults to false when neither holds it.
        catalog = (Provisional) ActivityUtility.getExtra(getActivity().getIntent(), savedInstanceState, "catalog_id_key");
        resetPasswordShown = ActivityUtility.getBooleanExtra(getActivity().getIntent(), savedInstanceState, "did_show_reset_password", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        usernameField = (AutoCompleteTextView) view.findViewById(R.id.login_username);
        usernameField.addTextChangedListener(createClearErrorWatcher());
        // Suggestions are optional and controlled by a boolean resource.
        if (resources.getBoolean(R.bool.loginbuy_username_email_auto_complete)) {
            populateEmailSuggestions();
        }
        passwordField = (EditText) view.findViewById(R.id.login_password);
        passwordField.setOnEditorActionListener(this);
        passwordField.addTextChangedListener(createClearErrorWatcher());

        String signUpUrl = resources.getString(R.string.loginbuy_sign_up_url);
        signUpButton = (Button) view.findViewById(R.id.loginbuy_sign_up_button);
        // The sign-up button is hidden entirely when no sign-up URL is configured.
        signUpButton.setVisibility(signUpUrl.length() > 0 ? View.VISIBLE : View.GONE);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignUp();
            }
        });

        signInButton = (Button) view.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);

        // The fields are filled with any stored credentials so the user can sign in again
        // directly.
        String username = User.getUsername();
        String password = User.getPassword();
        if (username != null && username.length() > 0) {
            usernameField.setText(username);
        }
        if (password != null && password.length() > 0) {
            passwordField.setText(password);
        }
        // The watchers added above clear errors whenever the text changes, so these errors must be
        // set after the fields are filled. They flag a catalog login whose stored credentials are
        // not currently logged in.
        if (catalog != null && (User.getUsername().length() > 0 || User.getPassword().length() > 0) && !User.isLoggedIn()) {
            usernameField.setError(resources.getString(R.string.error_logging_in));
            passwordField.setError(resources.getString(R.string.error_logging_in));
        }

        // Created on the main thread during view creation, so later posts from worker threads run
        // there.
        handler = new Handler();
        return view;
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (textView == passwordField) {
            switch (id) {
                // IME_NULL covers the hardware Enter key, and IME_ACTION_DONE covers the
                // keyboard's action button. The Enter key sends IME_NULL on key down and on key
                // up, and only the key down signs in.
                case EditorInfo.IME_NULL:
                    // A key-up Enter is consumed without action. A key-down Enter, or IME_NULL
                    // with no event, falls through into the Done case because there is no break.
                    if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                // Reached directly by the keyboard's Done button and by fall-through from a
                // key-down Enter.
                case EditorInfo.IME_ACTION_DONE:
                    showSpinner(true);
                    attemptLogin();
                    return true;
                default:
                    break;
            }
        }
        // Returning false leaves any other action, or any other text view, to its default
        // handling.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only this flag is saved; the catalog is restored in onCreate from the intent or bundle
        // through ActivityUtility.
        savedInstanceState.putBoolean("did_show_reset_password", resetPasswordShown);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The button reappears if it was shown before or if forgotten_password_always_show_button
        // is set. showResetPasswordButton still requires a non-empty reset URL.
        if (resetPasswordShown || Application.getAppResources().getBoolean(R.bool.forgotten_password_always_show_button)) {
            showResetPasswordButton();
        }
    }


}

/*
 * Robolectric tests of the sign-in flow in LoginBuyActivity against the local ContentServer. Each
 * test builds the activity, either with a Provisional edition under "catalog_id_key" or with none.
 * It then fills the username and password fields, clicks sign in, and waits with Start.settle()
 * for the asynchronous answer. The cases are a refused login, which keeps the form open with an
 * error dialog, and a successful one, which finishes with RESULT_OK and hands the edition back.
 * The last case leaves the activity before the answer arrives. Login state is read from the static
 * User class.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.Start;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Before
    public void setUp() {
        // Runs before every test, so the requests that the activity sends on sign in have the
        // content server to answer them.
        ContentServer.start();
    }

    /**
     * Puts the edition, or null for none, under "catalog_id_key" and drives the activity through
     * setup(), which creates, starts and resumes it, so its views exist for findViewById.
     */
    private static LoginBuyActivity open(final Provisional provisional) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginBuyActivity.class);
        intent.putExtra("catalog_id_key", provisional);
        return Robolectric.buildActivity(LoginBuyActivity.class, intent).setup().get();
    }

    private static void signIn(final Activity activity, final String username, final String password) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.login_username)).setText(username);
        ((TextView) activity.findViewById(R.id.login_password)).setText(password);
        // The click only starts the request; Start.settle() lets it finish, so the caller's
        // assertions see its outcome.
        activity.findViewById(R.id.sign_in_button).performClick();
        Start.settle();
    }

    @Test
    public void signInForAPaidEditionHandsItBackToTheCaller() throws Exception {
        // Edition 1002 is loaded here so that the result intent can later be checked for carrying
        // that same catalog number back.
        final Provisional paid = Provisional.load("reader", 1002);
        final LoginBuyActivity activity = open(paid);

        // Refused: no store purchase to register either, so the form stays with an error.
        signIn(activity, "reader@example.org", "wrong");
        assertFalse(activity.isFinishing());
        assertFalse(User.isLoggedIn());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("ERROR_LOGIN_DIALOG"));
        // The password goes to the server whole, '#' and all
        signIn(activity, "reader@example.org", "harbour42#");
        assertFalse(activity.isFinishing());
        assertFalse(User.isLoggedIn());

        // With the right password the activity finishes, and the user is logged in under the
        // address typed.
        signIn(activity, "reader@example.org", "harbour42");
        assertTrue(activity.isFinishing());
        assertTrue(User.isLoggedIn());
        assertEquals("reader@example.org", User.getUsername());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The edition comes back under the same "catalog_id_key" extra it was passed in with.
        final Provisional returned = (Provisional) shadowOf(activity).getResultIntent().getSerializableExtra("catalog_id_key");
        assertEquals(1002, returned.getCatalog());
    }

    @Test
    public void signInWithoutAnEditionValidatesTheSubscription() throws Exception {
        // With no edition to hand back, the activity still finishes with RESULT_OK once the login
        // and subscription check pass.
        final LoginBuyActivity activity = open(null);

        signIn(activity, "tv@example.org", "valley7");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("tv@example.org", User.getUsername());
    }

    @Test
    public void leavingWhileTheSubscriptionIsCheckedDropsTheAnswer() throws Exception {
        // Built through its controller so the test can drive the lifecycle by hand, here without
        // any intent extra.
        final ActivityController<LoginBuyActivity> controller = Robolectric.buildActivity(LoginBuyActivity.class).setup();
        final LoginBuyActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.login_username)).setText("tv@example.org");
        ((TextView) activity.findViewById(R.id.login_password)).setText("wrong");
        // No settle here: the refused request is still pending when the activity goes away.
        activity.findViewById(R.id.sign_in_button).performClick();

        // Pause, stop and destroy all run before the answer is delivered. The late refusal must
        // then neither log the user in nor add the error dialog.
        controller.pause().stop().destroy();
        Start.settle();

        assertFalse(User.isLoggedIn());
        assertNull(activity.getFragmentManager().findFragmentByTag("ERROR_LOGIN_DIALOG"));
    }
}

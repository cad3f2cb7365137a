/*
 * Drives LoginActivity's login and registration forms under Robolectric, with the backend
 * answering each request. Each test builds the activity through form, which clears the session
 * first, so cookies or cached invoices from an earlier test cannot log it in. A wrong password or
 * a taken email must leave the activity open with a message. A valid registration must add an
 * account of Constants.accountType and finish the activity.
 */
package io.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.pelmevex.android.services.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {

    /** LoginActivity as the authenticator's addAccount Intent opens it, with the email and password typed. */
    private static LoginActivity form(String email, String password) {
        TestSupport.freshSession();
        Intent intent = new Intent()
                .putExtra(LoginActivity.ARG_ACCOUNT_TYPE, Constants.accountType)
                .putExtra(LoginActivity.ARG_AUTH_TYPE, Constants.authTokenType)
                .putExtra(LoginActivity.ARG_IS_NEW_ACCOUNT, true)
                .putExtra(LoginActivity.ARG_DEVICE_ID, "test-device");
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks before the fields are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.useremail)).setText(email);
        ((TextView) activity.findViewById(R.id.userpassword)).setText(password);
        return activity;
    }

    private static LoginActivity registerForm(String email) {
        // Starts with empty fields, clicks register, and only then types the email and a fixed
        // password, so those values are in place while the register view is showing.
        LoginActivity activity = form(null, null);
        activity.findViewById(R.id.register).performClick();
        ((TextView) activity.findViewById(R.id.useremail)).setText(email);
        ((TextView) activity.findViewById(R.id.userpassword)).setText("secret4");
        return activity;
    }

    @Test
    public void wrongPasswordKeepsTheFormWithTheMessage() {
        LoginActivity activity = form("email@example.com", "wrong");
        activity.findViewById(R.id.login_button).performClick();

        TextView status = activity.findViewById(R.id.status_msg);
        // The error arrives only after the login request returns, so the test polls, idling the
        // main looper, until the message is visible instead of reading it straight after the
        // click.
        TestSupport.await("login error", () -> status.getVisibility() == View.VISIBLE);

        assertEquals("Email/Password does not match", status.getText().toString());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void registerNeedsANameThenCreatesAndLogsIn() {
        LoginActivity activity = registerForm("signup@example.com");
        TextView status = activity.findViewById(R.id.status_msg);
        activity.findViewById(R.id.register_button).performClick();
        // Read with no waiting: the missing name must be reported synchronously on the click,
        // before any request is made.
        assertEquals("Name is mandatory", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());

        ((TextView) activity.findViewById(R.id.username)).setText("Signup Register");
        activity.findViewById(R.id.register_button).performClick();
        // The activity finishing is taken as the sign that both the registration and the login
        // after it completed.
        TestSupport.await("register and login", activity::isFinishing);

        assertEquals("signup@example.com", AccountManager.get(activity).getAccountsByType(Constants.accountType)[0].name);
        assertEquals("Signup Register", UserService.getUserDetails().name);
    }

    @Test
    public void takenEmailKeepsTheForm() {
        LoginActivity activity = registerForm("owner@example.com");
        ((TextView) activity.findViewById(R.id.username)).setText("Someone Else");
        View button = activity.findViewById(R.id.register_button);
        button.performClick();
        // The register button becoming visible again marks that the refused request has returned
        // and the form is usable.
        TestSupport.await("register refused", () -> button.getVisibility() == View.VISIBLE);
        assertEquals("Failed to register account. Please try again!",
                ((TextView) activity.findViewById(R.id.status_msg)).getText().toString());
        assertFalse(activity.isFinishing());
        // No account may be added when registration is refused.
        assertEquals(0, AccountManager.get(activity).getAccountsByType(Constants.accountType).length);
    }
}

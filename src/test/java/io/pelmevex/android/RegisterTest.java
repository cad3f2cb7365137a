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
public class RegisterTest {

    private static LoginActivity registerForm(String email) {
        TestSupport.freshSession();
        Intent intent = new Intent()
                .putExtra(LoginActivity.ARG_ACCOUNT_TYPE, Constants.accountType)
                .putExtra(LoginActivity.ARG_AUTH_TYPE, Constants.authTokenType)
                .putExtra(LoginActivity.ARG_IS_NEW_ACCOUNT, true)
                .putExtra(LoginActivity.ARG_DEVICE_ID, "j4-device");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        activity.findViewById(R.id.register).performClick();
        ((TextView) activity.findViewById(R.id.useremail)).setText(email);
        ((TextView) activity.findViewById(R.id.userpassword)).setText("secret4");
        return activity;
    }

    @Test
    public void registerNeedsANameThenCreatesAndLogsIn() {
        LoginActivity activity = registerForm("j4@example.com");
        TextView status = activity.findViewById(R.id.status_msg);
        activity.findViewById(R.id.register_button).performClick();
        assertEquals("Name is mandatory", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());

        ((TextView) activity.findViewById(R.id.username)).setText("J4 Register");
        activity.findViewById(R.id.register_button).performClick();
        TestSupport.await("register and login", activity::isFinishing);

        assertEquals("j4@example.com", AccountManager.get(activity).getAccountsByType(Constants.accountType)[0].name);
        assertEquals("J4 Register", UserService.getUserDetails().name);
    }

    @Test
    public void takenEmailKeepsTheForm() {
        LoginActivity activity = registerForm("owner@example.com");
        ((TextView) activity.findViewById(R.id.username)).setText("Someone Else");
        View button = activity.findViewById(R.id.register_button);
        button.performClick();
        TestSupport.await("register refused", () -> button.getVisibility() == View.VISIBLE);
        assertEquals("Failed to register account. Please try again!",
                ((TextView) activity.findViewById(R.id.status_msg)).getText().toString());
        assertFalse(activity.isFinishing());
        assertEquals(0, AccountManager.get(activity).getAccountsByType(Constants.accountType).length);
    }
}

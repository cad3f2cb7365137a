package io.pelmevex.android;

import static org.junit.Assert.assertEquals;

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

    @Test
    public void registerNeedsANameThenCreatesAndLogsIn() {
        TestSupport.freshSession();
        Intent intent = new Intent()
                .putExtra(LoginActivity.ARG_ACCOUNT_TYPE, Constants.accountType)
                .putExtra(LoginActivity.ARG_AUTH_TYPE, Constants.authTokenType)
                .putExtra(LoginActivity.ARG_IS_NEW_ACCOUNT, true)
                .putExtra(LoginActivity.ARG_DEVICE_ID, "j4-device");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        activity.findViewById(R.id.register).performClick();
        ((TextView) activity.findViewById(R.id.useremail)).setText("j4@example.com");
        ((TextView) activity.findViewById(R.id.userpassword)).setText("secret4");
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
}

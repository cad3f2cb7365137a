package io.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginFailureTest {

    @Test
    public void wrongPasswordKeepsTheFormWithTheMessage() {
        TestSupport.freshSession();
        Intent intent = new Intent()
                .putExtra(LoginActivity.ARG_ACCOUNT_TYPE, Constants.accountType)
                .putExtra(LoginActivity.ARG_AUTH_TYPE, Constants.authTokenType)
                .putExtra(LoginActivity.ARG_IS_NEW_ACCOUNT, true)
                .putExtra(LoginActivity.ARG_DEVICE_ID, "j3-device");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.useremail)).setText("j3@example.com");
        ((TextView) activity.findViewById(R.id.userpassword)).setText("wrong");
        activity.findViewById(R.id.login_button).performClick();

        TextView status = activity.findViewById(R.id.status_msg);
        TestSupport.await("login error", () -> status.getVisibility() == View.VISIBLE);

        assertEquals("Email/Password does not match", status.getText().toString());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
    }
}

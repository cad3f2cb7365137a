/*
 * Walks UserMobileNumber through saving a mobile number, a wrong code, a resend and a correct
 * code, reading each verification code from the SMS lines the backend writes to its log. It
 * expects a verify form after the update, a failure toast for a bad code and a second SMS on
 * resend. On the newest code it expects a success toast, the activity finishing and the user
 * details marked mobileVerified.
 */
package io.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import io.pelmevex.android.services.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserMobileNumberTest {

    /** The codes of the SMS the backend printed for +91 9816000016, oldest first. */
    private static List<String> smsCodes() {
        // Each match yields the six digits after the fixed text; the whole log is scanned on every
        // call, so the order holds and index 1 is the second SMS.
        Matcher m = Pattern.compile("SMS to \\+919816000016: your verification code is (\\d{6})")
                .matcher(TestSupport.backendLog());
        List<String> codes = new ArrayList<>();
        while (m.find()) codes.add(m.group(1));
        return codes;
    }

    private static void awaitToast(String text) {
        // ShadowToast reports only the latest toast's text, so this passes once the newest toast
        // equals the given text.
        TestSupport.await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updateVerifyAndResend() throws Exception {
        TestSupport.login("verify@example.com", "secret1");
        UserMobileNumber activity = Robolectric.setupActivity(UserMobileNumber.class);
        ((TextView) activity.findViewById(R.id.isd_country)).setText("India");
        ((TextView) activity.findViewById(R.id.mobile_number)).setText("9816000016");
        activity.findViewById(R.id.update_button).performClick();
        View verifyForm = activity.findViewById(R.id.mobile_verify_form);
        TestSupport.await("verify form", () -> verifyForm.getVisibility() == View.VISIBLE);
        TestSupport.await("first SMS", () -> smsCodes().size() == 1);

        TextView code = activity.findViewById(R.id.verification_code);
        code.setText("bad");
        activity.findViewById(R.id.verify_button).performClick();
        awaitToast("Verification failed. Please check if you have entered the correct code");

        activity.findViewById(R.id.resend_verification_code).performClick();
        awaitToast("Resent the verification code to your mobile number");
        TestSupport.await("second SMS", () -> smsCodes().size() == 2);

        // Enters the code from the resent SMS, so the newest code is the one expected to be
        // accepted.
        code.setText(smsCodes().get(1));
        activity.findViewById(R.id.verify_button).performClick();
        awaitToast("Successfully verified!");
        assertTrue(activity.isFinishing());
        assertEquals(true, UserService.getUserDetails().mobileVerified);
    }
}

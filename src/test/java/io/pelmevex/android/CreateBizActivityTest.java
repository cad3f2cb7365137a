/*
 * Tests creating a business from the list's menu. The test fills the form, clicks create and waits
 * for the progress text to reach 100%. It then makes readiness checks pile up on
 * AsyncTask.SERIAL_EXECUTOR and checks what follows. BizHomeView must open exactly once, and the
 * list must gain an unlocked row for the new code. The new host must get the push token, and the
 * code must be stored with its name in the push token file.
 */
package io.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateBizActivityTest {

    @Test
    public void createShowsProgressThenOpensHomeAddsTheRowAndSyncsPush() throws Exception {
        BizAccountActivity list = BizAccountActivityTest.openList("founder@example.com", 1);
        shadowOf(list).clickMenuItem(R.id.action_add_biz_account);
        Intent create = shadowOf(list).getNextStartedActivity();
        CreateBizActivity activity = Robolectric.buildActivity(CreateBizActivity.class, create).setup().get();

        ((TextView) activity.findViewById(R.id.biz_name)).setText("Founder New Shop");
        ((TextView) activity.findViewById(R.id.biz_description)).setText("Made by Founder");
        activity.findViewById(R.id.create_button).performClick();
        TextView status = activity.findViewById(R.id.status_msg);
        // The status text starts with "100% - " once creation is done, before any readiness check
        // has answered.
        TestSupport.await("create progress", () -> status.getText().toString().startsWith("100% - "));
        // Several readiness checks are queued before the first one answers; all of them succeed.
        CountDownLatch hold = new CountDownLatch(1), answered = new CountDownLatch(1);
        // This task blocks the serial executor, so every check queued while the looper advances
        // waits behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Nine seconds of main looper time let several checks be scheduled and queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        hold.countDown();
        // The serial executor runs tasks in order, so once this task counts down, all the checks
        // queued earlier have run.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        assertTrue(answered.await(30, TimeUnit.SECONDS));
        // Delivers the checks' results, posted to the main looper, to the activity.
        shadowOf(Looper.getMainLooper()).idle();

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(BizHomeView.class.getName(), home.getComponent().getClassName());
        // The code comes from the name: "Founder New Shop" becomes "foundernewshop".
        assertEquals("foundernewshop", home.getStringExtra("biz_code"));
        assertEquals("Founder New Shop", home.getStringExtra("biz_name"));
        // Even with several successful checks, only one home start may be queued.
        assertNull("home opened once", shadowOf(activity).getNextStartedActivity());

        ListAdapter rows = BizAccountActivityTest.list(list).getAdapter();
        TestSupport.await("new row", () -> rows.getCount() == 2);
        assertEquals("foundernewshop", ((BizAccountActivity.RowItem) rows.getItem(1)).getCode());
        // The new row is not locked: a tap opens its home.
        shadowOf(BizAccountActivityTest.list(list)).performItemClick(1);
        assertEquals("foundernewshop", shadowOf(list).getNextStartedActivity().getStringExtra("biz_code"));

        // The new business is kept for push under its code, and its host got the token.
        TestSupport.await("push token sent", () -> TestSupport.backendLog()
                .contains("PUT https://foundernewshop.pelmevex.cloud/pelmevex/base/user/self/pushtoken -> 200"));
        // The push store is keyed by business code, and each entry keeps the business's name.
        TestSupport.await("push token kept", () -> new Utils.JsonStore(activity, Constants.BIZ_FIREBASE_TOKEN_FNAME)
                .getObj("foundernewshop") != null);
        assertEquals("Founder New Shop", new Utils.JsonStore(activity, Constants.BIZ_FIREBASE_TOKEN_FNAME)
                .getObj("foundernewshop").getString("name"));
    }
}

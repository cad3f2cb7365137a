/*
 * Checks NotifierService against the business token file written through Utils.JsonStore. One test
 * sends three data messages and expects a notification only for those whose user matches the
 * stored user. Each such notification takes its business name from the file, and tapping it leads
 * to BizHomeView for that message. The other test calls onNewToken and waits until every stored
 * entry carries the new token and the backend log shows it registered on each business.
 */
package io.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import io.pelmevex.android.services.NotifierService;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifierServiceTest {

    @Test
    public void dataMessageForTheStoredUserOpensTheBusinessHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Utils.JsonStore store = new Utils.JsonStore(context, Constants.BIZ_FIREBASE_TOKEN_FNAME);
        store.set("__user__", "notify@example.com");
        store.set("notifyshop", new JSONObject().put("name", "Notify Shop").put("token", "stored-token"));
        store.set("notifybar", new JSONObject().put("name", "Notify Bar").put("token", "stored-token"));
        store.flush();
        // setupService runs the service's creation lifecycle, so its callbacks can be called
        // directly without Firebase delivering anything.
        NotifierService service = Robolectric.setupService(NotifierService.class);

        // Carries id 7 and url /orders/1, which the asserts below find again as the notification
        // id and the intent extras.
        service.onMessageReceived(new RemoteMessage("sender", Map.of("bizcode", "notifyshop",
                "user", "notify@example.com", "from", "Support", "id", "7", "url", "/orders/1"), "New order"));
        // Same business but a user other than the stored one, so nothing may be posted for it.
        service.onMessageReceived(new RemoteMessage("sender", Map.of("bizcode", "notifyshop",
                "user", "other@example.com", "id", "8"), "Not for this user"));
        // Another stored business for the stored user, so it is shown as well: that makes the
        // count 2, for ids 7 and 9, with 8 dropped.
        service.onMessageReceived(new RemoteMessage("sender", Map.of("bizcode", "notifybar",
                "user", "notify@example.com", "id", "9"), "Newer message"));

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(manager).size());
        // Looked up by 7, the id from the message data, so the data id has to become the
        // notification id.
        Notification notification = shadowOf(manager).getNotification(7);
        // The stored name for notifyshop joined to the message's from field with " - ".
        assertEquals("Notify Shop - Support", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New order", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        // The pending intent holds a back stack whose last entry is the screen opened on top, so
        // only that entry is checked.
        Intent home = stack[stack.length - 1];
        assertEquals(BizHomeView.class.getName(), home.getComponent().getClassName());
        assertEquals("notifyshop", home.getStringExtra("biz_code"));
        assertEquals("/orders/1", home.getStringExtra("app_url"));
        // Tapping the older notification opens its own message, not the newer one.
        assertEquals(7, home.getIntExtra("msg_id", -1));
    }

    @Test
    public void refreshedTokenReachesTheStoredBusinessesServers() throws Exception {
        TestSupport.login("notify@example.com", "secret1");
        Context context = RuntimeEnvironment.getApplication();
        Utils.JsonStore store = new Utils.JsonStore(context, Constants.BIZ_FIREBASE_TOKEN_FNAME);
        store.set("__user__", "notify@example.com");
        store.set("notifyshop", new JSONObject().put("name", "Notify Shop").put("token", "stored-token"));
        // A key named accounts is stored like any business entry and must receive the refreshed
        // token too.
        store.set("accounts", new JSONObject().put("name", "Accounts").put("token", "stored-token"));
        store.flush();

        Robolectric.setupService(NotifierService.class).onNewToken("refreshed-token");

        TestSupport.await("refreshed token kept", () -> {
            Utils.JsonStore kept = new Utils.JsonStore(context, Constants.BIZ_FIREBASE_TOKEN_FNAME);
            for (String key : new String[] {"notifyshop", "accounts"}) {
                if (kept.getObj(key) == null || !kept.getObj(key).optString("token").equals("refreshed-token")) return false;
            }
            return true;
        });
        assertTrue(TestSupport.backendLog().contains("push token on notifyshop for notify@example.com: refreshed-token"));
        assertTrue(TestSupport.backendLog().contains("push token on accounts for notify@example.com: refreshed-token"));
    }
}

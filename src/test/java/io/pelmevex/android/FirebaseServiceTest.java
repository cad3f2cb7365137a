/*
 * Checks, under Robolectric, that syncing the push token after a change of signed-in user rewrites
 * the stored token file for the new user. The test seeds the file under one user with three
 * businesses, logs in as another user, and passes a list holding only one of those businesses. It
 * then polls until the file names the new user, holds a new token for the listed business and has
 * dropped the other two. Finally it expects the backend log to show one DELETE per dropped
 * business under the old user and token, plus one PUT for the kept one.
 */
package io.pelmevex.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.pelmevex.android.models.BizInfo;
import io.pelmevex.android.services.FirebaseService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServiceTest {

    @Test
    public void userChangeMovesTheTokenAndPrunesBusinessesNoLongerListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Utils.JsonStore store = new Utils.JsonStore(context, Constants.BIZ_FIREBASE_TOKEN_FNAME);
        store.set("__user__", "notify@example.com");
        // Two stale businesses stored before a live one: pruning removes keys while it walks them.
        store.set("notifyshop", new JSONObject().put("name", "Notify Shop").put("token", "old-token"));
        store.set("notifybar", new JSONObject().put("name", "Notify Bar").put("token", "old-token"));
        store.set("resyncshop", new JSONObject().put("name", "Resync Shop").put("token", "old-token"));
        store.flush();
        TestSupport.login("resync@example.com", "secret1");

        List<BizInfo> bizz = new ArrayList<>();
        bizz.add(new BizInfo("Resync Shop", "resyncshop", ""));
        FirebaseService.syncFirebaseToken(context, new ArrayList<>(bizz), true);

        // Each poll opens a fresh JsonStore, so the check sees what the service saved rather than
        // the entries held by this test's own store object.
        TestSupport.await("stale businesses pruned", () -> {
            Utils.JsonStore kept = new Utils.JsonStore(context, Constants.BIZ_FIREBASE_TOKEN_FNAME);
            return "resync@example.com".equals(kept.get("__user__")) && kept.getObj("resyncshop") != null
                    && !kept.getObj("resyncshop").optString("token").equals("old-token")
                    && kept.getObj("notifyshop") == null && kept.getObj("notifybar") == null;
        });
        for (String stale : new String[] {"notifyshop", "notifybar"}) {
            assertTrue(TestSupport.backendLog().contains("DELETE https://" + stale
                    + ".pelmevex.cloud/pelmevex/base/user/notify@example.com/pushtoken/old-token -> 200"));
        }
        assertTrue(TestSupport.backendLog().contains("PUT https://resyncshop.pelmevex.cloud/pelmevex/base/user/self/pushtoken -> 200"));
    }
}

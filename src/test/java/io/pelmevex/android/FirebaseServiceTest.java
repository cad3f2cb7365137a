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
        store.set("__user__", "j17@example.com");
        // Two stale businesses stored before a live one: pruning removes keys while it walks them.
        store.set("j17shop", new JSONObject().put("name", "J17 Shop").put("token", "old-token"));
        store.set("j17bar", new JSONObject().put("name", "J17 Bar").put("token", "old-token"));
        store.set("j18shop", new JSONObject().put("name", "J18 Shop").put("token", "old-token"));
        store.flush();
        TestSupport.login("j18@example.com", "secret1");

        List<BizInfo> bizz = new ArrayList<>();
        bizz.add(new BizInfo("J18 Shop", "j18shop", ""));
        FirebaseService.syncFirebaseToken(context, new ArrayList<>(bizz), true);

        TestSupport.await("stale businesses pruned", () -> {
            Utils.JsonStore kept = new Utils.JsonStore(context, Constants.BIZ_FIREBASE_TOKEN_FNAME);
            return "j18@example.com".equals(kept.get("__user__")) && kept.getObj("j18shop") != null
                    && !kept.getObj("j18shop").optString("token").equals("old-token")
                    && kept.getObj("j17shop") == null && kept.getObj("j17bar") == null;
        });
        for (String stale : new String[] {"j17shop", "j17bar"}) {
            assertTrue(TestSupport.backendLog().contains("DELETE https://" + stale
                    + ".pelmevex.cloud/pelmevex/base/user/j17@example.com/pushtoken/old-token -> 200"));
        }
        assertTrue(TestSupport.backendLog().contains("PUT https://j18shop.pelmevex.cloud/pelmevex/base/user/self/pushtoken -> 200"));
    }
}

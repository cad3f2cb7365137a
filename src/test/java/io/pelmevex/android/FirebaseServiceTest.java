package io.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        store.set("j17shop", new JSONObject().put("name", "J17 Shop").put("token", "old-token"));
        store.flush();
        TestSupport.login("j18@example.com", "secret1");

        List<BizInfo> bizz = new ArrayList<>();
        bizz.add(new BizInfo("J18 Shop", "j18shop", ""));
        FirebaseService.syncFirebaseToken(context, new ArrayList<>(bizz), true);

        TestSupport.await("old user's token deleted", () -> TestSupport.backendLog().contains(
                "DELETE https://j17shop.pelmevex.cloud/pelmevex/base/user/j17@example.com/pushtoken/old-token -> 200"));
        Utils.JsonStore kept = new Utils.JsonStore(context, Constants.BIZ_FIREBASE_TOKEN_FNAME);
        assertEquals("j18@example.com", kept.get("__user__"));
        assertEquals("J18 Shop", kept.getObj("j18shop").getString("name"));
        assertNull(kept.getObj("j17shop"));
        assertEquals(true, TestSupport.backendLog().contains("PUT https://j18shop.pelmevex.cloud/pelmevex/base/user/self/pushtoken -> 200"));
    }
}

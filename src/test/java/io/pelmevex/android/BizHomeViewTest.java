/*
 * Tests BizHomeView, the activity that shows a business's web page. home builds it with the extras
 * a notification intent carries, page gives its WebView, and addons gives the JavaScript interface
 * registered as "pelmevex". Tests check the loaded URL and the login cookie, and the barcode
 * scanner from the page's scan call through to callbacks run by evaluateJavascript. They also
 * cover the camera and location permission flows and the usage-stats page opened from the business
 * list's menu.
 */
package io.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import io.pelmevex.android.services.SocketIOService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class BizHomeViewTest {

    /** Opens BizHomeView as NotifierService's intent does. */
    static BizHomeView home(String code, String appUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BizHomeView.class)
                .putExtra("biz_code", code).putExtra("biz_name", "Shop " + code);
        // With no app_url, the dashboard loads, as the first check in
        // homeLoadsDashboardOrAppLoggedIn expects.
        if (appUrl != null) {
            intent.putExtra("app_url", appUrl);
        }
        return Robolectric.buildActivity(BizHomeView.class, intent).setup().get();
    }

    static WebView page(BizHomeView home) {
        return home.findViewById(R.id.biz_home_webview);
    }

    /** The add-ons as the page reaches them. */
    static PelmevexWebViewAddons addons(BizHomeView home) {
        return (PelmevexWebViewAddons) shadowOf(page(home)).getJavascriptInterface("pelmevex");
    }

    @Test
    public void homeLoadsDashboardOrAppLoggedIn() throws Exception {
        TestSupport.login("web@example.com", "secret1");
        BizHomeView home = home("webshop", null);
        assertEquals("Shop webshop", home.getTitle());
        assertEquals("https://webshop.pelmevex.cloud/pelmevex/base/dashboard", shadowOf(page(home)).getLastLoadedUrl());
        // The cookie for the business host must carry the logged-in email, followed by '#', under
        // auth.
        assertTrue(CookieManager.getInstance().getCookie("https://webshop.pelmevex.cloud/").contains("auth=web@example.com#"));

        // An app_url path replaces the dashboard path on the same business host.
        BizHomeView app = home("webshop", "/pelmevex/sales/h/index");
        assertEquals("https://webshop.pelmevex.cloud/pelmevex/sales/h/index", shadowOf(page(app)).getLastLoadedUrl());
    }

    @Test
    public void continuousScanReportsEachNewCodeToThePage() throws Exception {
        TestSupport.freshSession();
        // Both the permission and the camera feature are needed for scan to open the scanner
        // rather than a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The beep's sound, as the speaker would take it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        BizHomeView home = home("barcodeshop", null);
        WebView page = page(home);
        // The two callbacks are JavaScript function names. The scanner later calls them on the
        // page with the code's JSON, or with nothing on close.
        addons(home).scan("{\"mode\":\"continuous\"}", "onCode", "onClose");
        assertEquals(View.VISIBLE, home.findViewById(R.id.barcodeParent).getVisibility());

        // The camera's part: decoded results go to the callback the scanner gave the BarcodeView.
        BarcodeView camera = ((DecoratedBarcodeView) home.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        // The decoder's callback is private in BarcodeView, so it is read by reflection to feed
        // results as the camera would.
        BarcodeCallback decoded = (BarcodeCallback) field.get(camera);
        String[] seen = new String[3];
        String[] codes = {"4006381333931", "4006381333931", "PX-42"};
        for (int i = 0; i < codes.length; i++) {
            // Resets the last evaluated script to "", so seen[i] shows whether this decode
            // produced a call at all.
            page.evaluateJavascript("", null);
            decoded.barcodeResult(new BarcodeResult(new Result(codes[i], null, null, BarcodeFormat.QR_CODE), null));
            seen[i] = shadowOf(page).getLastEvaluatedJavascript();
        }
        assertEquals("onCode({\"data\":\"4006381333931\"})", seen[0]);
        // The repeated code gives "", so in continuous mode a code equal to the last one is not
        // reported again, while "PX-42" is.
        assertEquals("", seen[1]);
        assertEquals("onCode({\"data\":\"PX-42\"})", seen[2]);

        long now = SystemClock.uptimeMillis();
        // A touch-down on the close icon is enough to close. It calls onClose() and hides the
        // scanner.
        home.findViewById(R.id.close_icon).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("onClose()", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(View.GONE, home.findViewById(R.id.barcodeParent).getVisibility());
    }

    @Test
    public void scanWithoutCameraPermissionShowsDialog() {
        TestSupport.freshSession();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        BizHomeView home = home("barcodeshop", null);
        // With the camera present but no permission, scan shows a dialog and never opens the
        // scanner or calls the page.
        addons(home).scan("{}", "onCode", "onClose");
        assertEquals("Camera not accessible", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.GONE, home.findViewById(R.id.barcodeParent).getVisibility());
        assertNull(shadowOf(page(home)).getLastEvaluatedJavascript());
    }

    @Test
    public void locationWatchAsksOnceThenKeepsTheAnswer() {
        TestSupport.freshSession();
        BizHomeView home = home("webshop", null);
        addons(home).watchLocation(true);
        // Accepting the explanation dialog leads to the permission request. Idling the main looper
        // runs what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(addons(home).isWatchingLocation());
        assertEquals(Constants.PERM_ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestCode);

        // Clearing dialogs shows that turning the watch off and on again asks nothing, so the
        // first answer is kept.
        ShadowAlertDialog.reset();
        addons(home).watchLocation(false);
        assertFalse(addons(home).isWatchingLocation());
        addons(home).watchLocation(true);
        assertTrue(addons(home).isWatchingLocation());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void usageStatsLoadsItsUrl() throws Exception {
        // This test opens the business list too, so it drops the cached socket as
        // BizAccountActivityTest does before each test.
        SocketIOService.disconnect("accounts.service.example", "/biz/socket.io", "/bizz");
        BizAccountActivity list = BizAccountActivityTest.openList("stats@example.com", 1);
        // On this admin row, menu item 0 starts UsageStats, and the started Intent is what the
        // stats page is built from.
        BizAccountActivityTest.tapMenuItem(list, 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        UsageStats stats = Robolectric.buildActivity(UsageStats.class, intent).setup().get();
        WebView page = stats.findViewById(R.id.usage_stats_webview);
        // The stats URL names the business by its code.
        assertEquals("https://accounts.service.example/r/s/stats?b=statsshop", shadowOf(page).getLastLoadedUrl());
    }
}

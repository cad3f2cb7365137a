package io.pelmevex.android;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.pelmevex.android.services.LocationUpdatesService;
import io.pelmevex.android.services.ServiceParent;

import java.net.HttpCookie;
import java.net.URI;

/**
 * A business's web app in a WebView, logged in with the app's session, with the device add-ons
 * (PelmevexWebViewAddons) open to its page as the JavaScript object "pelmevex".
 */
public class BizHomeView extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_home_view);

        Intent intent = getIntent();
        String bizCode = intent.getStringExtra("biz_code");
        String appUrl = intent.getStringExtra("app_url");
        setTitle(intent.getStringExtra("biz_name"));
        // The notification that opened this view is now read.
        if (intent.hasExtra("msg_id")) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(intent.getIntExtra("msg_id", 0));
        }

        webView = findViewById(R.id.biz_home_webview);
        webView.addJavascriptInterface(new PelmevexWebViewAddons(this, webView, bizCode), "pelmevex");
        loadLoggedIn(webView, "https://" + bizCode + ".pelmevex.cloud"
                + (appUrl != null ? appUrl : Constants.baseAppDashboardURL));
    }

    /**
     * Loads url with JavaScript on, after copying the session cookies the app holds for its host
     * into the WebView's cookie store.
     */
    static void loadLoggedIn(WebView webView, String url) {
        CookieManager webViewCookieManager = CookieManager.getInstance();
        webViewCookieManager.setAcceptCookie(true);
        for (HttpCookie cookie : ServiceParent.getCookieManager().getCookieStore().get(URI.create(url))) {
            webViewCookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue());
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.PERM_ACCESS_FINE_LOCATION) {
            LocationUpdatesService.initWatchers(this);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

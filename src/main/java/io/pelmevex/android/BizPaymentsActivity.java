/*
 * Shows the billing payments web page in a WebView, after first making sure the page will have a
 * session. setup looks in the cookie store shared by the HTTP services for a cookie for the
 * billing server. If one exists, the first cookie is copied into the WebView's cookie manager and
 * the page loads right away. Otherwise a background task logs in, trying the OAuth file first and
 * then the stored account, and loads the page afterwards whether or not login succeeded. Windows
 * that pages open become extra WebViews stacked on the layout and tracked in mWebviewPopups, which
 * the back button and the window-close callback pop.
 */
package io.pelmevex.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import io.pelmevex.android.services.AuthService;
import io.pelmevex.android.services.ServiceParent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class BizPaymentsActivity extends AppCompatActivity {

  /**
   * Popup WebViews opened by pages, in opening order, so the last entry is the one on top.
   * onCreate creates the list before setup runs, and the chrome callbacks and back handling rely
   * on it being there.
   */
  ArrayList<WebView> mWebviewPopups;

  /**
   * Reads the whole OAuth file from the app's files directory and splits it at the first colon
   * into two strings for AuthService.loginOAuth. For example, "abc:def:ghi" gives "abc" and
   * "def:ghi". Returns false, without throwing, when the file is absent, cannot be read, has no
   * colon, or the login call throws.
   */
  private boolean loginOAuth() {
    File f_oauth = new File(this.getFilesDir(), Constants.oauthLoginFname);
    if (!f_oauth.exists()) {
      return false;
    }

    String lines;
    try {
      BufferedReader buffreader = new BufferedReader(
          new FileReader(f_oauth));

      // The buffer is sized from the file length in bytes, and one read call fills as much of it
      // as it returns.
      char[] data = new char[(int)f_oauth.length()];
      buffreader.read(data, 0, data.length);
      buffreader.close();
      lines = new String(data);

    } catch (IOException e) {
      return false;
    }

    // A limit of 2 keeps any further colons inside the second part.
    String[] parts = lines.split(":", 2);
    if (parts.length != 2) {
      return false;
    }

    try {
      AuthService.loginOAuth(parts[0], parts[1]);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Falls back to the first account of the app's account type only when OAuth login fails. It uses
   * that account's stored password, its "deviceId" user data and an auth token. Returns false when
   * there is no such account or any step throws. getResult blocks while it waits for the token, so
   * this must run off the main thread, as LoginTask does.
   */
  private boolean login() {
    if (loginOAuth()) {
      return true;
    }

    AccountManager am = AccountManager.get(BizPaymentsActivity.this);
    Account[] accounts = am.getAccountsByType(Constants.accountType);
    if (accounts.length == 0) {
      return false;
    }

    String email = accounts[0].name;
    String passwd = am.getPassword(accounts[0]);
    String deviceId = am.getUserData(accounts[0], "deviceId");

    try {
      // With notifyAuthFailure false and no activity or callback, no prompt is shown, and
      // getResult simply waits for the result bundle.
      Bundle r = am.getAuthToken(accounts[0], Constants.authTokenType, false, null, null).getResult();
      String authToken = r.getString(AccountManager.KEY_AUTHTOKEN);

      AuthService.login(email, passwd, deviceId, authToken);
    } catch (Exception e) {
      return false;
    }

    return true;
  }

  private void setup() {
    try {
      CookieStore store = ServiceParent.getCookieManager().getCookieStore();
      List<HttpCookie> cookies =
          store.get(new URI(getString(R.string.pelmevex_scheme) + "://" + Constants.billingServer));
      if (cookies.size() > 0) {
        HttpCookie cookie = cookies.get(0);

        CookieManager webViewCookieManager = CookieManager.getInstance();

        webViewCookieManager.setAcceptCookie(true);
        // Only the name and value of the first cookie are copied. They go into the WebView's own
        // cookie manager under the cookie's domain, so the WebView sends that cookie to the
        // domain.
        webViewCookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue());

        setupWebView();
      } else {
        // doInBackground runs the blocking login off the main thread. onPostExecute then runs on
        // the UI thread, where the WebView may be touched, and loads the page even when login
        // returned false.
        class LoginTask extends AsyncTask<String, Void, Void> {
          protected Void doInBackground(String... params) {
            BizPaymentsActivity.this.login();
            return null;
          }

          protected void onPostExecute(Void v) {
            setupWebView();
          }
        }
        (new LoginTask()).execute("");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void setupWebView() {
    WebView webview = findViewById(R.id.payments_webview);
    setupWebView(webview, "https://" + Constants.billingServer + "/pelmevex/billing/h/payments");
  }

  /**
   * Shared by the main view and every popup, so all of them get the same settings and callbacks.
   * Enabling multiple windows and letting scripts open windows is what routes a page's new-window
   * requests to onCreateWindow.
   */
  private void setupWebView(WebView webview, String startUrl) {
    WebSettings webSettings = webview.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setSupportMultipleWindows(true);

    webview.setWebChromeClient(new WebChromeClient() {

      @Override
      public void onPermissionRequest(PermissionRequest request) {
        android.net.Uri origin = request.getOrigin();
        if (origin != null && Constants.httpScheme.equals(origin.getScheme())
            && Constants.billingServer.equalsIgnoreCase(origin.getHost())) {
          request.grant(request.getResources());
        } else {
          request.deny();
        }
      }

      @Override
      public void onProgressChanged(WebView view, int progress) {}

      @Override
      public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        if (mWebviewPopups.contains(window)) {
          RelativeLayout layout = findViewById(R.id.payments_layout);
          layout.removeView(window);
          mWebviewPopups.remove(window);
        }
      }

      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
          Message resultMsg) {
        WebView newWebView = new WebView(BizPaymentsActivity.this);
        newWebView.setLayoutParams(view.getLayoutParams());

        setupWebView(newWebView, null);

        RelativeLayout layout = findViewById(R.id.payments_layout);
        layout.addView(newWebView);
        mWebviewPopups.add(newWebView);

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        Animation slideRight = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.slide_in_left);
        slideRight.setStartOffset(0);
        newWebView.startAnimation(slideRight);

        return true;
      }
    });

    webview.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        // The page is loaded above, so the WebView is told not to load it again.
        return true;
      }
    });

    // A null start URL means this is a popup, whose content arrives through the transport.
    if (startUrl != null) {
      webview.loadUrl(startUrl);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_biz_payments);

    mWebviewPopups = new ArrayList<WebView>();

    this.setup();
  }

  @Override
  public void onBackPressed() {
    WebView webview = findViewById(R.id.payments_webview);

    if (mWebviewPopups.size() > 0) {
      WebView currentPopup = mWebviewPopups.remove(mWebviewPopups.size() - 1);

      Animation slideRight = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.slide_out_right);
      slideRight.setStartOffset(0);
      currentPopup.startAnimation(slideRight);
      // The view is hidden and removed right after its slide-out animation is started.
      currentPopup.setVisibility(View.GONE);

      RelativeLayout layout = findViewById(R.id.payments_layout);
      layout.removeView(currentPopup);
    } else if (webview.canGoBack()) {
      webview.goBack();
    } else {
      super.onBackPressed();
    }
  }
}

/*
 * Shared constants: permission request codes, server hosts and URL paths, file names in app
 * storage, the account and token types, broadcast action names, and preference file names.
 */
package io.pelmevex.android;

public class Constants {

  /**
   * The permission request codes are distinct values, so their results can be told apart.
   */
  public static final int PERM_ACCESS_GEOLOCATION = 99;
  public static final int PERM_READ_EXTERNAL_STORAGE = 98;
  public static final int PERM_ACCESS_FINE_LOCATION = 100;

  public static final String centralServer = "accounts.service.example";
  /**
   * Scheme that BizPaymentsActivity compares with the origin of WebView permission requests.
   */
  public static final String httpScheme = "https";
  public static final String domainName = "service.example";
  public static final String deviceIdFile = ".device.id";
  public static final String bizz_io_sock_path = "/biz/socket.io";

  public static final String bizz_io_sock_ns = "/bizz";

  public static final String authTokenType = "Pelmevex";
  public static final String mobileNumTsFile="mobilenum.ts.json";
  public static final String paymentsTsFile="payments.ts.json";

  /* The account types  */
  public static final String accountType = "io.pelmevex.android";

  public static final String deviceOS = "ANDROID";
  /**
   * Read by BizPaymentsActivity.loginOAuth from the files directory as one "first:rest" pair.
   */
  public static final String oauthLoginFname = "oauth-login.txt";
  /**
   * Billing host that BizPaymentsActivity uses for the cookie lookup, the payments URL and the
   * permission origin check.
   */
  public static final String billingServer = "billing.service.example";

  public static final String bizAcctsBcast = "io.pelmevex.android.intent.bizAccts";
  public static final String nwChangeBcast = "io.pelmevex.android.intent.nwChange";

  public static final String baseAppDashboardURL = "/pelmevex/base/dashboard";
  public static final String baseSetupUrl = "/pelmevex/base/r/s/setup";
  public static final String appsInfoHelpURL = "/pelmevex/base/r/s/apps_info";

  public static final String BIZ_FIREBASE_TOKEN_FNAME = "fbasetokens.json";

  //Pref-files on the device used for storing location watch preferences
  public static final String locWatchPrefFile = "watch-location-prefs";
  public static final String locWatchPromptsPrefFile = "watch-location-prompts-prefs";

}

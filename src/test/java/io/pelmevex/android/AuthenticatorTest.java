/*
 * Tests the account authenticator through AccountHost, which plays the system's part. Building
 * MainActivity with no account makes an AccountManager addAccount, and startWithoutAccount serves
 * it. The tests then read the login Intent it returns or launch LoginActivity with it.
 * getAuthToken is served directly against accounts added to the shadowed AccountManager. The
 * password, Google and Facebook logins are driven by clicks and by results the tests feed back.
 * Each test begins with TestSupport.freshSession(). The login tests then wait until `main` has
 * started BizAccountActivity, which is why startWithoutAccount keeps the built MainActivity in a
 * field.
 */
package io.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import io.pelmevex.android.services.ServiceParent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The authenticator's addAccount from MainActivity's start, and the logins of its LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {
    /**
     * Robolectric's ShadowAccountManager backs this manager, so the accounts, passwords and tokens
     * set here are the ones the authenticator reads and writes.
     */
    private final AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
    private MainActivity main;

    /** MainActivity with no account, and the Intent the authenticator gave for the AccountManager's addAccount. */
    private Intent startWithoutAccount() throws Exception {
        // setup() runs MainActivity's start, which leaves its addAccount pending in
        // ShadowAccountManager. serveAddAccount then answers it and returns the login Intent, or
        // null when nothing was pending.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return AccountHost.serveAddAccount();
    }

    /**
     * Pops intents off the activity's started queue until one names the class, so every intent it
     * passes over is consumed. Returns false once the queue is empty, which lets TestSupport.await
     * poll it until the start shows up.
     */
    static boolean started(Activity from, Class<?> what) {
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(what.getName())) return true;
        }
        return false;
    }

    @Test
    public void addAccountGivesTheLoginIntentWithOneRegisteredDevice() throws Exception {
        TestSupport.freshSession();
        Intent login = startWithoutAccount();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Constants.accountType, login.getStringExtra(LoginActivity.ARG_ACCOUNT_TYPE));
        assertEquals(Constants.authTokenType, login.getStringExtra(LoginActivity.ARG_AUTH_TYPE));
        assertTrue(login.getBooleanExtra(LoginActivity.ARG_IS_NEW_ACCOUNT, false));
        assertNotNull(login.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
        String deviceId = login.getStringExtra(LoginActivity.ARG_DEVICE_ID);
        // The device id in the Intent must be the same one the backend logged as registered.
        assertTrue(TestSupport.backendLog().contains("device registered {\"id\":\"" + deviceId + "\""));
        // A second start with no account must carry the same device id, so the first registration
        // is reused and not repeated.
        assertEquals(deviceId, startWithoutAccount().getStringExtra(LoginActivity.ARG_DEVICE_ID));
    }

    @Test
    public void getAuthTokenLogsInWithTheStoredPasswordElseAsksForALogin() throws Exception {
        TestSupport.freshSession();
        Context app = RuntimeEnvironment.getApplication();
        Account account = new Account("device@example.com", Constants.accountType);
        // The stored password is wrong, so the authenticator cannot log in and answers with a
        // KEY_INTENT for LoginActivity instead of a token.
        am.addAccountExplicitly(account, "not-the-password", null);
        Intent login = AccountHost.getAuthToken(app, account, Constants.authTokenType)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // With the right password stored, the same call now returns KEY_AUTHTOKEN, and the
        // session's user becomes the account's name.
        am.setPassword(account, "secret1");
        assertNotNull(AccountHost.getAuthToken(app, account, Constants.authTokenType)
                .getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("device@example.com", ServiceParent.getCurrentUser());
    }

    @Test
    public void loginFromTheAuthenticatorsIntentAddsTheAccount() throws Exception {
        TestSupport.freshSession();
        Intent intent = startWithoutAccount();
        // Launched with the authenticator's Intent, LoginActivity carries the response, account
        // type and device id extras that the first test checks.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.useremail)).setText("email@example.com");
        ((TextView) login.findViewById(R.id.userpassword)).setText("secret1");
        login.findViewById(R.id.login_button).performClick();
        // The login's result reaches the addAccount callback that AccountHost posts to the main
        // looper. Only after that does MainActivity go on to the business list, so the test waits
        // for that start.
        TestSupport.await("the business list", () -> started(main, BizAccountActivity.class));
        Account account = am.getAccountsByType(Constants.accountType)[0];
        assertEquals("email@example.com", account.name);
        // The new account keeps, as user data, the device id handed out in the addAccount Intent.
        assertEquals(intent.getStringExtra(LoginActivity.ARG_DEVICE_ID), am.getUserData(account, "deviceId"));
        assertNotNull(am.peekAuthToken(account, Constants.authTokenType));
    }

    /** Clicks the sign-in button and answers the sign-in's Intent with the result. */
    private static void signIn(LoginActivity login, int button, int resultCode, Intent result) {
        // Starting a sign-in hides the password login button, so the form can't be used twice at
        // once.
        login.findViewById(button).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.login_button).getVisibility());
        // Answers the activity-for-result that the click started with the given code and data.
        // This fails if the click started none.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, resultCode, result);
    }

    /**
     * Checks that an OAuth login ended like a password login: the business list opened and
     * LoginActivity finished. It also checks that oauth-login.txt holds "provider:token" exactly
     * and that the session's user is the expected email.
     */
    private void assertOAuthLogin(LoginActivity login, String file, String email) throws Exception {
        TestSupport.await("the business list", () -> started(main, BizAccountActivity.class));
        assertTrue(login.isFinishing());
        // The authenticator gets a result, not a cancel.
        assertNotNull(ReflectionHelpers.getField(login, "mResultBundle"));
        assertEquals(file, new String(Files.readAllBytes(new File(login.getFilesDir(), "oauth-login.txt").toPath())));
        assertEquals(email, ServiceParent.getCurrentUser());
    }

    @Test
    public void googleAccountLogsInThroughOAuth() throws Exception {
        TestSupport.freshSession();
        // A com.google account on the device holds a token for the profile scope. The login file
        // must later show it as "google:gmail-google-token".
        Account google = new Account("gmail@gmail.com", "com.google");
        am.addAccountExplicitly(google, null, null);
        am.setAuthToken(google, "oauth2:https://www.googleapis.com/auth/userinfo.profile", "gmail-google-token");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, startWithoutAccount()).setup().get();

        // A canceled sign-in must bring back both the login button and the OAuth section, so the
        // user can try again.
        signIn(login, R.id.google_signin, Activity.RESULT_CANCELED, new Intent());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_oauth_section).getVisibility());

        // The OK result names the chosen Google account by its email.
        signIn(login, R.id.google_signin, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInAccount.EXTRA_EMAIL, google.name));
        assertOAuthLogin(login, "google:gmail-google-token", "gmail@example.com");
    }

    @Test
    public void facebookTokenLogsInThroughOAuth() throws Exception {
        TestSupport.freshSession();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, startWithoutAccount()).setup().get();

        signIn(login, R.id.facebook_signin, Activity.RESULT_CANCELED, new Intent());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_oauth_section).getVisibility());

        // Facebook's OK result carries the access token itself, and the login file must record it
        // under the facebook prefix.
        signIn(login, R.id.facebook_signin, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "social-facebook-token"));
        assertOAuthLogin(login, "facebook:social-facebook-token", "social@example.com");
    }
}

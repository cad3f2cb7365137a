/*
 * Decides where the app goes at start. onCreate makes sure NotifierService is running, then tries
 * a stored OAuth login from the private file; failing that, with no account of the app's type it
 * asks AccountManager to add one, and with an account it logs in using that account's stored
 * password, device id and auth token. OnAccountAddComplete handles the add-account result by
 * logging in again or going straight on, and a failed stored OAuth login deletes the file and
 * falls back to adding an account. Each successful path ends in launchBizAccountView, which opens
 * BizAccountActivity when notifications are enabled and AdviceNotificationEnabled otherwise, then
 * finishes this activity.
 */
package io.pelmevex.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import io.pelmevex.android.services.AuthService;
import io.pelmevex.android.services.LocationUpdatesService;
import io.pelmevex.android.services.NotifierService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class MainActivity extends Activity {

    final Activity mContext = this;

    /**
     * A result whose ARG_IS_NEW_ACCOUNT is false goes straight on; true runs login() with the
     * newly stored account. getBoolean returns false when the key is absent, so a result without
     * the flag counts as an existing account. Other errors only show their message in a toast.
     */
    private class OnAccountAddComplete implements
            AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> value) {
            try {
                Bundle bundle = value.getResult();
                if (!bundle.getBoolean(LoginActivity.ARG_IS_NEW_ACCOUNT)) {
                    launchBizAccountView();
                } else {
                    login();
                }

            } catch (OperationCanceledException e) {
                // cancelled: continue only if an OAuth login was stored in oauth-login.txt
                File oauth_file = new File(mContext.getFilesDir(), Constants.oauthLoginFname);
                if (oauth_file.exists()) {
                    launchBizAccountView();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean isMyServiceRunning(Class<NotifierService> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts NotifierService only when the Utils check does not find it running, so a repeated
     * launch does not start it again.
     */
    private void checkAndLaunchNotifierService() {
        if (!Utils.isMyServiceRunning(this, NotifierService.class)) {
            System.out.println("Notifier service is not started yet");
            Intent intent = new Intent(this, NotifierService.class);
            this.startService(intent);
        } else {
            System.out.println("Notifier service is started already");
        }
    }

    private void launchBizAccountView() {
        if (NotificationUtils.isNotificationEnabled(mContext)) {
            final Intent intent = new Intent(this, BizAccountActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, AdviceNotificationEnabled.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Uses the first account of the type, so at least one must exist; onCreate calls this only
     * when accounts were found, and OnAccountAddComplete only after one was added. error starts as
     * "Unable to read tokens" and keeps that value if fetching the token throws, becomes null when
     * AuthService.login succeeds, or becomes that call's exception message. On an error the user
     * gets a toast and stays on this screen.
     */
    private void login() {
        final AccountManager am = AccountManager.get(this);
        final Account[] accts = am.getAccountsByType(Constants.accountType);
        final String email = accts[0].name;
        final String password = am.getPassword(accts[0]);
        final String device_id = am.getUserData(accts[0], "deviceId");

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                String error = "Unable to read tokens";
                try {
                    // getResult blocks until AccountManager answers, so it must stay in the
                    // background step.
                    Bundle res = am.getAuthToken(accts[0], Constants.authTokenType, new Bundle(), mContext, null, null).getResult();
                    String token = res.getString(AccountManager.KEY_AUTHTOKEN);

                    try {
                        AuthService.login(email, password, device_id, token);
                        error = null;
                    } catch (Exception e) {
                        error = e.getMessage();
                    }
                } catch (Exception e1) {
                    // token could not be read; keep the default error
                }
                return error;
            }

            @Override
            protected void onPostExecute(String error) {
                if (error != null) {
                    Toast.makeText(getBaseContext(), error, Toast.LENGTH_SHORT).show();
                } else {
                    launchBizAccountView();
                }
            }
        }.execute("");
    }

    /**
     * Reads the whole file, splits it on the first colon into provider and token and starts a
     * background AuthService.loginOAuth call, returning true as soon as that task is started.
     * Content without a colon returns false and keeps the file; a read failure deletes it and
     * returns false. If the server rejects the token, the file is deleted and the add-account flow
     * starts.
     */
    private boolean loginOAuth(final File oauth_file) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(oauth_file));
            char[] chars = new char[(int) oauth_file.length()];
            reader.read(chars, 0, chars.length);
            reader.close();

            // For example "google:tok" gives "google" and "tok"; "google" alone gives one part and
            // the method returns false.
            final String[] parts = new String(chars).split(":", 2);
            if (parts.length != 2) return false;

            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... strings) {
                    String error = null;
                    try {
                        AuthService.loginOAuth(parts[0], parts[1]);
                    } catch (Exception e) {
                        error = e.getMessage();
                    }
                    return error;
                }

                @Override
                protected void onPostExecute(String error) {
                    if (error != null) {
                        oauth_file.delete();
                        amAddAccount(AccountManager.get(mContext));
                    } else {
                        launchBizAccountView();
                    }
                }
            }.execute("");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            oauth_file.delete();
        }
        return false;
    }

    /**
     * Passing the activity lets AccountManager start the authenticator's own screen; the result
     * arrives in OnAccountAddComplete.
     */
    private void amAddAccount(final AccountManager am) {
        am.addAccount(
                Constants.accountType,
                Constants.authTokenType,
                null,
                new Bundle(),
                mContext,
                new OnAccountAddComplete(),
                null
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Window window = getWindow();

        window.setFormat(PixelFormat.RGBA_8888);

        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        final AccountManager am = AccountManager.get(this);
        final Account[] accts = am.getAccountsByType(Constants.accountType);

        checkAndLaunchNotifierService();

        File oauth_file = new File(getFilesDir(), Constants.oauthLoginFname);
        // When the stored OAuth login was started, onCreate returns here, so
        // LocationUpdatesService.initWatchers below is not reached on that path.
        if (oauth_file.exists() && this.loginOAuth(oauth_file)) {
            return;
        }

        if (accts.length == 0) {
            amAddAccount(am);
        } else {
            login();
        }
        LocationUpdatesService.initWatchers(this);
    }
}

/*
 * Plugs into Android's AccountManager for this app's account type. addAccount, and any token
 * request that fails, hand back an intent for LoginActivity carrying the account type, token type,
 * device id and the response to report to. getAuthToken first tries the token the AccountManager
 * caches, then logs in with the stored password and caches the result. The device id comes from a
 * file in app storage, which is made and registered with the server when first needed.
 */
package io.pelmevex.android;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.pelmevex.android.services.AuthService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The authenticator of the account type io.pelmevex.android. Adding an account opens LoginActivity; a token is
 * the stored one, else the one a login with the stored password gives.
 */
public class PelmevexAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used for the AccountManager, the login intent and the files directory.
     */
    private final Context mContext;

    public PelmevexAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // Getting the id may register a new device over the network, so adding an account can fail
        // with NetworkErrorException before any login screen shows.
        Intent intent = loginIntent(response, accountType, authTokenType, getDeviceId());
        intent.putExtra(LoginActivity.ARG_IS_NEW_ACCOUNT, true);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        AccountManager am = AccountManager.get(mContext);
        // This is null when the account has no stored device id, and then the login and the login
        // intent get null too.
        String deviceId = am.getUserData(account, "deviceId");
        String authToken = am.peekAuthToken(account, authTokenType);

        // A cached token is returned as is, with no server call.
        if (authToken == null) {
            String password = am.getPassword(account);
            if (password != null) {
                try {
                    authToken = AuthService.login(account.name, password, deviceId);
                    if (authToken != null) {
                        // Cached so the next request is answered by peekAuthToken.
                        am.setAuthToken(account, authTokenType, authToken);
                    }
                } catch (Exception e) {
                    // A failed login is only logged; the token stays null and leads to the login
                    // intent below.
                    e.printStackTrace();
                }
            }
        }

        Bundle bundle = new Bundle();
        if (authToken != null) {
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        } else {
            // With KEY_INTENT in place of a token, the AccountManager has the caller show the
            // login screen.
            bundle.putParcelable(AccountManager.KEY_INTENT,
                    loginIntent(response, account.type, authTokenType, deviceId));
        }
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle bundle = new Bundle();
        // No feature is reported for any account.
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return bundle;
    }

    private Intent loginIntent(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                               String deviceId) {
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(LoginActivity.ARG_ACCOUNT_TYPE, accountType);
        intent.putExtra(LoginActivity.ARG_AUTH_TYPE, authTokenType);
        intent.putExtra(LoginActivity.ARG_DEVICE_ID, deviceId);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return intent;
    }

    /**
     * The id kept in Constants.deviceIdFile; the first time it is made and registered with the accounts server,
     * and kept only once registered.
     */
    private synchronized String getDeviceId() throws NetworkErrorException {
        File file = new File(mContext.getFilesDir(), Constants.deviceIdFile);
        // An empty or unreadable file counts as having no id, so a new one is made.
        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String id = reader.readLine();
                reader.close();
                if (id != null && id.length() > 0) {
                    return id;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The id is registered before it is saved, so a failed registration leaves no file and the
        // next call starts over with a new id.
        String id = Utils.getRandomString(32);
        try {
            AuthService.registerDevice(id);
        } catch (Exception e) {
            throw new NetworkErrorException(e.getMessage());
        }

        try {
            FileWriter writer = new FileWriter(file);
            writer.write(id);
            writer.close();
        } catch (IOException e) {
            // If saving fails, the registered id is still returned, but the next call finds no
            // file and registers another.
            e.printStackTrace();
        }
        return id;
    }
}

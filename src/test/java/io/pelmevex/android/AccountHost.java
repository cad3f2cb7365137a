package io.pelmevex.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.pelmevex.android.services.PelmevexAuthenticatorService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The system AccountManager's part that Robolectric's ShadowAccountManager leaves out, done alike by the tests
 * and the start: binding PelmevexAuthenticatorService, calling its addAccount and starting the Intent it returns
 * (the login's result then goes to the caller's callback), and getAuthToken through the authenticator.
 */
public final class AccountHost {
    private AccountHost() {}

    /**
     * What the system knows from the manifest: the authenticator of Constants.accountType. The system, the
     * authenticator's caller, holds ACCOUNT_MANAGER.
     */
    public static void register(Context ctx) {
        Application app = (Application) ctx.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        shadowOf(AccountManager.get(app)).addAuthenticator(Constants.accountType);
    }

    /**
     * Serves the AccountManager.addAccount(type, tokenType, features, options, activity, callback, handler) that
     * the app made (ShadowAccountManager only keeps it pending): the authenticator's addAccount, the Intent it
     * returns started from that activity; when the started activity finishes, the callback gets its result or
     * OperationCanceledException, as it gets the authenticator's error. Returns the Intent started, or null when
     * none was (no addAccount pending, or an error).
     */
    public static Intent serveAddAccount() throws Exception {
        Field pending = ShadowAccountManager.class.getDeclaredField("pendingAddFuture");
        pending.setAccessible(true);
        Object future = pending.get(null);
        if (future == null) return null;
        pending.set(null, null);

        Activity activity = (Activity) read(future, "activity");
        register(activity);
        @SuppressWarnings("unchecked")
        AccountManagerCallback<Bundle> callback = (AccountManagerCallback<Bundle>) read(future, "callback");
        Session session = new Session(activity, callback);
        bind().addAccount(session, (String) read(future, "accountType"), Constants.authTokenType, null,
                shadowOf(AccountManager.get(activity)).getNextAddAccountOptions());
        return session.started;
    }

    /**
     * AccountManager.getAuthToken as the system serves it when it holds no token: the authenticator's answer
     * (KEY_AUTHTOKEN, kept in the AccountManager, or KEY_INTENT for a login).
     */
    public static Bundle getAuthToken(Context ctx, Account account, String authTokenType) throws Exception {
        register(ctx);
        Session session = new Session(null, null);
        bind().getAuthToken(session, account, authTokenType, new Bundle());
        if (session.error != null) throw session.error;
        String token = session.result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token != null) AccountManager.get(ctx).setAuthToken(account, authTokenType, token);
        return session.result;
    }

    private static IAccountAuthenticator bind() {
        return IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(PelmevexAuthenticatorService.class)
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    private static Object read(Object obj, String name) throws Exception {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                // declared in a superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The system's session with the authenticator, answering the app's AccountManagerFuture. */
    private static final class Session extends IAccountAuthenticatorResponse.Stub
            implements AccountManagerFuture<Bundle> {
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        Intent started;
        Bundle result;
        Exception error;

        Session(Activity activity, AccountManagerCallback<Bundle> callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onResult(Bundle bundle) {
            Intent intent = bundle == null ? null : bundle.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) {
                started = intent;
                activity.startActivity(intent);
                return;
            }
            result = bundle;
            done();
        }

        @Override
        public void onRequestContinued() {}

        @Override
        public void onError(int code, String message) {
            if (code == AccountManager.ERROR_CODE_CANCELED) error = new OperationCanceledException(message);
            else if (code == AccountManager.ERROR_CODE_NETWORK_ERROR) error = new IOException(message);
            else error = new AuthenticatorException(message);
            done();
        }

        private void done() {
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.run(this));
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            if (error instanceof OperationCanceledException) throw (OperationCanceledException) error;
            if (error instanceof IOException) throw (IOException) error;
            if (error != null) throw (AuthenticatorException) error;
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException, AuthenticatorException {
            return getResult();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return result != null || error != null;
        }
    }
}

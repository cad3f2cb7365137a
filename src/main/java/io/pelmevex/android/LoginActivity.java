/*
 * Runs the account-authenticator screen where a user signs in or registers with email and
 * password, or signs in through Google or Facebook, and returns the outcome to the AccountManager
 * caller. onCreate sets up the Google client and the Facebook callback, then setLoginContent puts
 * in the login form; setRegisterAccountContent swaps in the register form, and the form field
 * records which one is shown so the view-toggling helpers touch the matching widgets. Email login
 * and registration run on AsyncTasks: the background step builds a result Intent, with an error
 * extra on failure, and onPostExecute hands it to accountPostExecute on the UI thread. A
 * successful registration chains into login. OAuth logins store "provider:token" in a private file
 * and finish with RESULT_OK.
 */
package io.pelmevex.android;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import io.pelmevex.android.services.AuthService;
import io.pelmevex.android.services.UserService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class LoginActivity extends AccountAuthenticatorActivity {

    /**
     * Public keys for Intent and result extras shared with callers; MainActivity reads
     * ARG_IS_NEW_ACCOUNT back from the authenticator result bundle, so renaming a value breaks
     * that exchange.
     */
    public final static String ARG_AUTH_TOKEN = "auth_token";
    public final static String ARG_ACCOUNT_EMAIL = "account_name";
    public final static String ARG_PASSWORD = "password";
    public final static String ARG_IS_NEW_ACCOUNT = "is_new_account";
    public final static String ARG_ACCOUNT_TYPE = "account_type";
    public final static String ARG_AUTH_TYPE = "auth_type";
    public final static String ARG_DEVICE_ID = "device_id";
    /**
     * Present only on a failed background step; every onPostExecute here branches on whether this
     * key exists, not on its value.
     */
    private static final String ARG_ERROR = "error";
    private AccountManager accountManager;

    private CallbackManager fbCallbackManager;
    /**
     * Holds "login" or "register" and is set last in setLoginContent and
     * setRegisterAccountContent; restoreViews, changeLoadingViews and accountPostExecute call
     * equals on it, so they need one of those methods to have run first, which onCreate ensures.
     */
    private String form;
    private String menuState;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that onActivityResult uses to route Google sign-in results; every other request
     * code goes to the Facebook callback manager.
     */
    private int RC_GOOGLE_SIGN_IN = 9001;
    private int RC_FACEBOOK_SIGN_IN = 9002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts all StrictMode thread-policy checks for the UI thread this runs on, so disk or
        // network calls made on it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        accountManager = AccountManager.get(getBaseContext());

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Created before the callback is registered on it below; onActivityResult forwards
        // non-Google results here so that LoginManager results reach handleFacebookSignin.
        fbCallbackManager = CallbackManager.Factory.create();

        // Must come before setLoginContent, which inflates the form into android.R.id.content next
        // to this layout's view: the layout is child 0 and the current form child 1.
        setContentView(R.layout.activity_login);

        LoginManager.getInstance().registerCallback(fbCallbackManager,
            handleFacebookSignin()
        );

        setLoginContent();
    }

    /**
     * Looks the buttons up through the activity, so it only works after a form containing
     * google_signin and facebook_signin is inflated; both content methods call it after inflating,
     * rebinding the listeners to the new views.
     */
    private void registerOAuthHandlers() {

        View view = findViewById(R.id.google_signin);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleSignin();
            }
        });

        view = findViewById(R.id.facebook_signin);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookSignIn();
            }
        });
    }

    /**
     * The background step calls AuthService.login; on success it fills a bundle with account type,
     * email, password, the token when there is one, and new-account false, and any exception
     * becomes ARG_ERROR holding its message. onPostExecute lets accountPostExecute show the error
     * or set the authenticator result, then either restores the buttons and stays open, or
     * finishes so the result reaches the caller.
     */
    private void login(final String email, final String password, final String account_type, final String device_id, final TextView status_msg) {
        new AsyncTask<String, Void, Intent>() {
            @Override
            protected Intent doInBackground(String... strings) {
                String authToken = null;

                Bundle data = new Bundle();
                try {
                    authToken = AuthService.login(email, password, device_id);
                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, account_type);
                    data.putString(AccountManager.KEY_ACCOUNT_NAME, email);
                    data.putString(AccountManager.KEY_PASSWORD, password);
                    data.putBoolean(ARG_IS_NEW_ACCOUNT, false);
                    // A null token leaves KEY_AUTHTOKEN out, and accountPostExecute then skips
                    // setAuthToken.
                    if (authToken != null) {
                        data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Even if the message is null the key is still put into the bundle, so
                    // hasExtra reports a failure and the error path is taken.
                    data.putString(ARG_ERROR, e.getMessage());
                }

                final Intent res = new Intent();
                res.putExtras(data);
                return res;
            }

            @Override
            protected void onPostExecute(final Intent intent) {
                accountPostExecute(intent, device_id, status_msg);
                if (intent.hasExtra(ARG_ERROR)) {
                    restoreViews();
                    return;
                }
                finish();
            }
        }.execute();
    }

    /**
     * Reads the form, hides the button and the OAuth section, shows the progress bar and starts
     * login; unlike the register handler it does not check for empty fields before sending them.
     */
    private void registerLoginButtonClickHandler(View view) {
        final Button login_button = view.findViewById(R.id.login_button);
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView status_msg = findViewById(R.id.status_msg);
                status_msg.setVisibility(View.GONE);
                String email = ((TextView)findViewById(R.id.useremail)).getText().toString();
                String password = ((TextView)findViewById(R.id.userpassword)).getText().toString();
                // Account type and device id come from the Intent that started this activity, not
                // from the form.
                final String account_type = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);
                final String device_id = getIntent().getStringExtra(ARG_DEVICE_ID);

                View progressbar = findViewById(R.id.login_progressbar);
                 login_button.setVisibility(View.GONE);
                progressbar.setVisibility(View.VISIBLE);
                findViewById(R.id.login_oauth_section).setVisibility(View.GONE);
                login(email, password, account_type, device_id, status_msg);
            }
        });
    }

    /**
     * On failure shows the message and re-shows the OAuth section of the current form. On success
     * builds an Account from the result extras; only when the launching Intent has
     * ARG_IS_NEW_ACCOUNT set does it store the account with its password and deviceId user data,
     * and it stores the token only when both token and auth type exist. The flag is read from
     * getIntent(), not from the result bundle. The result extras are then handed to the
     * authenticator and to setResult, so the caller sees this bundle's ARG_IS_NEW_ACCOUNT.
     */
    private final void accountPostExecute(final Intent intent, final String deviceId, final TextView statusMsg) {
        if (intent.hasExtra(ARG_ERROR)) {
            statusMsg.setText(intent.getStringExtra(ARG_ERROR));
            statusMsg.setVisibility(View.VISIBLE);
            if (this.form.equals("login")) {
                findViewById(R.id.login_oauth_section).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.register_oauth_section).setVisibility(View.VISIBLE);
            }
        } else {
            final String email = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            String password  = intent.getStringExtra(AccountManager.KEY_PASSWORD);
            String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
            final Account account = new Account(email, accountType);
            if (getIntent().getBooleanExtra(ARG_IS_NEW_ACCOUNT, false)) {
                Bundle userdata = new Bundle();
                // MainActivity.login reads this value back with getUserData under the same
                // "deviceId" key, so both names must match.
                userdata.putString("deviceId", deviceId);
                accountManager.addAccountExplicitly(account, password, userdata);
                if (authToken != null && getIntent().getStringExtra(ARG_AUTH_TYPE) != null) {
                    accountManager.setAuthToken(
                            account,
                            getIntent().getStringExtra(ARG_AUTH_TYPE),
                            authToken
                    );
                }
            }
            setAccountAuthenticatorResult(intent.getExtras());
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * Checks email, then password, then name, and stops at the first empty one with its own
     * message and restoreViews. Otherwise it calls UserService.registerUser in the background. On
     * success it passes the result to accountPostExecute and then runs login with the same
     * credentials, which authenticates again and finishes the activity. On failure it shows a
     * generic message and puts the button back.
     */
    private void registerRegisterButtonClickHandler(final View content) {
            final Button register_button = content.findViewById(R.id.register_button);

            register_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ProgressBar progress = content.findViewById(R.id.register_progressbar);
                    progress.setVisibility(View.VISIBLE);
                    findViewById(R.id.register_oauth_section).setVisibility(View.GONE);
                    final TextView status_msg = findViewById(R.id.status_msg);
                    status_msg.setVisibility(View.GONE);
                    final String password = ((TextView)findViewById(R.id.userpassword)).getText().toString();
                    final String email = ((TextView)findViewById(R.id.useremail)).getText().toString();
                    final String name = ((TextView) findViewById(R.id.username)).getText().toString();
                    final String account_type = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);
                    final String device_id = getIntent().getStringExtra(ARG_DEVICE_ID);

                    // Only the first failing check is reported: with email and password both
                    // empty, the user sees "Email is mandatory" alone, and restoreViews hides the
                    // progress bar shown above.
                    if (email.length() == 0) {
                        status_msg.setVisibility(View.VISIBLE);
                        status_msg.setText("Email is mandatory");
                        restoreViews();
                        return;
                    }

                    if (password.length() == 0) {
                        status_msg.setVisibility(View.VISIBLE);
                        status_msg.setText("Password is mandatory");
                        restoreViews();
                        return;
                    }

                    if (name.length() == 0) {
                        status_msg.setVisibility(View.VISIBLE);
                        status_msg.setText("Name is mandatory");
                        restoreViews();
                        return;
                    }

                    // The button is hidden only now, after validation passed, so a rejected form
                    // leaves it usable.
                    progress.setVisibility(View.VISIBLE);
                    register_button.setVisibility(View.GONE);

                    new AsyncTask<String, Void, Intent>() {
                        @Override
                        protected Intent doInBackground(String... strings) {
                            String authToken = null;

                            Bundle data = new Bundle();
                            try {
                                authToken = UserService.registerUser(email, password, name, device_id);
                                data.putString(AccountManager.KEY_ACCOUNT_TYPE, account_type);
                                data.putString(AccountManager.KEY_ACCOUNT_NAME, email);
                                data.putBoolean(ARG_IS_NEW_ACCOUNT, true);
                                data.putString(AccountManager.KEY_PASSWORD, password);
                                if (authToken != null) {
                                    data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                data.putString(ARG_ERROR, e.getMessage());
                            }

                            final Intent res = new Intent();
                            res.putExtras(data);
                            return res;
                        }

                        @Override
                        protected void onPostExecute(final Intent i) {
                            accountPostExecute(i, device_id, status_msg);
                            // login's own onPostExecute calls accountPostExecute again with a
                            // bundle whose ARG_IS_NEW_ACCOUNT is false, so that later result
                            // replaces the one set just now and is what the caller finally
                            // receives.
                            if (!i.hasExtra(ARG_ERROR)) {
                                login(email, password, account_type, device_id, status_msg);
                            } else {
                                // Replaces the exception text that accountPostExecute put in
                                // status_msg; the register OAuth section was already re-shown
                                // there, so only the progress bar and button are reset here.
                                status_msg.setText("Failed to register account. Please try again!");
                                status_msg.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.GONE);
                                register_button.setVisibility(View.VISIBLE);
                            }
                        }
                    }.execute();
                }
            });
    }

    /**
     * The "register" link on the login form swaps in the registration form.
     */
    private void registerRegisterAccountClickHandler(View content) {
        View v = content.findViewById(R.id.register);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRegisterAccountContent();
            }
        });
    }

    /**
     * The "login" link on the register form finishes the activity when an account of
     * Constants.accountType already exists; finishing without an authenticator result reports a
     * cancel to the caller. With no account it swaps back to the login form.
     */
    private void registerLoginClickHandler(View content) {
        View v = content.findViewById(R.id.login);
        final LoginActivity context = this;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountManager accountManager = AccountManager.get(context);
                Account[] accts = accountManager.getAccountsByType(Constants.accountType);
                if (accts.length > 0) {
                    finish();
                } else {
                    setLoginContent();
                }
            }
        });
    }

    /**
     * Removes the form shown before, inflates content_login attached to the content root, wires
     * its handlers and records the form last.
     */
    private void setLoginContent() {
        this.menuState = "login";
        invalidateOptionsMenu();
        ViewGroup layout = findViewById(android.R.id.content);
        // Only child 1, the previously inflated form, is removed and child 0 stays, so switching
        // forms back and forth never stacks them.
        if (layout.getChildCount() > 1) {
            layout.removeViewAt(1);
        }
        View content = getLayoutInflater().inflate(R.layout.content_login, layout, true);
        registerLoginButtonClickHandler(content);
        registerRegisterAccountClickHandler(content);
        registerOAuthHandlers();
        this.form = "login";
    }

    private void setRegisterAccountContent() {
        this.menuState = "login";
        invalidateOptionsMenu();
        ViewGroup layout = findViewById(android.R.id.content);
        if (layout.getChildCount() > 1) {
            layout.removeViewAt(1);
        }
        // Same swap as setLoginContent but with the registration layout and its two handlers.
        View content = getLayoutInflater().inflate(R.layout.content_register_account, layout, true);
        registerRegisterButtonClickHandler(content);
        registerLoginClickHandler(content);
        registerOAuthHandlers();
        this.form = "register";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google results come back as a Task that handleGoogleSignInResult unwraps; every other
        // request code is passed to the Facebook callback manager.
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        } else {
            fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called from the background step of both OAuth flows after the server accepted the token.
     * Overwrites the file with "provider:token", which MainActivity.loginOAuth later splits on the
     * first colon, then reports RESULT_OK and finishes. If writing throws, no result is set and
     * the activity stays open.
     */
    private void updateOauthLoginFile(String provider, String token) {
        File oauth_login_file = new File(getFilesDir(), Constants.oauthLoginFname);
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(oauth_login_file));
            // For example "facebook" and a token "a:b" give "facebook:a:b", which splits back into
            // "facebook" and "a:b"; a colon in the provider name would break that split.
            writer.write(provider + ":" + token);
            writer.close();

            // An OAuth login is an existing account's login, as in login(); the extra also gives
            // the authenticator a result rather than a cancel.
            final Intent res = new Intent().putExtra(ARG_IS_NEW_ACCOUNT, false);
            setAccountAuthenticatorResult(res.getExtras());
            setResult(RESULT_OK, res);
            this.finish();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes changeLoadingViews for whichever form is current: the OAuth section and action button
     * are shown again and the progress bar hidden.
     */
    private void restoreViews() {
        if (this.form.equals("login")) {
            findViewById(R.id.login_oauth_section).setVisibility(View.VISIBLE);
            findViewById(R.id.login_button).setVisibility(View.VISIBLE);
            findViewById(R.id.login_progressbar).setVisibility(View.GONE);
        } else {
            findViewById(R.id.register_oauth_section).setVisibility(View.VISIBLE);
            findViewById(R.id.register_button).setVisibility(View.VISIBLE);
            findViewById(R.id.register_progressbar).setVisibility(View.GONE);
        }
    }

    /**
     * Asks AccountManager for an OAuth2 profile-scope token for the signed-in Google account,
     * passing this activity so any consent screen can be shown. The background step waits for that
     * token, sends it to AuthService.loginOAuth and stores it through updateOauthLoginFile, which
     * finishes the activity. Any exception returns "Unable to login", and an empty string means
     * success; onPostExecute restores the views either way and shows a toast only when there is a
     * message.
     */
    private void getGoogleAccountAccessToken(final Account account) {
        final AccountManagerFuture<Bundle> amf = accountManager.getAuthToken(
                account,
                "oauth2:https://www.googleapis.com/auth/userinfo.profile",
                null,
                this,
                null,
                null
        );

        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... strings) {
                try {
                    // getResult blocks until the token arrives, which is why it runs in
                    // doInBackground rather than on the UI thread.
                    Bundle res = amf.getResult();
                    String token = res.getString(AccountManager.KEY_AUTHTOKEN);
                    AuthService.loginOAuth("google", token);
                    updateOauthLoginFile("google", token);
                } catch (Exception e) {
                    e.printStackTrace();
                    return "Unable to login";
                }
                return "";
            }

            @Override
            protected void onPostExecute(String response) {
                restoreViews();
                if (response.length() > 0) Toast.makeText(LoginActivity.this, response, Toast.LENGTH_LONG).show();
            }
        }.execute("");
    }

    /**
     * getResult(ApiException.class) throws when sign-in failed or was cancelled; in that case the
     * status line is hidden, the views restored and a toast shown. On success the underlying
     * Android Account is passed on to fetch an access token.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.w("auth", "Successfully logged in to google account - " + account.getDisplayName());
            getGoogleAccountAccessToken(account.getAccount());
        } catch (ApiException e) {
            e.printStackTrace();
            findViewById(R.id.status_msg).setVisibility(View.GONE);
            restoreViews();
            Toast.makeText(this,"Unable to login", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * onSuccess follows the same background pattern as the Google flow, but takes the token
     * directly from the Facebook login result; onCancel and onError only restore the views, with
     * no message for the user.
     */
    private FacebookCallback<LoginResult> handleFacebookSignin() {
        return new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                Log.w("auth", "Facebook Callback called - success");
               new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... strings) {
                        try {
                            String token = loginResult.getAccessToken().getToken();
                            AuthService.loginOAuth("facebook", token);
                            updateOauthLoginFile("facebook", token);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return "Unable to login";
                        }
                        return "";
                    }

                    @Override
                    protected void onPostExecute(String response) {
                        restoreViews();
                        if (response.length() > 0) Toast.makeText(LoginActivity.this, response, Toast.LENGTH_LONG).show();
                    }
                }.execute("");
            }

            @Override
            public void onCancel() {
                Log.w("auth", "Facebook Callback called - cancel");
                restoreViews();
            }

            @Override
            public void onError(FacebookException error) {
                Log.w("auth", "Facebook Callback called - error - " + error.getMessage());
                restoreViews();
            }
        };
    }

    private void changeLoadingViews() {
        if (this.form.equals("login")) {
            findViewById(R.id.login_oauth_section).setVisibility(View.GONE);
            findViewById(R.id.login_button).setVisibility(View.GONE);
            findViewById(R.id.login_progressbar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.register_oauth_section).setVisibility(View.GONE);
            findViewById(R.id.register_button).setVisibility(View.GONE);
            findViewById(R.id.register_progressbar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the Google account picker under RC_GOOGLE_SIGN_IN and switches the current form to
     * its loading state at once; handleGoogleSignInResult or the token task restores it.
     */
    private void googleSignin() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
        findViewById(R.id.status_msg).setVisibility(View.GONE);
        changeLoadingViews();
    }

    /**
     * Asks only for the "email" permission; the outcome comes back through onActivityResult, the
     * callback manager and the callback built in handleFacebookSignin.
     */
    private void facebookSignIn() {
        LoginManager.getInstance().logIn(this, Arrays.asList("email"));
        changeLoadingViews();
    }
}

// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google sign-in, a sign-in service: a plain stand-in).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Gives the Intent that asks the sign-in host to sign a Google account in. The host answers with
 * a result Intent carrying GoogleSignInAccount.EXTRA_EMAIL (and EXTRA_DISPLAY_NAME), or none.
 */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** boolean extra: whether the email is asked for */
    public static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.REQUEST_EMAIL";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_REQUEST_EMAIL, options.requestEmail);
    }
}

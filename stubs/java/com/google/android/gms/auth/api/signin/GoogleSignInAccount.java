// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google sign-in, a sign-in service: a plain stand-in).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Intent;

/**
 * A signed-in Google account. A sign-in result Intent carries it as two string extras:
 * EXTRA_EMAIL (required) and EXTRA_DISPLAY_NAME.
 */
public class GoogleSignInAccount {
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.ACCOUNT_EMAIL";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.ACCOUNT_DISPLAY_NAME";
    private static final String ACCOUNT_TYPE = "com.google";

    private final String email;
    private final String displayName;

    private GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    /** The account in a sign-in result Intent, or null when there is none. */
    static GoogleSignInAccount fromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null || email.isEmpty()) return null;
        return new GoogleSignInAccount(email, data.getStringExtra(EXTRA_DISPLAY_NAME));
    }

    public String getDisplayName() { return displayName; }

    public Account getAccount() { return new Account(email, ACCOUNT_TYPE); }
}

// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google sign-in, a sign-in service: a plain stand-in).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Entry point of Google sign-in: the client, and the account read from a sign-in result Intent. */
public final class GoogleSignIn {
    /** Status code of a sign-in that was cancelled or gave no account. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    /** The activity is the caller's host; the client needs only the options. */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** An account in the Intent means signed in; otherwise an ApiException with SIGN_IN_CANCELLED. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = GoogleSignInAccount.fromIntent(data);
        if (account != null) return Tasks.forResult(account);
        return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
    }
}

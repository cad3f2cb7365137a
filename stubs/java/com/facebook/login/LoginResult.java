// Stand-in for com.facebook.login.LoginResult (Facebook sign-in, a sign-in service: a plain stand-in).
package com.facebook.login;

import com.facebook.AccessToken;

/** A successful Facebook login. */
public class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() { return accessToken; }
}

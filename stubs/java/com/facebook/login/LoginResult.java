// Stand-in for com.facebook.login.LoginResult (Facebook Android SDK, not served).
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

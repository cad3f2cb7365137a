// Stand-in for com.facebook.AccessToken (Facebook sign-in, a sign-in service: a plain stand-in).
package com.facebook;

/** A Facebook access token as the sign-in gave it. */
public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() { return token; }
}

// Stand-in for com.facebook.AccessToken (Facebook Android SDK, not served).
package com.facebook;

/** A Facebook access token as the sign-in gave it. */
public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() { return token; }
}

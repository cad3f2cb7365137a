// Stand-in for com.facebook.FacebookException (Facebook Android SDK, not served).
package com.facebook;

/** A failure reported by the Facebook sign-in. */
public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}

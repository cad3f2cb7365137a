// Stand-in for com.facebook.FacebookException (Facebook sign-in, a sign-in service: a plain stand-in).
package com.facebook;

/** A failure reported by the Facebook sign-in. */
public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}

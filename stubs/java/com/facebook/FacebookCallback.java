// Stand-in for com.facebook.FacebookCallback (Facebook Android SDK, not served).
package com.facebook;

/** The outcome of a Facebook operation such as login. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);
    void onCancel();
    void onError(FacebookException error);
}

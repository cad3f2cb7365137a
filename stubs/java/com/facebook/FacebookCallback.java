// Stand-in for com.facebook.FacebookCallback (Facebook sign-in, a sign-in service: a plain stand-in).
package com.facebook;

/** The outcome of a Facebook operation such as login. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);
    void onCancel();
    void onError(FacebookException error);
}

// Stand-in for com.facebook.CallbackManager (Facebook sign-in, a sign-in service: a plain stand-in).
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/** Hands an activity result to the callback registered for its request code. */
public interface CallbackManager {
    /** @return true when a registered callback handled the result */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}

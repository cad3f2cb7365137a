/*
 * Android service that returns the binder of a newly created account authenticator on each bind,
 * so the system account framework can reach it.
 */
package io.pelmevex.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.pelmevex.android.PelmevexAuthenticator;

public class PelmevexAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        PelmevexAuthenticator authenticator = new PelmevexAuthenticator(this);
        return authenticator.getIBinder();
    }
}

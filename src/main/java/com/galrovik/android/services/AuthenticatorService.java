/*
 * Creates an AccountAuthenticator once in onCreate and returns that same object's binder from
 * onBind, so every bind to this service reaches the one authenticator built for this service
 * instance.
 */
package com.galrovik.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.galrovik.android.core.AccountAuthenticator;

public class AuthenticatorService extends Service
{
    private final String logTag = "RS.AuthenticatorService";
    private AccountAuthenticator authenticator;

    @Override
    public void onCreate()
    {
        Log.d(logTag, "Created Service Authenticator");
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return authenticator.getIBinder();
    }
}

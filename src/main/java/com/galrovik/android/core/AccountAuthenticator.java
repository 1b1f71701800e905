/*
 * Answers the account manager for the app's account type. Adding an account returns no account
 * directly, but an intent that opens LoginActivity with the caller's response. That activity then
 * reports the result when sign-in ends. Every other operation except the token label throws.
 */
package com.galrovik.android.core;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galrovik.android.activities.LoginActivity;

/**
 * Authenticator of the app's account type; adding an account opens the sign-in form.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator
{
    /**
     * Used only to build the LoginActivity intent.
     */
    private final Context context;

    public AccountAuthenticator(Context context)
    {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options)
    {
        Intent intent = new Intent(context, LoginActivity.class);
        // AccountAuthenticatorActivity reads the response from this extra and answers it when it
        // finishes: with the account it was given, or as cancelled when there is none.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        // A bundle holding KEY_INTENT tells the account manager to start that activity instead of
        // treating the request as done.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
    {
        // Throwing makes these requests fail for the caller.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType)
    {
        // No label for any token type.
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
    {
        throw new UnsupportedOperationException();
    }
}

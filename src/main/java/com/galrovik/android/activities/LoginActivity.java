package com.galrovik.android.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.galrovik.android.R;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.TextCodec;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.UserModel;

import java.util.HashMap;

/**
 * Signs the user in, either by itself with the account stored on the device
 * (extra "type" = "auto") or through the sign-in form. Answers 300 when signed
 * in, 301 when the form should be shown and 400 to go on without signing in.
 * Opened by the account manager to add an account, it answers that request
 * with the account, or as cancelled when left without one.
 */
public class LoginActivity extends AccountAuthenticatorActivity {

	private AccountManager accountManager;
	private EditText emailInput;
	private EditText passwordInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accountManager = AccountManager.get(this);

		// Auto mode sets no layout; it either finishes at once or when the reply comes in.
		if ("auto".equals(getIntent().getStringExtra("type"))) {
			Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));
			if (accounts.length == 0) {
				setResult(301);
				finish();
			} else {
				// The stored password is already the hash and is sent as it is.
				this.signIn(accounts[0].name, accountManager.getPassword(accounts[0]), true);
			}
			return;
		}

		setContentView(R.layout.activity_login);
		emailInput = (EditText) findViewById(R.id.login_email_input);
		passwordInput = (EditText) findViewById(R.id.login_password_input);
	}

	/**
	 * Click handler for the buttons of the form
	 *
	 * @param v the View that was clicked
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_submit_btn:
			String email = emailInput.getText().toString();
			String password = passwordInput.getText().toString();
			if (!AppUtils.isNullOrEmpty(email) && !AppUtils.isNullOrEmpty(password)) {
				this.signIn(email, TextCodec.sha1Hex(email + password), false);
			}
			break;
		case R.id.login_skip_btn:
			setResult(400);
			finish();
			break;
		}
	}

	/**
	 * Sends the sign-in call; a good reply becomes the session's user and the
	 * device's only account of the app's type.
	 *
	 * @param email plain e-mail address
	 * @param hash sha1 of the e-mail and the password
	 * @param auto whether a failure falls back to the form (301) instead of an error dialog
	 */
	private void signIn(final String email, final String hash, final boolean auto) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The e-mail is sent Base64-encoded.
		params.put("email", TextCodec.encodeBase64(email));
		params.put("password", hash);
		new ApiTask("login", "POST", params, new JsonResultListener() {
			@Override
			public void onResult(JsonObject result) {
				// A failed auto sign-in shows no dialog and hands over to the form.
				if (auto && (result == null || result.has("error"))) {
					setResult(301);
					finish();
				} else if (auto || !ApiTask.handleError(LoginActivity.this, result)) {
					UserSession.setUser(new Gson().fromJson(result, UserModel.class));
					Account account = new Account(email, getString(R.string.account_type));
					// Other accounts of this type are removed so only this one is left.
					for (Account other : accountManager.getAccountsByType(account.type)) {
						if (!other.equals(account)) {
							accountManager.removeAccountExplicitly(other);
						}
					}
					// addAccountExplicitly returns false when the account exists, and then only
					// its password is updated.
					if (!accountManager.addAccountExplicitly(account, hash, null)) {
						accountManager.setPassword(account, hash);
					}
					Bundle added = new Bundle();
					added.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
					added.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
					// This answers the account manager when it opened the activity to add an
					// account.
					setAccountAuthenticatorResult(added);
					setResult(300);
					finish();
				}
			}
		}).execute();
	}
}

/*
 * Shows and edits the logged-in user's profile: the avatar, display name, email, password,
 * language and three email-notification switches. populateViews copies the cached user into the
 * views. Each profile change goes through submitUserUpdate, which sends a PUT to "users/<id>" with
 * the user's current fields, replaces the cached user from the response and redraws. Each edit
 * button toggles between a value label and its inputs, and the second click validates and submits.
 * An avatar change runs the image picker, then a multipart upload, then a profile save.
 */
package com.galrovik.android.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.MultipartUploadTask;
import com.galrovik.android.core.TextCodec;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.LanguageRegistry;
import com.galrovik.android.models.UserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

	private final String tag = "RS.SettingsActivity";

	/**
	 * Read once from the session when the activity is built, and replaced after each successful
	 * update. populateViews and the handlers dereference it directly, so a logged-in user must
	 * exist.
	 */
	UserModel user = UserSession.getUser();

	private CircleImageView avatarView;
	/**
	 * Kept so onDestroy can cancel a request that is still running.
	 */
	private ApiTask apiTask;
	/**
	 * Spinner positions are used as indexes into this registry, which works because the adapter is
	 * built from its names in the same order.
	 */
	private LanguageRegistry languages = new LanguageRegistry();
	/**
	 * Kept so onDestroy can cancel an upload that is still running.
	 */
	private MultipartUploadTask imageUploadTask;

	// User Information
	private RelativeLayout emailContainer;
	private RelativeLayout passwordContainer;
	private TextView accountHeader;
	private TextView displayNameValue;
	private TextView emailValue;
	private TextView languageValue;
	private TextView passwordValue;

	private EditText displayNameInput;
	private EditText emailInput;
	private EditText emailPasswordInput;
	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText confirmPasswordInput;
	private Spinner languageSpinner;
	private FrameLayout languageSpinnerContainer;

	// Email Options
	private Switch activitySwitch;
	private Switch digestSwitch;
	private Switch followSwitch;
	
	/**
	 * Shared by the avatar listener and onClick. A click within 1000 ms of the last accepted one
	 * is ignored; for example, a second tap after 400 ms does nothing.
	 */
	private long lastClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		GalroVikApplication.getAnalytics().setCurrentScreen(this, "Settings", null);
		AppUtils.sendTrackingEvent("Settings",
				"/" + UserSession.getLanguage() + "/settings",
				this.getString(R.string.app_name));

		// Find Views
		avatarView = (CircleImageView) this.findViewById(R.id.settings_icon);

		emailContainer = (RelativeLayout) this
				.findViewById(R.id.settings_email_container);
		passwordContainer = (RelativeLayout) this
				.findViewById(R.id.settings_password_container);
		accountHeader = (TextView) this
				.findViewById(R.id.settings_account_header);

		displayNameValue = (TextView) this
				.findViewById(R.id.settings_displayname_value);
		emailValue = (TextView) this.findViewById(R.id.settings_email_value);
		languageValue = (TextView) this
				.findViewById(R.id.settings_language_value);
		passwordValue = (TextView) this
				.findViewById(R.id.settings_password_value);

		displayNameInput = (EditText) this
				.findViewById(R.id.settings_displayname_input);
		emailInput = (EditText) this.findViewById(R.id.settings_email_input);
		emailPasswordInput = (EditText) this
				.findViewById(R.id.settings_email_password_input);

		oldPasswordInput = (EditText) this
				.findViewById(R.id.settings_old_password_input);
		newPasswordInput = (EditText) this
				.findViewById(R.id.settings_new_password_input);
		confirmPasswordInput = (EditText) this
				.findViewById(R.id.settings_confirm_password_input);

		languageSpinner = (Spinner) this
				.findViewById(R.id.settings_language_spinner);
		languageSpinnerContainer = (FrameLayout) this
				.findViewById(R.id.settings_language_spinner_container);

		activitySwitch = (Switch) this
				.findViewById(R.id.settings_activity_switch);
		digestSwitch = (Switch) this.findViewById(R.id.settings_digest_switch);
		followSwitch = (Switch) this.findViewById(R.id.settings_follow_switch);

		// Add Data
		this.populateViews();

		// Assign language Spinner
		int languageIndex = languages.indexOfCode(UserSession.getLanguage());
		int languageNameResId = R.string.english;
		if (languageIndex >= 0) {
			languageNameResId = languages.getNameResId(languageIndex);
		}
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_singleline_item, languages.getNames(this));
		languageSpinner.setAdapter(spinnerAdapter);
		languageSpinner.setSelection(languageIndex);
		languageValue.setText(languageNameResId);

		// Hook up handlers
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Prevent Multiple Clicks
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				
				SettingsActivity.this.pickImage();
			}
		});

		// Each switch flips one flag on the cached user and saves the whole profile straight away.
		activitySwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton switchView,
							boolean isChecked) {
						SettingsActivity.this.user.canEmail.activity = isChecked;
						SettingsActivity.this.saveSettings();
					}
				});
		digestSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton switchView,
							boolean isChecked) {
						SettingsActivity.this.user.canEmail.digest = isChecked;
						SettingsActivity.this.saveSettings();
					}
				});
		followSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton switchView,
							boolean isChecked) {
						SettingsActivity.this.user.canEmail.follow = isChecked;
						SettingsActivity.this.saveSettings();
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only tasks still running are cancelled. Finished or never-started tasks are left alone.
		if (apiTask != null && apiTask.getStatus() == AsyncTask.Status.RUNNING) {
			apiTask.cancel(true);
		}
		if (imageUploadTask != null
				&& imageUploadTask.getStatus() == AsyncTask.Status.RUNNING) {
			imageUploadTask.cancel(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 704:
			if (resultCode == RESULT_OK) {

				Uri uri = data.getData();

				// The picker returns a content URI. The DATA column is queried to turn it into a
				// file path, and if there is no path, nothing is uploaded.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = null;
				if (uri != null) {
					cursor = this.getContentResolver().query(uri,
							filePathColumn, null, null, null);
				}
				String filePath = null;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						filePath = cursor.getString(cursor
								.getColumnIndexOrThrow(filePathColumn[0]));
					}
					cursor.close();
				}
				if (filePath != null) {
					// The extension is the text after the last dot, lowercased, so "IMG_1.JPG"
					// gives "jpg". A path with no dot yields the whole lowercased path, which
					// fails the check below.
					String fileExt = filePath.substring(filePath
							.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
					if (fileExt.equals("img") || fileExt.equals("jpg")
							|| fileExt.equals("jpeg") || fileExt.equals("png")
							|| fileExt.equals("gif")) {
						this.imageUploadTask = new MultipartUploadTask(
								new JsonResultListener() {
									@Override
									public void onResult(JsonObject result) {
										if (!MultipartUploadTask
												.showUploadErrorDialog(
														SettingsActivity.this,
														result)) {
											String path = result
													.get("uploadFile").getAsString();
											// A returned path such as "../../img/a.png" loses its
											// first five characters and becomes "/img/a.png"
											// before it is stored as the icon and saved.
											if (path.startsWith("../..")) {
												path = path.substring(5);
											}

											SettingsActivity.this.user.icon = path;
											SettingsActivity.this.saveSettings();
										}
									}
								});
						this.imageUploadTask.execute(new File(filePath));
					}
				}
			}
			break;
		}

	}

	@SuppressWarnings("unchecked")
	public void onClick(View v) {
		
		// Prevent Multiple Clicks
		if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
			return;
		}
		lastClickTime = SystemClock.elapsedRealtime();
		
		switch (v.getId()) {

		// Edit Display Name Button
		case R.id.settings_displayname_edit_btn:
			// The first click swaps the label for the input. The second click saves only a
			// non-empty name that differs from the current one, then shows the label again either
			// way.
			if (displayNameValue.getVisibility() == View.VISIBLE) {
				displayNameValue.setVisibility(View.GONE);
				displayNameInput.setVisibility(View.VISIBLE);
			} else {
				String displayName = displayNameInput.getText().toString();
				if (!AppUtils.isNullOrEmpty(displayName)
						&& !user.displayname.equals(displayName)) {
					user.displayname = displayName;
					this.saveSettings();
				}
				displayNameValue.setVisibility(View.VISIBLE);
				displayNameInput.setVisibility(View.GONE);
			}
			break;

		// Edit Email Button Clicked
		case R.id.settings_email_edit_btn:
			if (emailValue.getVisibility() == View.VISIBLE) {
				// show inputs
				emailValue.setVisibility(View.GONE);
				emailInput.setVisibility(View.VISIBLE);
				emailPasswordInput.setVisibility(View.VISIBLE);
			} else {
				// The stored email is Base64 encoded, so it is decoded before it is compared and
				// hashed.
				String userEmail = TextCodec.decodeBase64(user.email);
				String wantedEmail = emailInput.getText().toString();
				String userPassword = emailPasswordInput.getText().toString();

				// Only save if they aren't empty
				// and the new email is actually different
				// and the old password is given
				if (!AppUtils.isNullOrEmpty(wantedEmail)
						&& !userEmail.equals(wantedEmail)
						&& !AppUtils.isNullOrEmpty(userPassword)) {
					// The params carry the new email in Base64 and SHA-1 hex digests of old email
					// + password and new email + password; the typed password itself is not put in
					// the map.
					HashMap<String, String> params = new HashMap<String, String>();
					// encode Email
					String newEmail = TextCodec.encodeBase64(wantedEmail);
					// hash oldEmail + oldPassword
					String oldEmailPass = TextCodec.sha1Hex(userEmail
							+ userPassword);
					// hash newEmail + oldPassword
					String newEmailPass = TextCodec.sha1Hex(wantedEmail
							+ userPassword);

					// set fields for params
					params.put("email", newEmail);
					params.put("oldemailpass", oldEmailPass);
					params.put("newemailpass", newEmailPass);

					this.submitUserUpdate(params);
				}
				// The inputs close whether or not the checks passed, so an entry that fails the
				// checks is simply discarded.
				emailValue.setVisibility(View.VISIBLE);
				emailInput.setVisibility(View.GONE);
				emailPasswordInput.setVisibility(View.GONE);
			}
			break;

		// Edit Language Button Clicked
		case R.id.settings_language_edit_btn:
			if (languageValue.getVisibility() == View.VISIBLE) {
				languageValue.setVisibility(View.GONE);
				languageSpinnerContainer.setVisibility(View.VISIBLE);
			} else {
				// The selected spinner position maps back to a language code through the registry.
				int spinnerPosition = languageSpinner.getSelectedItemPosition();
				String selectedLanguage = languages.languages.get(
						spinnerPosition).code;
				languageValue.setVisibility(View.VISIBLE);
				languageSpinnerContainer.setVisibility(View.GONE);
				if (!selectedLanguage.equals(UserSession.getLanguage())) {
					// Only when the session accepts the new code is the label updated and the app
					// relaunched with CLEAR_TOP, so the screens start again under the new
					// language.
					if (UserSession.setLanguage(this.getApplicationContext(),
							selectedLanguage)) {
						languageValue.setText(languages
								.getNameResId(spinnerPosition));
						final Intent restartIntent = this
								.getPackageManager()
								.getLaunchIntentForPackage(
										this.getPackageName());
						restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						this.startActivity(restartIntent);
					}
				}
			}
			break;

		// Available outside of Edit Boxes

		// Change Image Button Clicked
		case R.id.settings_change_btn:
			this.pickImage();
			break;

		// Log Out Button Clicked
		case R.id.settings_logout_btn:
			AccountManager accountManager = AccountManager.get(this);
			// Removes every account of the app's account type, clears the session and relaunches.
			// MainActivity then finds no user and opens login.
			for (Account account : accountManager.getAccountsByType(getString(R.string.account_type))) {
				accountManager.removeAccountExplicitly(account);
			}
			UserSession.setUser(null);
			final Intent restartIntent = this.getPackageManager()
					.getLaunchIntentForPackage(this.getPackageName());
			restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(restartIntent);
			break;

		// Change Password Button Clicked
		case R.id.settings_password_edit_btn:
			if (passwordValue.getVisibility() == View.VISIBLE) {
				// show edit texts
				passwordValue.setVisibility(View.GONE);
				oldPasswordInput.setVisibility(View.VISIBLE);
				newPasswordInput.setVisibility(View.VISIBLE);
				confirmPasswordInput.setVisibility(View.VISIBLE);
			} else {
				String oldPassword = oldPasswordInput.getText().toString();
				String newPassword = newPasswordInput.getText().toString();
				String confirmPassword = confirmPasswordInput.getText()
						.toString();

				// only change if none are empty
				// and new password is confirmed and doesn't match old
				if (!AppUtils.isNullOrEmpty(oldPassword)
						&& !AppUtils.isNullOrEmpty(newPassword)
						&& !AppUtils.isNullOrEmpty(confirmPassword)
						&& !oldPassword.equals(newPassword)
						&& newPassword.equals(confirmPassword)) {
					String userEmail = TextCodec.decodeBase64(user.email);
					HashMap<String, String> params = new HashMap<String, String>();

					// hash userEmail + oldPassword
					String oldHashedPassword = TextCodec.sha1Hex(userEmail
							+ oldPassword);
					// hash userEmail + newPassword
					String newHashedPassword = TextCodec.sha1Hex(userEmail
							+ newPassword);

					params.put("oldpassword", oldHashedPassword);
					params.put("password", newHashedPassword);

					this.submitUserUpdate(params);
				}
				passwordValue.setVisibility(View.VISIBLE);
				oldPasswordInput.setVisibility(View.GONE);
				newPasswordInput.setVisibility(View.GONE);
				confirmPasswordInput.setVisibility(View.GONE);
			}
			break;
		}
	}

	private void populateViews() {
		// The default avatar is set first, so it shows while Glide loads and stays if the load
		// fails.
		avatarView.setImageResource(R.drawable.ic_default_user_01);
		if (!AppUtils.isNullOrEmpty(user.getIconUrl())) {
			Glide.with(this)
					.load(user.getIconUrl())
					.apply(new RequestOptions().dontAnimate()
							.placeholder(R.drawable.ic_default_user_01)
							.error(R.drawable.ic_default_user_01))
					.into(avatarView);
		}

		// users with an external login have no email or password to edit
		if (!AppUtils.isNullOrEmpty(user.fbid)) {
			accountHeader.setVisibility(View.GONE);
			emailContainer.setVisibility(View.GONE);
			passwordContainer.setVisibility(View.GONE);
		}

		displayNameValue.setText(user.displayname);
		// The email is stored Base64 encoded and shown decoded.
		emailValue.setText(TextCodec.decodeBase64(user.email));

		activitySwitch.setChecked(user.canEmail.activity);
		digestSwitch.setChecked(user.canEmail.digest);
		followSwitch.setChecked(user.canEmail.follow);
	}

	final void saveSettings() {
		// Passes an empty map, so submitUserUpdate fills every field from the cached user.
		this.submitUserUpdate(new HashMap<String, String>());
	}

	/**
	 * Update the user with any given data
	 * 
	 * @param extraData
	 *            Extra data to include in the update call
	 */
	@SuppressWarnings("unchecked")
	private void submitUserUpdate(HashMap<String, String> extraData) {
		boolean relaunch = false;
		// Each key the caller did not supply is filled from the cached user, so caller values win
		// and the PUT carries a full profile. relaunch turns true when any of access_token,
		// auth_token, displayname or icon had to be filled, which the empty map from saveSettings
		// always causes.
		if (!extraData.containsKey("access_token")) {
			extraData.put("access_token", user.accessToken);
			relaunch = true;
		}
		if (!extraData.containsKey("auth_token")) {
			extraData.put("auth_token", user.authToken);
			relaunch = true;
		}
		if (!extraData.containsKey("can_email")) {
			extraData.put("can_email", user.canEmail.toString());
		}
		if (!extraData.containsKey("description")) {
			extraData.put("description", user.description);
		}
		if (!extraData.containsKey("displayname")) {
			extraData.put("displayname", user.displayname);
			relaunch = true;
		}
		if (!extraData.containsKey("firstname")) {
			extraData.put("firstname", user.firstname);
		}
		if (!extraData.containsKey("icon")) {
			extraData.put("icon", user.getIconUrl());
			relaunch = true;
		}
		if (!extraData.containsKey("lastname")) {
			extraData.put("lastname", user.firstname);
		}
		if (!extraData.containsKey("middlename")) {
			extraData.put("middlename", user.firstname);
		}

		// Copied to a final local so the anonymous listener can read it.
		final boolean relaunchSettings = relaunch;
		this.apiTask = new ApiTask("users/" + user.id,
				"PUT", extraData, new JsonResultListener() {
					@Override
					public void onResult(JsonObject result) {
						// On success, the response is parsed into a new UserModel, stored in the
						// session and, when relaunchSettings is set, the app restarts. Views are
						// repopulated even after an error, so they show the cached values again.
						if (!ApiTask.handleError(SettingsActivity.this,
								result)) {
							Gson gson = new Gson();
							SettingsActivity.this.user = gson.fromJson(
									result.toString(), UserModel.class);
							UserSession.setUser(SettingsActivity.this.user);
							if (relaunchSettings) {
								// Restart the app
								final Intent restartIntent = SettingsActivity.this
										.getPackageManager()
										.getLaunchIntentForPackage(
												SettingsActivity.this
														.getPackageName());
								restartIntent
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								SettingsActivity.this
										.startActivity(restartIntent);
							}
						}
						SettingsActivity.this.populateViews();
					}
				});
		this.apiTask.execute();
	}

	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// The result comes back to onActivityResult under request code 704, where the chosen image
		// is uploaded.
		startActivityForResult(intent, 704);
	}
}

/*
 * Decides the first screen at launch. A deep link is taken from a "permalink" extra or from the
 * launch URI, and it is kept only when it points at the app's own host. The code also stores a
 * supported language if none is set, then either starts login or routes onward. Login and the
 * routed screens are started for result, so onActivityResult picks each next step from the request
 * and result codes. deepLinkUri carries the link between those steps.
 */
package com.galrovik.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galrovik.android.R;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.models.UserModel;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Central routing activity, used for checking authorization and routing to
 * the appropriate activity.
 */
public class MainActivity extends Activity {

	@SuppressWarnings("unused")
	private final String tag = "RS.MainActivity";
	
	/**
	 * Deep link captured at launch, or null. A 400 login result fills it with the trending page
	 * when it is empty.
	 */
	private String deepLinkUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Uri data = getIntent().getData();
		if (getIntent().hasExtra("permalink")) {
			deepLinkUri = getIntent().getStringExtra("permalink");
		}else if (data != null && data.isHierarchical()) {
			// A deep link from a web link or content provider
			deepLinkUri = getIntent().getDataString();
		}
		// A link that fails isAppLink is dropped, so a foreign link routes as if no link was
		// given.
		if (deepLinkUri != null && !isAppLink(deepLinkUri)) {
			deepLinkUri = null;
		}

		// Ensure we have the specified language code
		// checks only the language portion
		if (AppUtils.isNullOrEmpty(UserSession.getLanguage())) {
			// A device language outside this list falls back to English; for example, a device set
			// to "fr" stores "en".
			List<String> supportedLocales = Arrays.asList("ar", "en");
			Locale defaultLocale = Locale.getDefault();
			String languageCode = defaultLocale.getLanguage();
			if (!supportedLocales.contains(languageCode)) {
				languageCode = "en";
			}
			UserSession.setLanguage(getApplicationContext(), languageCode);
		}

		// Require a logged-in user
		final UserModel user = UserSession.getUser();

		if (user == null) {
			this.openLogin(true);
		} else {
			this.routeToNextScreen();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Login results: 400 routes to the trending page when no link is held, 300 routes with the
		// current link, and 301 reopens login without the auto flag. Other codes do nothing.
		case 100:
			switch (resultCode) {
			case 400:
				if (AppUtils.isNullOrEmpty(deepLinkUri)) {
					deepLinkUri = getString(R.string.host_domain) + "/trending";
				}
				this.routeToNextScreen();
				break;
			case 300:
				this.routeToNextScreen();
				break;
			case 301:
				this.openLogin(false);
				break;
			}
			break;

		case 600:
		case 601:
		case 602:
			// Backing out of any routed screen also finishes this activity, which never sets a
			// layout of its own.
			if (resultCode == Activity.RESULT_CANCELED) {
				this.finish();
			}
			break;
		}
	}

	private boolean isAppLink(String link) {
		Uri base = Uri.parse(getString(R.string.host_domain));
		// If host_domain has no scheme, the parsed Uri has no host and the whole string is used,
		// as with "example.com".
		String baseHost = base.getHost() != null ? base.getHost() : base.toString();
		Uri uri = Uri.parse(link);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (host == null || AppUtils.isNullOrEmpty(baseHost)
				|| !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		baseHost = baseHost.toLowerCase(Locale.US);
		// Matches the host or any subdomain. With the base "example.com", "m.example.com" passes,
		// but "badexample.com" fails because the leading dot is required.
		return host.equals(baseHost) || host.endsWith("." + baseHost);
	}

	private void openLogin(boolean auto) {
		Intent loginIntent = new Intent(this, LoginActivity.class);
		if (auto) {
			loginIntent.putExtra("type", "auto");
		}
		startActivityForResult(loginIntent, 100);
	}

	private void routeToNextScreen() {
		String screenToLoad = "widget";

		// screenToLoad is fixed to "widget". With no link this opens the tutorial screen;
		// otherwise it opens the link in a web view.
		switch (screenToLoad) {
		case "widget":
		case "uiTest":
			if (AppUtils.isNullOrEmpty(deepLinkUri)) {
				
				Intent widgetTutorialIntent = new Intent(this,
						WidgetTutorialActivity.class);
				
				if (!AppUtils.isNullOrEmpty(deepLinkUri)){
					widgetTutorialIntent.putExtra("deepLinkUri", deepLinkUri);
				}
				
				startActivityForResult(widgetTutorialIntent, 601);
			} else {
				
				// Open the deep link in a web view
				final String url = deepLinkUri;
				
				Intent webViewIntent = new Intent(this, WebViewFallbackActivity.class);
				webViewIntent.putExtra("title", url);
				webViewIntent.putExtra("url", url);
				startActivityForResult(webViewIntent, 602);
				
			}
			break;
		default:
			Intent homeIntent = new Intent(this, ContentActivity.class);
			
			if (!AppUtils.isNullOrEmpty(deepLinkUri)){
				homeIntent.putExtra("deepLinkUri", deepLinkUri);
			}
			
			startActivityForResult(homeIntent, 600);
			
			break;
		}
	}
}

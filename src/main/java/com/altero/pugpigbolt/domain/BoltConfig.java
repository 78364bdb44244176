/*
 * Turns the bundle's config.json into typed fields and rejects the configuration with
 * IllegalArgumentException when a required entry is missing or malformed. The constructor parses
 * the JSON, reads build resources, builds configBaseUrl from live_domain, version and platform,
 * and only then runs the loaders, because auth base URLs and timeline CSS entries are resolved
 * against that base. Each loader clears one list and fills it from one JSON key. required_auth is
 * checked last, against the providers already loaded. The lookup methods (tab, analytics,
 * isForcedExternalUrl, fontSizeIndexForSize) read the filled lists afterwards.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.JSONUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoltConfig {
	/**
	 * One auth provider. params is a flat list that stores each parameter as three strings in a
	 * row: name, type, label. Parameter n sits at indexes 3n, 3n+1 and 3n+2, so parameter 1 of a
	 * two-parameter provider reads indexes 3, 4 and 5.
	 */
	public class AuthConfig {
		public final String key;
		public final URL url;
		public final ArrayList<String> params;
		public final boolean showHelpLink;
		public final boolean showForgottenPasswordLink;
		public final boolean allowRegistration;

		AuthConfig(String key, URL url, final ArrayList<String> params, final boolean showHelpLink, final boolean showForgottenPasswordLink, final boolean registration) {
			this.key = key;
			this.url = url;
			this.params = params;
			this.showHelpLink = showHelpLink;
			this.showForgottenPasswordLink = showForgottenPasswordLink;
			this.allowRegistration = registration;
		}

		/**
		 * No bounds check: an index at or above numberOfParameters() makes ArrayList.get throw
		 * IndexOutOfBoundsException.
		 */
		public String nameForParameter(int param) {
			return params.get(param * 3);
		}

		public AuthConfigParamType typeForParameter(int param) {
			return AuthConfigParamType.fromString(params.get(param * 3 + 1));
		}

		public String labelForParameter(int param) {
			return params.get(param * 3 + 2);
		}

		/**
		 * Integer division. Lists built by loadAuthProviders always grow by whole triples, so six
		 * entries give 2.
		 */
		public int numberOfParameters() {
			return params.size() / 3;
		}
	}

	public enum AuthConfigParamType {
		text, password, email, unknown;
		/**
		 * Matching is exact and case-sensitive, so "Text" or "" map to unknown.
		 */
		static AuthConfigParamType fromString(String s) {
			switch(s) {
				case "text": return text;
				case "password": return password;
				case "email": return email;
				default: return unknown;
			}
		}
	}

	public enum TabType {
		unknown,
		timeline,
		saved_timeline,
		settings,
		webview;
		/**
		 * The config value "custom_webview" maps to webview, the one case where config and enum
		 * names differ. Unknown types are dropped by loadTabs.
		 */
		static TabType fromString(String s) {
			switch (s) {
				case "timeline": return timeline;
				case "saved_timeline": return saved_timeline;
				case "settings": return settings;
				case "custom_webview": return webview;
				default: return unknown;
			}
		}
	}

	public class CustomTab {
		public String name;
		public TabType type;
		public boolean toolbarHidden = false;
		public JSONObject parameters;

		CustomTab(String name, TabType type, boolean toolbarHidden, JSONObject parameters) {
			this.name = name;
			this.type = type;
			this.toolbarHidden = toolbarHidden;
			// A missing parameters object becomes an empty one, so callers can read from it
			// without null checks.
			this.parameters = parameters != null ? parameters : new JSONObject();
		}
	}

	public class SettingsConfig {
		public final String key;
		public final String url;

		SettingsConfig(String key, String url) {
			this.key = key;
			this.url = url;
		}
	}

	/**
	 * Filled by loadTimelineCSS, with each entry resolved against configBaseUrl.
	 */
	public final ArrayList<URL> timelineCSSURLs = new ArrayList<>();
	public final ArrayList<SettingsConfig> settings = new ArrayList<>();
	public final ArrayList<AuthConfig> authProviders = new ArrayList<>();
	public final String requiredAuth;
	public final JSONObject json;
	/**
	 * The non-active SKU lists hold every SKU from both subs and subs_notforsale. The active lists
	 * keep only the SKUs that are for sale.
	 */
	public final ArrayList<String> amazonChildSubscriptionSkus = new ArrayList<>();
	public final ArrayList<String> activeAmazonChildSubscriptionSkus = new ArrayList<>();
	public final ArrayList<String> googleSubscriptionSkus = new ArrayList<>();
	public final ArrayList<String> activeGoogleSubscriptionSkus = new ArrayList<>();
	public String amazonParentSubscriptionSku;
	public final boolean isPreviewBuild;
	/**
	 * Always in 49152..65535 when SHA-256 is available, derived from app_id by
	 * hashedInternalPortFromAppId.
	 */
	public final int internalServerPort;
	public final int version;
	public final String liveDomain;
	public final String pushProvider;
	public final ArrayList<String> analyticsModules = new ArrayList<>();
	public final URL timeLinesURL;
	public final ArrayList<CustomTab> tabs = new ArrayList<>();
	public final ArrayList<String> helpScreens = new ArrayList<>();
	public final HashMap<String, Boolean> helpScreenActions = new HashMap<>();
	public final HashMap<String, Boolean> helpScreenVideos = new HashMap<>();
	public final ArrayList<String> forceExternalOpenExtensions = new ArrayList<>();
	public final ArrayList<Double> fontSizes = new ArrayList<>();
	/**
	 * The base that relative auth and timeline CSS URLs are resolved against.
	 */
	private final URL configBaseUrl;

	/**
	 * The loaders must run after configBaseUrl is assigned. auth, custom_tabs and font_sizes are
	 * required, and the other sections may be absent.
	 */
	public BoltConfig(BoltBundle bundle) throws IllegalArgumentException {
		json = JSONUtils.parse(bundle.getFileAsString("config.json"));

		// analytics_modules is a semicolon-separated resource string. When it is empty,
		// analyticsModules stays empty.
		isPreviewBuild = App.getContext().getResources().getBoolean(R.bool.preview_build);
		String analyticsModulesString = App.getContext().getResources().getString(R.string.analytics_modules);
		if (!TextUtils.isEmpty(analyticsModulesString)) {
			analyticsModules.addAll(Arrays.asList(analyticsModulesString.split(";")));
		}

		internalServerPort = hashedInternalPortFromAppId();

		liveDomain = JSONUtils.string(json, "live_domain");
		if (TextUtils.isEmpty(liveDomain)) {
			throw new IllegalArgumentException("Bad live_domain");
		}
		// A missing version reads as 0, so 0 counts as invalid.
		version = JSONUtils.integer(json, "version", 0);
		if (version == 0) {
			throw new IllegalArgumentException("Bad version");
		}
		configBaseUrl = URLUtils.URLWithString("https://" + liveDomain + "/bolt/config/" + version + "/" + App.getContext().getString(R.string.platform) + "/config.json");
		if (configBaseUrl == null) {
			throw new IllegalArgumentException("Malformed configuration base URL");
		}

		timeLinesURL = URLUtils.URLWithString(JSONUtils.string(json, "timelines", null));
		if (timeLinesURL == null) {
			throw new IllegalArgumentException("Malformed timeline URL");
		}

		// Tags crash reports with the config version.
		FirebaseCrashlytics.getInstance().setCustomKey("BoltConfigVersion", Integer.toString(version));

		loadForcedExternalExtensions(json.optJSONArray("externally_opened_file_extensions"));
		loadTimelineCSS(json.optJSONArray("timeline_css"));
		loadAuthProviders(json.optJSONArray("auth"));
		loadAmazonStore(json.optJSONObject("amazon_store"));
		loadGoogleStore(json.optJSONObject("google_store"));
		loadTabs(json.optJSONArray("custom_tabs"));
		loadSettings(json.optJSONObject("settings"));
		loadHelpScreens(json.optJSONArray("help_screens"));
		loadFontSizes(json.optJSONArray("font_sizes"));
		// An empty value means no provider is required. Providers without usable params are never
		// loaded, so naming one of them here fails the check.
		requiredAuth = JSONUtils.string(json, "required_auth");
		if (!TextUtils.isEmpty(requiredAuth) && !authProviderExists(requiredAuth)) {
			throw new IllegalArgumentException("Invalid required auth provider - " + requiredAuth);
		}
		pushProvider = JSONUtils.string(json, "push_provider");
	}

	/**
	 * Returns null when the analytics section or the requested type entry is absent.
	 */
	public JSONObject analytics(String type) {
		JSONObject ret = null;
		JSONObject analytics = json.optJSONObject("analytics");
		if (analytics != null) {
			ret = analytics.optJSONObject(type);
		}
		return ret;
	}

	/**
	 * Linear scan. When names repeat, the first tab wins, and null means no tab has that name.
	 */
	public CustomTab tab(String name) {
		for (CustomTab tab : tabs) {
			if (tab.name.equals(name)) {
				return tab;
			}
		}
		return null;
	}

	/**
	 * Lowercases the input and tests it against suffixes stored with a leading dot, so "Issue.PDF"
	 * matches ".pdf". It reads the list from the config returned by App.getConfig(), not from this
	 * instance.
	 */
	public boolean isForcedExternalUrl(String lower) {
		lower = lower.toLowerCase();
		for (String ext: App.getConfig().forceExternalOpenExtensions) {
			if (lower.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Java bytes are signed, so the product can be negative, but masking keeps only the low 14
	 * bits and 0xc000 sets the top two. Example: bytes 0x12 and 0x34 give 4660 (0x1234), which
	 * becomes 0xd234, or 53812. Bytes -1 and 0x10 give -240, which masks to 0x3f10 and becomes
	 * 65296. If SHA-256 is unavailable, the exception is swallowed and 0 is returned.
	 */
	private int hashedInternalPortFromAppId() {
		int port = 0;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digestBytes = md.digest(App.getContext().getString(R.string.app_id).getBytes(StandardCharsets.UTF_8));
			port = digestBytes[0] * 256 + digestBytes[1];
			port = 0xc000 | (port & 0x3fff);
		} catch (NoSuchAlgorithmException ignored) {
		}
		return port;
	}

	/**
	 * A missing auth array, a non-object entry, a missing name, an unresolvable base_url, or a
	 * parameter lacking name, type or label all throw. A provider with no params array, or with
	 * only non-object params, is silently skipped.
	 */
	private void loadAuthProviders(JSONArray auth) {
		authProviders.clear();

		if (auth == null) {
			throw new IllegalArgumentException("Missing auth providers");
		}

		for (int idx = 0; idx < auth.length(); idx++) {
			JSONObject provider = auth.optJSONObject(idx);
			if (provider == null) {
				throw new IllegalArgumentException("Malformed auth providers");
			}

			String name = provider.optString("name");
			if (TextUtils.isEmpty(name)) {
				throw new IllegalArgumentException("Malformed auth provider with no name");
			}

			// base_url may be relative and is resolved against configBaseUrl.
			URL authURL = URLUtils.URLWithString(provider.optString("base_url"), configBaseUrl);
			if (authURL == null) {
				throw new IllegalArgumentException("Malformed auth provider " + name + " base URL");
			}

			final boolean showHelpLink = provider.optBoolean("show_help_link");
			final boolean showForgottenPasswordLink = provider.optBoolean("show_forgotten_password_link");
			final boolean allowRegistration = provider.optBoolean("allows_registration");

			JSONArray params = provider.optJSONArray("params");
			if (params == null) {
				continue;
			}

			ArrayList<String> authConfigParams = new ArrayList<>();
			for (int paramIdx = 0; paramIdx < params.length(); paramIdx++) {
				JSONObject param = params.optJSONObject(paramIdx);
				if (param == null) {
					continue;
				}
				String paramName = param.optString("name");
				String paramType = param.optString("type");
				String paramLabel = param.optString("label");
				if (TextUtils.isEmpty(paramName) || TextUtils.isEmpty(paramType) || TextUtils.isEmpty(paramLabel)) {
					throw new IllegalArgumentException("Malformed auth provider " + name + " with bad parameters");
				}
				authConfigParams.add(paramName);
				authConfigParams.add(paramType);
				authConfigParams.add(paramLabel);
			}
			// Only providers with at least one parameter triple are kept.
			if (authConfigParams.size() > 0) {
				authProviders.add(new AuthConfig(name, authURL, authConfigParams, showHelpLink, showForgottenPasswordLink, allowRegistration));
			}
		}
	}

	private boolean authProviderExists(String providerKey) {
		for (AuthConfig provider: authProviders) {
			if (providerKey.equals(provider.key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When the key is absent, the default is just ".pdf". A present array replaces that default,
	 * so an empty array forces nothing. Each entry is lowercased and given a dot, so "DOCX"
	 * becomes ".docx", and an empty entry throws.
	 */
	private void loadForcedExternalExtensions(JSONArray externals) throws IllegalArgumentException {
		forceExternalOpenExtensions.clear();
		if (externals == null) {
			forceExternalOpenExtensions.add(".pdf");
			return;
		}

		for (int idx = 0; idx < externals.length(); idx++) {
			String ext = externals.optString(idx);
			if (TextUtils.isEmpty(ext)) {
				throw new IllegalArgumentException("Malformed external open extension array");
			}
			forceExternalOpenExtensions.add("." + ext.toLowerCase());
		}
	}

	/**
	 * Optional section. Any entry that cannot be resolved against configBaseUrl throws.
	 */
	private void loadTimelineCSS(JSONArray timelineCSSUrls) throws IllegalArgumentException {
		timelineCSSURLs.clear();
		if (timelineCSSUrls == null) {
			return;
		}

		for (int idx = 0; idx < timelineCSSUrls.length(); idx++) {
			URL url = URLUtils.URLWithString(timelineCSSUrls.optString(idx, ""), configBaseUrl);
			if (url == null) {
				throw new IllegalArgumentException("Malformed custom timeline CSS reference");
			}
			timelineCSSURLs.add(url);
		}
	}

	/**
	 * Without a store, the parent SKU becomes null. With a store, subs_parent is required. subs
	 * entries go into both lists, and subs_notforsale entries go into the full list and are
	 * removed from the active one. So subs [A, B] with subs_notforsale [B] leaves active as [A].
	 * Empty SKU strings are ignored.
	 */
	private void loadAmazonStore(JSONObject amazonStore) throws IllegalArgumentException {
		amazonChildSubscriptionSkus.clear();
		if (amazonStore == null) {
			amazonParentSubscriptionSku = null;
			return;
		}

		amazonParentSubscriptionSku = amazonStore.optString("subs_parent");
		if (TextUtils.isEmpty(amazonParentSubscriptionSku)) {
			throw new IllegalArgumentException("Amazon store missing subs_parent");
		}

		JSONArray skus = amazonStore.optJSONArray("subs");
		if (skus != null) {
			for (int idx = 0; idx < skus.length(); idx++) {
				String sku = skus.optString(idx);
				if (!TextUtils.isEmpty(sku)) {
					amazonChildSubscriptionSkus.add(sku);
					activeAmazonChildSubscriptionSkus.add(sku);
				}
			}
		}
		JSONArray skusNotForSale = amazonStore.optJSONArray("subs_notforsale");
		if (skusNotForSale != null) {
			for (int idx = 0; idx < skusNotForSale.length(); idx++) {
				String sku = skusNotForSale.optString(idx);
				if (!TextUtils.isEmpty(sku)) {
					amazonChildSubscriptionSkus.add(sku);
					activeAmazonChildSubscriptionSkus.remove(sku);
				}
			}
		}
	}

	/**
	 * Same for-sale and not-for-sale split as the Amazon store, but with no parent SKU and no
	 * required field.
	 */
	private void loadGoogleStore(JSONObject googleStore) {
		googleSubscriptionSkus.clear();
		if (googleStore == null) {
			return;
		}

		JSONArray skus = googleStore.optJSONArray("subs");
		if (skus != null) {
			for (int idx = 0; idx < skus.length(); idx++) {
				String sku = skus.optString(idx);
				if (!TextUtils.isEmpty(sku)) {
					googleSubscriptionSkus.add(sku);
					activeGoogleSubscriptionSkus.add(sku);
				}
			}
		}
		JSONArray skusNotForSale = googleStore.optJSONArray("subs_notforsale");
		if (skusNotForSale != null) {
			for (int idx = 0; idx < skusNotForSale.length(); idx++) {
				String sku = skusNotForSale.optString(idx);
				if (!TextUtils.isEmpty(sku)) {
					googleSubscriptionSkus.add(sku);
					activeGoogleSubscriptionSkus.remove(sku);
				}
			}
		}
	}

	/**
	 * Non-object entries are skipped, an object without a name throws, and tabs of unknown type
	 * are dropped. At least one recognised tab must remain, so a missing key also throws.
	 */
	private void loadTabs(JSONArray tabs) throws IllegalArgumentException {
		this.tabs.clear();

		if (tabs != null) {
			for (int idx = 0; idx < tabs.length(); idx++) {
				JSONObject elt = tabs.optJSONObject(idx);
				if (elt != null) {
					String name = elt.optString("name");
					if (TextUtils.isEmpty(name)) {
						throw new IllegalArgumentException("Malformed tabs");
					}
					TabType tabType = TabType.fromString(elt.optString("type"));
					boolean toolbarHidden = elt.optBoolean("toolbar_hidden");
					if (tabType != TabType.unknown) {
						this.tabs.add(new CustomTab(name, tabType, toolbarHidden, elt.optJSONObject("parameters")));
					}
				}
			}
		}

		if (this.tabs.isEmpty()) {
			throw new IllegalArgumentException("Malformed tabs");
		}
	}

	/**
	 * Reads settings.settings_pages. Entries lacking key or url are skipped, the url stays an
	 * unresolved string, and this never throws.
	 */
	private void loadSettings(JSONObject settingsjson) {
		this.settings.clear();

		if (settingsjson != null) {
			JSONArray settings = settingsjson.optJSONArray("settings_pages");
			if (settings != null) {
				for (int idx = 0; idx < settings.length(); idx++) {
					JSONObject elt = settings.optJSONObject(idx);
					if (elt != null) {
						String key = elt.optString("key");
						String url = elt.optString("url");
						if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(url)) {
							this.settings.add(new SettingsConfig(key, url));
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps names in config order. has_action and has_video default to false, and for a repeated
	 * name the maps keep the last entry's flags.
	 */
	private void loadHelpScreens(JSONArray helpScreens) {
		this.helpScreens.clear();

		if (helpScreens != null) {
			for (int idx = 0; idx < helpScreens.length(); idx++) {
				JSONObject elt = helpScreens.optJSONObject(idx);
				if (elt != null) {
					String name = elt.optString("name");
					if (!TextUtils.isEmpty(name)) {
						this.helpScreens.add(name);
						this.helpScreenActions.put(name, elt.optBoolean("has_action", false));
						this.helpScreenVideos.put(name, elt.optBoolean("has_video", false));
					}
				}
			}
		}
	}

	/**
	 * Sizes must be strictly ascending and greater than 0, since previousSize starts at 0.
	 * Non-numeric entries read as -1 and fail. Exactly 1.0 must appear. [0.8, 1.0, 1.25] passes,
	 * [1.0, 1.0] fails the ordering check, and [0.9, 1.1] fails for lacking 1x. An empty array
	 * also fails.
	 */
	private void loadFontSizes(JSONArray fontSizes) throws IllegalArgumentException {
		this.fontSizes.clear();

		if (fontSizes == null) {
			throw new IllegalArgumentException("Missing content font sizes");
		}

		boolean hasBaseSize = false;
		double previousSize = 0.0;
		for (int idx = 0; idx < fontSizes.length(); idx++) {
			double size = fontSizes.optDouble(idx, -1.0);
			if (size <= previousSize) {
				throw new IllegalArgumentException("Malformed content font sizes");
			} else if (size == 1.0) {
				hasBaseSize = true;
			}
			this.fontSizes.add(size);
			previousSize = size;
		}

		// The sizes must be ascending and include the base size 1x
		if (!hasBaseSize) {
			throw new IllegalArgumentException("Malformed content font sizes - missing size 1x");
		}
	}

	/**
	 * Returns the index of the first configured size at or above fontSize, or the last index when
	 * fontSize exceeds them all. With [0.8, 1.0, 1.25], 0.5 gives 0, 0.9 gives 1, 1.0 gives 1 and
	 * 2.0 gives 2.
	 */
	public int fontSizeIndexForSize(double fontSize) {
		int i = 0;
		while (i < fontSizes.size()) {
			if (fontSize <= fontSizes.get(i)) {
				return i;
			}
			i++;
		}
		return i - 1;
	}
}

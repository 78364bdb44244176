/*
 * Prepares the app's web views and answers questions about them. configureWebView applies the
 * settings and can add the bridge. isBridgeSafeUrl decides which page URLs count as the app's own,
 * and getUserAgent and getWebVersion build identifying strings.
 */
package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.altero.pugpigbolt.App;

public class WebViewHelper {
    /**
     * Turns on what the app's pages need (JavaScript, DOM storage) and the app's user agent. With
     * enableBridge the page also gets the general bridge as pugpigBridgeService.
     */
    public static void configureWebView(Activity activity, WebView webView, String name, boolean enableBridge) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(getUserAgent());
        if (enableBridge) {
            // A new PugpigBridgeService is made for each web view; it has no fields and reads
            // everything through App on each call.
            webView.addJavascriptInterface(new PugpigBridgeService(), "pugpigBridgeService");
        }
        App.getLog().d("Configured web view %s", name);
    }

    /**
     * Only pages of the local proxy and of the live domain may call the app's bridges.
     */
    public static boolean isBridgeSafeUrl(String url) {
        // A null URL never qualifies.
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // There are two ways to pass. The first is that the URL starts with the local proxy base,
        // which is checked only when that base is known. The second is that it is https with a
        // host exactly equal to the live domain, so http links and subdomains fail.
        return (App.getNoxyBaseUrl() != null && url.startsWith(App.getNoxyBaseUrl()))
                || ("https".equals(uri.getScheme()) && App.getLiveDomain().equals(uri.getHost()));
    }

    public static String getUserAgent() {
        // The platform's default agent is kept as is, and the app's token is added after a space.
        return WebSettings.getDefaultUserAgent(App.getContext()) + " PugpigBolt/2.10.7";
    }

    public static String getWebVersion(Context context) {
        // The WebView package can be asked for from Android 8 on.
        PackageInfo webView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
        // Before Android 8, or when no package is reported, the result is "WebView unknown".
        return "WebView " + (webView != null ? webView.versionName : "unknown");
    }
}

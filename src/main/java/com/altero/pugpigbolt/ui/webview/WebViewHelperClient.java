/*
 * Funnels WebViewClient's link and error callbacks, in both the old and new signatures, into one
 * pair of overridable methods. It also supplies the default link handling. https links on the live
 * domain go to the app's deep-link handler. launchUrl decides whether any other link loads in
 * place or opens in another app.
 */
package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.UriUtils;

/**
 * The app's web view client. Subclasses override onWebViewUrlLoading and onWebViewReceivedError,
 * which get both the old and the new forms of the WebViewClient calls.
 */
public class WebViewHelperClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The newer callback's Uri is turned back into a string, so both forms share one code
        // path.
        return onWebViewUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return onWebViewUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // getDescription returns a CharSequence; String.valueOf turns it into text, and a null
        // into "null", to match the older signature.
        onWebViewReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        onWebViewReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Links to the live domain are the app's own: they open where they point in the app.
     * Returns true when handled.
     */
    public boolean onWebViewUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // The result is true only when all three hold: the scheme is https, the host is exactly
        // the live domain, and handleDeepLink reports the link handled. Otherwise false is
        // returned and the WebView loads the URL itself.
        return "https".equals(uri.getScheme()) && App.getLiveDomain().equals(uri.getHost())
                && App.handleDeepLink(view.getContext(), uri, false);
    }

    /**
     * Does nothing by default; subclasses that must react to load failures override it.
     */
    public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    /**
     * Pages of the local proxy load in place (returns false); any other link opens outside the
     * app.
     */
    public boolean launchUrl(Activity activity, WebView view, String url) {
        // Returns false, leaving the WebView to load the page itself, in three cases: there is no
        // activity to launch from, the URL is on the local proxy, or it is an about: page such as
        // about:blank.
        if (activity == null || url.startsWith(App.getNoxyBaseUrl()) || url.startsWith("about:")) {
            return false;
        }
        // Any other URL goes out as a view intent; the app config decides whether the chooser is
        // forced for this URL.
        activity.startActivity(UriUtils.getLaunchUriIntent(Uri.parse(url), App.getConfig().isForcedExternalUrl(url)));
        return true;
    }
}

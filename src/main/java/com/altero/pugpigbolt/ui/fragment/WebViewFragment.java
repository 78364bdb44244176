/*
 * Hosts a web page as a tab. The name and URL come from saved state or arguments, and
 * WebViewHelper sets up the view with a bridge flag chosen from the URL. When a load finishes, the
 * page replaces the progress indicator if it is not yet showing. Links that the helper client does
 * not handle go to launchUrl, and those it opens are tracked and logged as external. The tab name
 * also labels the analytics screen on each start.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentWebviewBinding;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;

public class WebViewFragment extends Fragment {
    private static final String NAME = "WEBTAB_NAME";
    private static final String URL = "WEBTAB_URL";
    private static final String SCROLLABLE = "WEBTAB_SCROLLABLE";

    private FragmentWebviewBinding binding;
    private String name = "";

    public static WebViewFragment create(String name, String url, boolean scrollable) {
        WebViewFragment fragment = new WebViewFragment();

        Bundle args = new Bundle();
        args.putString(NAME, name);
        args.putString(URL, url);
        args.putBoolean(SCROLLABLE, scrollable);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_webview, container, false);
        binding.setTheme(App.getTheme());

        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        // Without arguments or saved state nothing loads and the layout is returned as inflated.
        if (savedInstanceState != null) {
            name = savedInstanceState.getString(NAME);

            savedInstanceState.getBoolean(SCROLLABLE, true);

            String url = savedInstanceState.getString(URL);
            if (url != null) {
                // The helper receives the tab name prefixed with tab_, e.g. tab_News for a tab
                // named News.
                WebViewHelper.configureWebView(getActivity(), binding.webview, "tab_" + name, WebViewHelper.isBridgeSafeUrl(url));
                binding.webview.setWebViewClient(new WebViewHelperClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // The web view is shown and the progress indicator hidden only when the
                        // web view is not yet visible; later loads leave visibility as it is.
                        if (binding.webview.getVisibility() != View.VISIBLE) {
                            binding.webview.setVisibility(View.VISIBLE);
                            binding.webviewprogress.setVisibility(View.GONE);
                        }

                        super.onPageFinished(view, url);
                    }

                    @Override
                    public boolean onWebViewUrlLoading(WebView view, String url) {
                        boolean handled = super.onWebViewUrlLoading(view, url);

                        // The assignment inside the condition makes handled take launchUrl's
                        // result when the parent client declined the URL.
                        if (!handled && (handled = launchUrl(getActivity(), view, url))) {
                            App.getAnalytics().trackExternalLinkOpened(url, "Tab", null, null);
                            App.getLog().i("Web tab external open %s", url);
                        }

                        return handled;
                    }
                });
                binding.webview.loadUrl(url);
            }
        }

        return binding.getRoot();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView reads the name and URL from the saved state when there is one.
        if (getArguments() != null) {
            // Copying the whole arguments bundle keeps every value under the keys that
            // onCreateView looks up.
            outState.putAll(getArguments());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen path is /Custom/ followed by the tab name, e.g. /Custom/News.
        App.getAnalytics().setScreen(getActivity(), "/Custom/" + name, null, null);
    }

    public void scrollToTop() {
        binding.webview.scrollTo(0, 0);
    }
}

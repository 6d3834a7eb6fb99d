/*
 * Builds a fresh JavaScript-enabled WebView each time the view is created, loads the "url"
 * argument if one is given, keeps followed links inside the same view and forwards each received
 * page title to a hosting Browser. The WebView is destroyed together with the fragment's view.
 */
package com.midalia.blquan.browser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 以WebView显示参数 "url" 的网页，页内链接在本页打开
 */
public class BrowserFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Loading the link here and returning true keeps navigation in this WebView
                // instead of handing it to another app.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Other hosts are skipped, so the fragment can sit in any activity.
                if (getActivity() instanceof Browser) {
                    ((Browser) getActivity()).setPageTitle(title);
                }
            }
        });
        // No arguments or no "url" leaves a blank page.
        String url = getArguments() == null ? null : getArguments().getString("url");
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        webView.destroy();
        super.onDestroyView();
    }
}

package com.ll.ui.frameworks;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ll.R;

/**
 * Shows the page of extra "url" with the title of extra "title". A page talks back to the app by
 * navigating to a URL whose host is "api" (any scheme, e.g. "app://api/titlesSelected?titles=..."):
 * such a navigation is not loaded but handed to {@link #onWebCallback(WebView, Uri)}, where
 * subclasses look the URL up in the matcher they filled in {@link #initMatcher(UriMatcher)}.
 */
public class WebActivity extends BaseActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    /**
     * Set by the four-argument actionViewUrl: the page shows data of the current user and is
     * always loaded from the network, never from the WebView cache.
     */
    public static final String EXTRA_NO_CACHE = "noCache";
    public static final String CALLBACK_HOST = "api";

    private WebView webView;
    private UriMatcher matcher;
    private String url;
    private String title;

    public static void actionViewUrl(Context context, String url, String title) {
        context.startActivity(createIntent(context, url, title));
    }

    public static void actionViewUrl(Context context, String url, String title, boolean noCache) {
        Intent intent = createIntent(context, url, title);
        intent.putExtra(EXTRA_NO_CACHE, noCache);
        context.startActivity(intent);
    }

    private static Intent createIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        webView = (WebView) findViewById(R.id.webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new CallbackWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                getTitleController().setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(pageTitle)) {
                    getTitleController().setTitleText(pageTitle);
                }
            }
        });

        ensureIntent();
        if (isFinishing()) {
            return;
        }
        if (getIntent().getBooleanExtra(EXTRA_NO_CACHE, false)) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        if (TextUtils.isEmpty(url)) {
            // screens such as TopicActivity only open another WebActivity with their page
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    protected int getLayoutResource() {
        return R.layout.web_activity;
    }

    /**
     * Reads the extras "url" and "title"; subclasses read their own extras after calling super.
     */
    protected void ensureIntent() {
        Intent intent = getIntent();
        url = intent.getStringExtra(EXTRA_URL);
        title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            getTitleController().setTitleText(title);
        }
    }

    /**
     * Fills the matcher of the "api" callbacks; called once, when the matcher is first needed.
     */
    public void initMatcher(UriMatcher matcher) {
    }

    public UriMatcher getMatcher() {
        if (matcher == null) {
            matcher = new UriMatcher(UriMatcher.NO_MATCH);
            initMatcher(matcher);
        }
        return matcher;
    }

    /**
     * Called for every navigation to a URL with host "api".
     *
     * @return true if the callback was handled; this base class handles none
     */
    public boolean onWebCallback(WebView view, Uri uri) {
        return false;
    }

    /**
     * Called when a page has finished loading.
     */
    public void onPageFinished(String url) {
    }

    public void evaluateJavascript(String js, ValueCallback<String> callback) {
        if (webView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, callback);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }

    protected WebView getWebView() {
        return webView;
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private class CallbackWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (CALLBACK_HOST.equals(uri.getHost())) {
                onWebCallback(view, uri);
                return true;
            }
            String scheme = uri.getScheme();
            if (scheme == null || "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                    || "about".equals(scheme) || "javascript".equals(scheme)) {
                return false;
            }
            // tel:, mailto:, market: ... belong to other apps
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                debug("no activity for %s", url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            getTitleController().setProgress(100);
            WebActivity.this.onPageFinished(url);
        }
    }
}

/*
 * A WebView that runs the Weibo OAuth authorization flow inside the app. startAuth installs a
 * client bound to the redirect URL and loads the authorize URL built from the app key, redirect
 * URL, scope, package name and signing value. When a page load starts on a URL beginning with the
 * redirect URL, the client parses the URL's parameters into a Bundle, reports success, cancel or
 * error to the WeiboAuthListener, and stops the load. Page starts and finishes are also passed to
 * an optional listener, and destroy delays the real WebView teardown.
 */
package com.mitara.notes.share.weibo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.utils.Utility;
import com.mitara.notes.share.weibo.WeiboConstants;
import com.mitara.notes.utils.LogTag;

import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class WeiboOAuthView extends WebView {
    public interface WeiboWebViewClientListener {
        public void onPageStarted();
        public void onPageFinished();
    }

    private static String URL_OAUTH2_ACCESS_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";
    private static final String TAG = "WeiboOAuthView_Client_";
    private WeiboWebViewClient mWeiboWebViewClient;
    private WeiboAuthListener mAuthListener;
    private WeiboWebViewClientListener mClientListener;
    /**
     * Set once destroy has scheduled the delayed teardown, so later destroy calls do nothing.
     */
    private boolean mIsTimerStarted=false;

    public WeiboOAuthView(Context context) {
        super(context);
        initSettings();
    }

    public WeiboOAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public WeiboOAuthView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        initSettings();
    }

    public WeiboOAuthView(Context context, AttributeSet attrs,int defStyle,
            Map<String, Object> javaScriptInterfaces,boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        initSettings();
    }

    public void setWeiboWebViewClientListener(WeiboWebViewClientListener listener){
        mClientListener = listener;
    }

    public void startAuth(String APP_KEY, String REDIRECT_URL,
            WeiboAuthListener oauthListener) {
        // The auth listener and client must be in place before loadUrl, because the redirect is
        // detected in the client's onPageStarted.
        mAuthListener = oauthListener;
        mWeiboWebViewClient = new WeiboWebViewClient(REDIRECT_URL);
        setWebViewClient(mWeiboWebViewClient);
        // Creates the cookie sync manager instance before the login page loads.
        CookieSyncManager.createInstance(getContext());
        String authUrl = getAuthoUrl(APP_KEY, REDIRECT_URL);
        loadUrl(authUrl);
    }

    /**
     * WeiboParameters.encodeUrl encodes the query, which is appended after "?". response_type
     * "code" asks the authorize endpoint for an authorization code, and key_hash is whatever
     * Utility.getSign returns for this package name.
     */
    public String getAuthoUrl(String APP_KEY, String REDIRECT_URL) {
        WeiboParameters parameters = new WeiboParameters(APP_KEY);
        parameters.put("client_id", APP_KEY);
        parameters.put("redirect_uri", REDIRECT_URL);
        parameters.put("scope", WeiboConstants.SINA_SCOPE);
        parameters.put("response_type", "code");
        parameters.put("version", "0030105000");
        parameters.put("packagename", getContext().getApplicationContext().getPackageName());
        parameters.put("key_hash", Utility.getSign(getContext(),
                getContext().getApplicationContext().getPackageName()));
        return URL_OAUTH2_ACCESS_AUTHORIZE + "?" + parameters.encodeUrl();
    }

    private void initSettings() {
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.requestFocus();
        final WebSettings webSettings = getSettings();
        // Enables JavaScript for the hosted login page. No-cache mode fetches the page from the
        // network on every authorization instead of from the cache.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    public void destroy() {
        // Schedule a later destroy once the zoom controls have been hidden
        if (! mIsTimerStarted) {
            // For example, with a zoom controls timeout of 3000 ms, the real destroy runs 3100 ms
            // later.
            long waitTime = ViewConfiguration.getZoomControlsTimeout() + 100;

            // Runs on the UI thread, where WebView calls must be made, and frees the view itself.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    WeiboOAuthView.super.destroy();
                }
            }, waitTime);

            mIsTimerStarted = true;

        }
    }

    private class WeiboWebViewClient extends WebViewClient {
        private String mREDIRECT_URL = null;

        public WeiboWebViewClient(String REDIRECT_URL) {
            mREDIRECT_URL = REDIRECT_URL;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads each URL the page navigates to in this same view, so the flow stays inside the
            // app.
            view.loadUrl(url);
            LogTag.d(TAG,"shouldOverrideUrlLoading");
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            LogTag.d(TAG,"onReceivedError");
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogTag.d(TAG,"onPageStarted");
            super.onPageStarted(view, url, favicon);
            if(mClientListener != null){
                mClientListener.onPageStarted();
            }
            // Checked when a page starts rather than when it finishes, so the result is taken from
            // the URL before the redirect target is fetched.
            if (url.startsWith(mREDIRECT_URL)) {
                handleRedirectUrl(view, url, mAuthListener);
                // stop webview from loading
                try {
                    view.stopLoading();
                } catch (NullPointerException ne) {
                    LogTag.d("TAG", "Fail to stop, ex:" + ne.toString());
                }

            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogTag.d(TAG,"onPageFinished");
            super.onPageFinished(view, url);
            if(mClientListener != null){
                mClientListener.onPageFinished();
            }
        }

        /**
         * With no error and no error_code the call is a success, and the whole parsed Bundle goes
         * to onComplete. An error of "access_denied" counts as a user cancel. Any other error, or
         * an error_code on its own, becomes a WeiboException carrying the error text, which is
         * null when only error_code is present. The return value is always false.
         */
        private boolean handleRedirectUrl(WebView view, String url,
                WeiboAuthListener listener) {
            Bundle values = Utility.parseUrl(url);
            String error = values.getString("error");
            String error_code = values.getString("error_code");
            if (error == null && error_code == null) {
                listener.onComplete(values);
            } else if ("access_denied".equals(error)) {
                listener.onCancel();
            } else {
                WeiboException weiboException = new WeiboException(error);
                listener.onWeiboException(weiboException);
            }
            return false;
        }
    }
}

/*
 * A WebView for Twitter's OAuth authorize page, with JavaScript on. Its client watches every
 * navigation: a URL on the OAuth callback scheme is sent to TwitterAuthActivity in an ACTION_VIEW
 * intent and is not loaded. Every other URL loads normally. Page start, finish and error events
 * are forwarded to an optional listener.
 */
package com.mitara.notes.share.twitter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitara.notes.utils.Constants;

/**
 * Shows Twitter's authorize page. The OAuth callback URL is not loaded but handed back to
 * TwitterAuthActivity, which reads the token and verifier from it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class TwitterOAuthView extends WebView {
    /**
     * Receives the page events below, each forwarded only after WebViewClient's own handling.
     */
    public interface TwitterWebViewClientListener {
        void onPageStarted();
        void onPageFinished(String url);
        void onReceivedError(int errorCode, String description, String failingUrl);
    }

    private TwitterWebViewClientListener mClientListener;

    public TwitterOAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new TwitterWebViewClient());
    }

    public void setWebViewClientListener(TwitterWebViewClientListener listener) {
        mClientListener = listener;
    }

    private class TwitterWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only URLs beginning with the callback scheme and a colon are caught.
            if (url != null && url.startsWith(Constants.OAUTH_CALLBACK_SCHEME + ":")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), getContext(),
                        TwitterAuthActivity.class);
                // If TwitterAuthActivity is already on top, the callback reaches it through
                // onNewIntent instead of starting a second instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getContext().startActivity(intent);
                // Returning true keeps the WebView from loading the callback URL, while false
                // below lets every other URL load normally.
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The listener is optional, and events are dropped while none is set.
            if (mClientListener != null) {
                mClientListener.onPageStarted();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mClientListener != null) {
                mClientListener.onPageFinished(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (mClientListener != null) {
                mClientListener.onReceivedError(errorCode, description, failingUrl);
            }
        }
    }
}

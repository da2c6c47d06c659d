/*
 * Opens an input stream to a URL and retries up to three times while the open attempt yields null.
 */
package com.draberen.updater;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.URL;

public class HttpGetData {
    private static final int RETRY_TIMES = 3;

    public InputStream executeHttpGetWithRetry(String url) {
        InputStream is = null;
        // A null or empty URL skips every attempt and returns null, and three failed attempts also
        // return null.
        if (!TextUtils.isEmpty(url)) {
            for (int i = 0; i < RETRY_TIMES; ++i) {
                is = executeHttpGet(url);
                if (null != is) {
                    break;
                }
            }
        }
        return is;
    }

    public InputStream executeHttpGet(String url) {
        InputStream is = null;
        // Any exception, including a malformed URL, is printed and becomes a null return, which
        // the retry loop treats as a failed attempt.
        try {
            URL httpUrl = new URL(url);
            is = httpUrl.openStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }
}

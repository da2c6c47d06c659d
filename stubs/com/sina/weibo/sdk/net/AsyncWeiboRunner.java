// Stand-in for com.sina.weibo.sdk.net.AsyncWeiboRunner of the Sina Weibo Android SDK 3.x (not on
// Maven Central): sends one Open API request off the main thread and reports the answer on it.
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.AsyncTask;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncWeiboRunner {
    public AsyncWeiboRunner(Context context) {
    }

    /**
     * GET puts the parameters in the query, POST sends them form-encoded. HTTP 200 gives
     * onComplete(body); anything else gives onWeiboException with the body (or the error) as
     * message.
     */
    public void requestAsync(final String url, final WeiboParameters params,
            final String httpMethod, final RequestListener listener) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... v) {
                try {
                    return request(url, params, httpMethod);
                } catch (WeiboException e) {
                    return e;
                } catch (Exception e) {
                    return new WeiboException(String.valueOf(e));
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (listener == null) {
                    return;
                }
                if (result instanceof WeiboException) {
                    listener.onWeiboException((WeiboException) result);
                } else {
                    listener.onComplete((String) result);
                }
            }
        }.execute();
    }

    private static String request(String url, WeiboParameters params, String httpMethod)
            throws Exception {
        boolean post = "POST".equalsIgnoreCase(httpMethod);
        String query = params == null ? "" : params.encodeUrl();
        String target = post || query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                in.close();
            }
            String body = bos.toString("UTF-8");
            if (code != HttpURLConnection.HTTP_OK) {
                throw new WeiboException(body.isEmpty() ? "HTTP " + code : body);
            }
            return body;
        } finally {
            conn.disconnect();
        }
    }
}

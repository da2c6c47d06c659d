/*
 * Subclasses build WeiboParameters for one endpoint under API_SERVER and pass them to
 * requestAsync. requestAsync adds the access token and hands the request to the SDK's
 * AsyncWeiboRunner, and the reply or the error goes to the caller's RequestListener.
 */
package com.mitara.notes.share.weibo.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * Base of the Weibo Open API 2 calls: adds the token to every request and runs it asynchronously.
 */
public abstract class AbsOpenAPI {
    protected static final String API_SERVER = "https://api.weibo.com/2";
    protected static final String HTTPMETHOD_POST = "POST";
    protected static final String HTTPMETHOD_GET = "GET";

    protected Context mContext;
    protected String mAppKey;
    protected Oauth2AccessToken mAccessToken;

    public AbsOpenAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        mContext = context;
        mAppKey = appKey;
        mAccessToken = accessToken;
    }

    protected void requestAsync(String url, WeiboParameters params, String httpMethod,
            RequestListener listener) {
        // If the token, url, params or listener is missing, nothing is sent; a listener that is
        // present gets an Argument error instead, so a caller with a listener always hears back.
        if (null == mAccessToken || null == url || null == params || null == listener) {
            if (null != listener) {
                listener.onWeiboException(new WeiboException("Argument error!"));
            }
            return;
        }
        // The token is added as the access_token parameter without any check, so an empty stored
        // token is sent as it is.
        params.put("access_token", mAccessToken.getToken());
        new AsyncWeiboRunner(mContext).requestAsync(url, params, httpMethod, listener);
    }
}

/*
 * Fetches one Weibo user's profile by numeric uid with a GET through the base class, which adds
 * the token; the JSON reply goes to the listener unparsed.
 */
package com.mitara.notes.share.weibo.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * Weibo user profiles (users/show.json: screen_name, profile_image_url, ...).
 */
public class UsersAPI extends AbsOpenAPI {
    private static final String API_BASE_URL = API_SERVER + "/users";

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    public void show(long uid, RequestListener listener) {
        WeiboParameters params = new WeiboParameters(mAppKey);
        // The uid is sent as its decimal string.
        params.put("uid", String.valueOf(uid));
        requestAsync(API_BASE_URL + "/show.json", params, HTTPMETHOD_GET, listener);
    }
}

/*
 * Maps statuses write operations, keyed by small int codes, to endpoint URLs through sAPIList.
 * update posts a text status through the base class, which adds the token.
 */
package com.mitara.notes.share.weibo.openapi;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * Weibo statuses: text updates here, picture uploads in NotesStatusesAPI.
 */
public class StatusesAPI extends AbsOpenAPI {
    private static final String API_BASE_URL = API_SERVER + "/statuses";
    private static final int WRITE_API_UPDATE = 2;
    private static final int WRITE_API_UPLOAD = 4;

    /**
     * A package-visible table from operation code to URL. update looks up WRITE_API_UPDATE here; a
     * code with no entry gives a null url, which requestAsync rejects with an error.
     */
    static final SparseArray<String> sAPIList = new SparseArray<String>();
    static {
        sAPIList.put(WRITE_API_UPDATE, API_BASE_URL + "/update.json");
        sAPIList.put(WRITE_API_UPLOAD, API_BASE_URL + "/upload.json");
    }

    public StatusesAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    /** Posts a text status; lat and lon are sent only when given. */
    public void update(String content, String lat, String lon, RequestListener listener) {
        WeiboParameters params = new WeiboParameters(mAppKey);
        params.put("status", content);
        // Empty or null coordinates are left out; the longitude parameter is sent under the name
        // long.
        if (!TextUtils.isEmpty(lat)) {
            params.put("lat", lat);
        }
        if (!TextUtils.isEmpty(lon)) {
            params.put("long", lon);
        }
        requestAsync(sAPIList.get(WRITE_API_UPDATE), params, HTTPMETHOD_POST, listener);
    }
}

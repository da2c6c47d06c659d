/*
 * Posts a Weibo status with an attached image. upload stores the endpoint, listener, file path and
 * form parameters in instance fields, then starts an AsyncTask. The task's background thread reads
 * those fields and passes them to HttpUploadUtility, which also receives the listener for the
 * response.
 */
package com.mitara.notes.share.weibo.openapi;

import android.content.Context;
import android.os.AsyncTask;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.mitara.notes.utils.HttpUploadUtility;

import java.util.HashMap;
import java.util.Map;

public class NotesStatusesAPI extends AbsOpenAPI {
    private String mUrl;
    /**
     * Shared between upload and the background task. It is cleared on each upload so that earlier
     * parameters are not sent again.
     */
    private Map<String,String> mRquestParam = new HashMap<String,String>();
    private RequestListener mRequestListener;
    private String mUploadFile = "";

    public NotesStatusesAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    public void upload(String content, String file, String lat, String lon,
            RequestListener listener) {
        mUrl = StatusesAPI.sAPIList.get(4);
        mRequestListener = listener;
        mUploadFile = file;
        mRquestParam.clear();
        mRquestParam.put("access_token", mAccessToken.getToken());
        mRquestParam.put("status",content);
        mRquestParam.put("lat",lat);
        mRquestParam.put("long",lon);
        // The task reads the fields when it runs, so it sends whatever the latest upload call
        // stored.
        new UploadTask().execute();
    }

    class UploadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            HttpUploadUtility uploadUtility = new HttpUploadUtility();
            // The image is sent under the form field name "pic".
            uploadUtility.uploadWeiboPic(mUrl,mRquestParam,mUploadFile, "pic",mRequestListener);
            return null;
        }
    }
}

/*
 * Implements IShareHelper for Weibo. doLogin starts WeiboOAuthActivity and keeps the callback
 * until onAuthorizeCallBack passes on the result. share picks the picture upload or the text
 * update from the content, and refreshCurrentToken renews the stored token. The token always comes
 * from AccessTokenKeeper, while the account list lives in WeiboUserManager; isLoginSuccess needs
 * both. mShareContent is kept from share until destoryShareContent frees its bitmaps.
 */
package com.mitara.notes.share.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.mitara.notes.share.IShareHelper;
import com.mitara.notes.share.ShareSNSCenter;
import com.mitara.notes.share.weibo.model.UserBean;
import com.mitara.notes.share.weibo.openapi.NotesStatusesAPI;
import com.mitara.notes.share.weibo.openapi.StatusesAPI;
import com.mitara.notes.share.weibo.ui.WeiboOAuthActivity;
import com.mitara.notes.utils.Constants;
import com.mitara.notes.utils.NotesDebug;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * Weibo login (WeiboOAuthActivity, started for result from the host activity), posting of a
 * status with or without a picture, and the refresh of the current token.
 */
public class WeiboShareHelper implements IShareHelper {
    /**
     * The request code that onAuthorizeCallBack checks; results with any other code are ignored.
     */
    private static final int REQUEST_WEIBO_OAUTH = 32973;
    private static final String URL_OAUTH2_ACCESS_TOKEN = "https://api.weibo.com/oauth2/access_token";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by doLogin and not cleared, so a later result with the matching request code also
     * reaches this callback.
     */
    private ShareSNSCenter.LoginCallback mLoginCallback;
    /**
     * Kept so that destoryShareContent can recycle the pictures of the last share.
     */
    private ShareSNSCenter.ShareContent mShareContent;

    public WeiboShareHelper(Context context) {
        mContext = context;
    }

    public boolean isWeiboAppInstalled() {
        try {
            // Flags 0 only check whether the package is installed; a missing package throws
            // NameNotFoundException, which gives false.
            mContext.getPackageManager().getPackageInfo(Constants.SINA_WEIBO_PKG_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The stored token of the current account; empty, never null, when there is none. */
    public Oauth2AccessToken getAccessToken() {
        return AccessTokenKeeper.readAccessToken(mContext);
    }

    /**
     * Exchanges the stored refresh token for a new token (grant_type=refresh_token) and keeps it
     * for the current account.
     */
    public void refreshCurrentToken() {
        final Oauth2AccessToken old = getAccessToken();
        // Without a refresh token no request is sent and the stored token stays unchanged.
        if (TextUtils.isEmpty(old.getRefreshToken())) {
            return;
        }
        WeiboParameters params = new WeiboParameters(WeiboConstants.SINA_APP_KEY);
        params.put("client_id", WeiboConstants.SINA_APP_KEY);
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", old.getRefreshToken());
        new AsyncWeiboRunner(mContext).requestAsync(URL_OAUTH2_ACCESS_TOKEN, params, "POST",
                new RequestListener() {
            @Override
            public void onComplete(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    Bundle values = new Bundle();
                    values.putString("access_token", json.optString("access_token"));
                    values.putString("expires_in", json.optString("expires_in"));
                    // The reply may leave out uid or refresh_token; the old values fill the gaps
                    // so the saved token still has them.
                    values.putString("uid", json.optString("uid", old.getUid()));
                    values.putString("refresh_token",
                            json.optString("refresh_token", old.getRefreshToken()));
                    Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
                    // If the reply has no usable token, the method returns before anything is
                    // written, and the old token stays stored.
                    if (!token.isSessionValid()) {
                        return;
                    }
                    AccessTokenKeeper.writeAccessToken(mContext, token);
                    WeiboUserManager manager = WeiboUserManager.getInstance(mContext);
                    manager.keepSinaAccessToken(token, false);
                    // keepSinaAccessToken keeps an account's old refresh token; take the new one.
                    UserBean current = manager.getCurrentUser();
                    // Only when the refreshed uid belongs to the current account; otherwise the
                    // account list keeps its refresh token.
                    if (current != null && token.getUid().equals(current.UID)) {
                        current.refreshToken = token.getRefreshToken();
                        manager.saveUserBeans2Profile(manager.getSinaUsers());
                    }
                } catch (Exception e) {
                    // A reply that is not valid JSON ends here without any write.
                    NotesDebug.e("refreshCurrentToken: " + e);
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                NotesDebug.e("refreshCurrentToken failed: " + e.getMessage());
            }
        });
    }

    @Override
    public void doLogin(ShareSNSCenter.LoginCallback l, boolean showHint) {
        mLoginCallback = l;
        Intent intent = new Intent(mContext, WeiboOAuthActivity.class);
        // Only an Activity context starts the screen for a result, so only then does
        // onAuthorizeCallBack get one; any other context starts it in a new task, and no result
        // comes back.
        if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(intent, REQUEST_WEIBO_OAUTH);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onAuthorizeCallBack(int requestCode, int resultCode, Intent data) {
        // Ignores results with another request code and results that arrive before any doLogin.
        if (requestCode != REQUEST_WEIBO_OAUTH || mLoginCallback == null) {
            return;
        }
        // Reports success only when the activity returned data with the result flag set; a result
        // with no data, such as after cancelling, reports false.
        mLoginCallback.onLoginFinished(data != null
                && data.getBooleanExtra("weibo_oauth_result_key", false));
    }

    @Override
    public boolean isLoginSuccess() {
        // Needs both a current account in WeiboUserManager and a session-valid stored token;
        // either one alone gives false.
        return WeiboUserManager.getInstance(mContext).getCurrentUser() != null
                && getAccessToken().isSessionValid();
    }

    /**
     * With a picture the status goes through statuses/upload, otherwise statuses/update. The
     * callback runs on the main thread.
     */
    @Override
    public void share(ShareSNSCenter.ShareContent shareContent,
            final ShareSNSCenter.ShareResultCallback l) {
        mShareContent = shareContent;
        RequestListener listener = new RequestListener() {
            @Override
            public void onComplete(String response) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onSharedSuccess();
                    }
                });
            }

            @Override
            public void onWeiboException(final WeiboException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onSharedFailed(e);
                    }
                });
            }
        };
        // A bitmap is written to the cache here, synchronously, so the file exists before the
        // request starts.
        String picPath = getSharePicPath(mContext, shareContent);
        if (picPath != null) {
            new NotesStatusesAPI(mContext, WeiboConstants.SINA_APP_KEY, getAccessToken())
                    .upload(shareContent.getTextContent(), picPath, null, null, listener);
        } else {
            // Latitude and longitude are passed as null, so the update sends no location.
            new StatusesAPI(mContext, WeiboConstants.SINA_APP_KEY, getAccessToken())
                    .update(shareContent.getTextContent(), null, null, listener);
        }
    }

    @Override
    public void destoryShareContent() {
        if (mShareContent != null) {
            // Each non-null bitmap is recycled and the list is then cleared, so the content no
            // longer holds recycled bitmaps.
            for (Bitmap bitmap : mShareContent.getPicContents()) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            mShareContent.getPicContents().clear();
            mShareContent = null;
        }
    }

    /**
     * The file to send: the first picture path if it names a file, else the first picture
     * bitmap written to the cache folder; null when the content has no picture.
     */
    public static String getSharePicPath(Context context, ShareSNSCenter.ShareContent content) {
        List<String> paths = content.getPicPathStrings();
        if (paths != null && !paths.isEmpty() && !TextUtils.isEmpty(paths.get(0))) {
            String path = paths.get(0);
            if (path.startsWith("file:")) {
                path = Uri.parse(path).getPath();
            }
            // A path that does not name an existing regular file falls through to the bitmaps.
            if (new File(path).isFile()) {
                return path;
            }
        }
        List<Bitmap> bitmaps = content.getPicContents();
        if (bitmaps != null && !bitmaps.isEmpty() && bitmaps.get(0) != null) {
            // Always the same cache file, so each share overwrites the picture of the last one.
            File file = new File(context.getCacheDir(), "share_pic.jpg");
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmaps.get(0).compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                return file.getPath();
            } catch (Exception e) {
                // If the write fails the method returns null, and share then posts a text-only
                // status.
                NotesDebug.e("getSharePicPath: " + e);
            }
        }
        return null;
    }
}

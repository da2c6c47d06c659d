/*
 * Logs in to Twitter and tweets for the share center. doLogin starts TwitterAuthActivity for
 * result, and onAuthorizeCallBack turns its result into a LoginCallback answer, so the host must
 * forward activity results here. The token and secret are read from shared preferences. share
 * posts the status, with a picture if one exists, through twitter4j on a new thread. It reports
 * back on the main thread through a Handler, wrapping failures in a WeiboException with an error
 * JSON.
 */
package com.mitara.notes.share.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.exception.WeiboException;
import com.mitara.notes.share.IShareHelper;
import com.mitara.notes.share.ShareSNSCenter;
import com.mitara.notes.share.weibo.WeiboShareHelper;
import com.mitara.notes.utils.Constants;

import java.io.File;

import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;

/**
 * Twitter login (TwitterAuthActivity, started for result from the host activity) and tweeting a
 * status with an optional picture through twitter4j.
 */
public class TwitterShareHelper implements IShareHelper {
    /**
     * Identifies this helper's result in onAuthorizeCallBack; results with any other request code
     * are ignored.
     */
    private static final int REQUEST_TWITTER_AUTH = 32974;

    private final Activity mActivity;
    /**
     * Bound to the main looper, so share callbacks always run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ShareSNSCenter.LoginCallback mLoginCallback;

    public TwitterShareHelper(Activity activity) {
        mActivity = activity;
    }

    private SharedPreferences getPrefs() {
        return mActivity.getSharedPreferences("com_mitara_notes", Activity.MODE_APPEND);
    }

    @Override
    public void doLogin(ShareSNSCenter.LoginCallback l, boolean showHint) {
        mLoginCallback = l;
        mActivity.startActivityForResult(new Intent(mActivity, TwitterAuthActivity.class),
                REQUEST_TWITTER_AUTH);
    }

    @Override
    public void onAuthorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_TWITTER_AUTH || mLoginCallback == null) {
            return;
        }
        // Only an explicit true extra counts as success. A result with no data, such as a
        // cancelled screen, reports false.
        mLoginCallback.onLoginFinished(data != null
                && data.getBooleanExtra(Constants.ExtraKeys.TWITTER_OAUTH_RESULT, false));
    }

    @Override
    public boolean isLoginSuccess() {
        // All three must hold: a current user, plus a non-empty token and secret.
        return TwitterUserManager.getInstance(mActivity).getCurrentUser() != null
                && !TextUtils.isEmpty(getPrefs().getString(Constants.PrefKeys.TWITTER_OAUTH_KEY, ""))
                && !TextUtils.isEmpty(getPrefs().getString(Constants.PrefKeys.TWITTER_OAUTH_SECRET, ""));
    }

    /**
     * Tweets on a worker thread; the callback runs on the main thread. A failure carries a
     * Weibo-style error JSON ({"error":..,"error_code":..}) so the host can show the code.
     */
    @Override
    public void share(final ShareSNSCenter.ShareContent shareContent,
            final ShareSNSCenter.ShareResultCallback l) {
        // Token and secret are read on the calling thread before the worker starts.
        final String token = getPrefs().getString(Constants.PrefKeys.TWITTER_OAUTH_KEY, "");
        final String secret = getPrefs().getString(Constants.PrefKeys.TWITTER_OAUTH_SECRET, "");
        // A null path posts text only.
        final String picPath = WeiboShareHelper.getSharePicPath(mActivity, shareContent);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                try {
                    StatusUpdate update = new StatusUpdate(shareContent.getTextContent());
                    if (picPath != null) {
                        update.setMedia(new File(picPath));
                    }
                    // updateStatus blocks on the network, which is why this runs on its own
                    // thread.
                    TwitterUtils.getTwitter(mActivity, token, secret).updateStatus(update);
                    result = new Runnable() {
                        @Override
                        public void run() {
                            l.onSharedSuccess();
                        }
                    };
                } catch (TwitterException e) {
                    final WeiboException we = new WeiboException(errorJson(e));
                    result = new Runnable() {
                        @Override
                        public void run() {
                            l.onSharedFailed(we);
                        }
                    };
                }
                // Exactly one of the two results is posted to the main thread.
                mHandler.post(result);
            }
        }).start();
    }

    /**
     * error_code holds Twitter's error code, or the HTTP status when that code is -1. For example,
     * code -1 with status 401 gives error_code 401. A null message becomes the text "null". If
     * building the JSON fails, the exception's own string is returned instead.
     */
    private static String errorJson(TwitterException e) {
        try {
            return new JSONObject().put("error", String.valueOf(e.getErrorMessage()))
                    .put("error_code", e.getErrorCode() != -1 ? e.getErrorCode()
                            : e.getStatusCode()).toString();
        } catch (Exception ex) {
            return String.valueOf(e);
        }
    }

    @Override
    public void destoryShareContent() {
    }
}

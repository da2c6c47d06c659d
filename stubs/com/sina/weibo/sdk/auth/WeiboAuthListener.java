// Stand-in for com.sina.weibo.sdk.auth.WeiboAuthListener of the Sina Weibo Android SDK 3.x (not on
// Maven Central): the outcome of a web authorisation.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(WeiboException e);
}

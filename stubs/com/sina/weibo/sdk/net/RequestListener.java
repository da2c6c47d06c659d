// Stand-in for com.sina.weibo.sdk.net.RequestListener of the Sina Weibo Android SDK 3.x (not on
// Maven Central): the answer of one Open API request.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {
    void onComplete(String response);

    void onWeiboException(WeiboException e);
}

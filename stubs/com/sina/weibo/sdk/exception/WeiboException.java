// Stand-in for com.sina.weibo.sdk.exception.WeiboException of the Sina Weibo Android SDK 3.x (not on
// Maven Central): the unchecked exception the SDK hands to its listeners.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the old WeChat SDK (libammsdk.jar, com.tencent.mm.sdk.openapi.IWXAPI): the app's
 * handle to the WeChat app.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean isWXAppInstalled();
}

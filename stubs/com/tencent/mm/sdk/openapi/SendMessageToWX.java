/*
 * Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.SendMessageToWX: the "send a
 * message" request.
 */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

    public static class Req extends BaseReq {
        public int scene;
    }
}

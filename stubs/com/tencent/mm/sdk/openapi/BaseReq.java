/*
 * Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.BaseReq: a request to the WeChat app.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}

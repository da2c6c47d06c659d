/*
 * Wraps one IWXAPI, which is created and registered with WeiXinConstants.APP_ID when the helper is
 * constructed, so a helper can send prepared requests and report whether the app is installed as
 * soon as it exists.
 */
package com.mitara.notes.share.weixin;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXWebpageShareHelper {

    private IWXAPI api;
    
    public WXWebpageShareHelper(Context context) {
        api = WXAPIFactory.createWXAPI(context, WeiXinConstants.APP_ID);
        api.registerApp(WeiXinConstants.APP_ID);
    }
    
    public void share(SendMessageToWX.Req req){
        api.sendReq(req);
    }

    public boolean isWXAppInstalled() {
        return api.isWXAppInstalled();
    }
}

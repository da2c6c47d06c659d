/*
 * Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory. The handle it makes
 * knows whether the WeChat app (package com.tencent.mm) is installed, and sendReq hands a
 * SendMessageToWX request on to that app by an intent whose extras carry the request's fields
 * under their names here (transaction, scene, title, description, thumbData, webpageUrl).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                // Ignores id and registers nothing, unlike the real SDK.
                return isWXAppInstalled();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Any other request type gives false, unlike the real SDK.
                if (!isWXAppInstalled() || !(req instanceof SendMessageToWX.Req)) {
                    return false;
                }
                SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                Intent intent = new Intent();
                intent.setPackage("com.tencent.mm");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("transaction", send.transaction);
                intent.putExtra("scene", send.scene);
                intent.putExtra("title", send.message.title);
                intent.putExtra("description", send.message.description);
                intent.putExtra("thumbData", send.message.thumbData);
                if (send.message.mediaObject instanceof WXWebpageObject) {
                    intent.putExtra("webpageUrl",
                            ((WXWebpageObject) send.message.mediaObject).webpageUrl);
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
        };
    }
}

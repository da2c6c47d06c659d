/*
 * Packs a web page link, title, description and thumbnail into a SendMessageToWX.Req for a chosen
 * scene, and lets the caller free the thumbnail bitmap afterwards. Build the request before
 * calling destory, because destory sets to null the bitmap that buildSendMessageReq reads.
 */
package com.mitara.notes.share.weixin;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class WXShareWebPageContent {
    private Bitmap mThumbBitmap = null;
    private String mWebpageUrl = null;
    private String mTitle = null;
    private String mDescription = null;

    public WXShareWebPageContent(String webpageUrl, String title,
            String description, Bitmap thumb) {
        mThumbBitmap = thumb;
        mWebpageUrl = webpageUrl;
        mTitle = title;
        mDescription = description;
    }

    public SendMessageToWX.Req buildSendMessageReq(int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = mWebpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = mTitle;
        msg.description = mDescription;
        msg.setThumbImage(mThumbBitmap);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "webpage" followed by the current millisecond count, so two
        // requests built in the same millisecond get the same id.
        req.transaction = "webpage" + String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        return req;
    }

    public void destory() {
        // An already recycled bitmap is skipped, so calling this twice does nothing the second
        // time; the field is cleared only on the call that recycles.
        if (mThumbBitmap != null && !mThumbBitmap.isRecycled()) {
            mThumbBitmap.recycle();
            mThumbBitmap = null;
        }
    }
}

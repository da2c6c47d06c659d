/*
 * Builds the share helper for a network type and defines the data and callback types that sharing
 * code passes around. A single field caches the latest helper: requesting WEIBO, then TWITTER,
 * then WEIBO again builds three helpers, because each switch replaces the cached one. ShareContent
 * carries the note id, text and pictures for one share. LoginCallback and ShareResultCallback
 * carry results back to callers.
 */
package com.mitara.notes.share;

import android.app.Activity;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.exception.WeiboException;
import com.mitara.notes.share.twitter.TwitterShareHelper;
import com.mitara.notes.share.weibo.WeiboShareHelper;

import java.util.ArrayList;
import java.util.List;

public class ShareSNSCenter {
    private IShareHelper mShareHelper = null;
    private Activity mActivity;

    /**
     * Only WEIBO and TWITTER get a helper from getShareHelper; QZONE and FACEBOOK yield null.
     */
    public static enum SHARE_TYPE { WEIBO, QZONE, FACEBOOK, TWITTER }

    /**
     * Mutable holder for one share. Its fields start as empty strings and empty lists, but the
     * setters accept null.
     */
    public static class ShareContent {
        private String mNotesId = "";
        private String textContent = "";
        private List<String> picPathStrings = new ArrayList<String>(); // picture path
        private List<Bitmap> picContents = new ArrayList<Bitmap>(); // picture bitmaps

        public String getNotesId() {
            return mNotesId;
        }

        public void setNotesId(String _id) {
            mNotesId = _id;
        }

        public String getTextContent() {
            // Strips every newline, so "a\nb" is returned as "ab". A text set to null is returned
            // as null.
            return textContent != null ? textContent.replaceAll("\n", "") : textContent;
        }
        public void setTextContent(String textContent) {
            this.textContent = textContent;
        }
        public List<String> getPicPathStrings() {
            return picPathStrings;
        }
        public void setPicPathStrings(List<String> picPathStrings) {
            this.picPathStrings = picPathStrings;
        }
        public List<Bitmap> getPicContents() {
            return picContents;
        }
        public void setPicContents(List<Bitmap> picContents) {
            this.picContents = picContents;
        }
    }

    /**
     * Receives true or false for whether login succeeded.
     */
    public static abstract class LoginCallback {
        public abstract void onLoginFinished(boolean state);
    }

    /**
     * Failures are reported with a WeiboException, whose message ShareCenterActivity parses for a
     * Weibo error code.
     */
    public static abstract class ShareResultCallback {
        public abstract void onSharedSuccess();
        public abstract void onSharedFailed(WeiboException e);
    }


    public ShareSNSCenter(Activity activity) {
        // mActivity is null in every new instance, so this check always passes and the given
        // activity is stored.
        if (mActivity == null) {
            mActivity = activity;
        }
    }

    /**
     * Returns the cached helper when it already matches the type; otherwise builds a new one bound
     * to the stored activity. Any other type gets null.
     */
    public IShareHelper getShareHelper(ShareSNSCenter.SHARE_TYPE type) {
        IShareHelper shareHelper = null;
        switch (type) {
        case WEIBO:
            // A single cached field serves both types. The cached helper is rebuilt when it
            // belongs to the other network.
            if (!(mShareHelper instanceof WeiboShareHelper)) {
                mShareHelper = new WeiboShareHelper(mActivity);
            }
            shareHelper = mShareHelper;
            break;
        case TWITTER:
            if (!(mShareHelper instanceof TwitterShareHelper)) {
                mShareHelper = new TwitterShareHelper(mActivity);
            }
            shareHelper = mShareHelper;
            break;
        default:
            break;
        }
        return shareHelper;
    }

}

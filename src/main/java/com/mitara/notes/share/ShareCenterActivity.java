/*
 * Lets the activity check login, log in and share a note to a social network chosen by SHARE_TYPE.
 * Each public method looks up the helper for the type, builds it from the ShareSNSCenter made in
 * onCreate and caches it on first use, then stores it in mShareHelper as the current helper. That
 * current helper also receives onActivityResult, so an authorization screen it launched can report
 * back; this only works if the helper most recently looked up is the one that opened the screen.
 * After a successful share, the note's weibo_text column is cleared.
 */
package com.mitara.notes.share;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.sina.weibo.sdk.exception.WeiboException;
import com.mitara.notes.BaseActivity;
import com.mitara.notes.data.NotesDatabaseUtil;
import com.mitara.notes.data.NotesProvider;
import com.mitara.notes.share.ShareSNSCenter.LoginCallback;
import com.mitara.notes.share.ShareSNSCenter.SHARE_TYPE;
import com.mitara.notes.share.ShareSNSCenter.ShareContent;
import com.mitara.notes.share.ShareSNSCenter.ShareResultCallback;
import com.mitara.notes.share.weibo.model.WeiboExceptionBean;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.UINotifyUtils;

import java.util.HashMap;

public class ShareCenterActivity extends BaseActivity {

    /**
     * Holds the helper from the latest isLogin, doLogin or share call; onActivityResult forwards
     * to it.
     */
    private IShareHelper mShareHelper = null;
    private ShareSNSCenter mShareSNSCenter;

    /**
     * Caches one helper per type, including null for types ShareSNSCenter does not support, so
     * containsKey stops a type from being requested twice. The map keeps the first instance it
     * received for each type.
     */
    private HashMap<ShareSNSCenter.SHARE_TYPE, IShareHelper> mShareHelperMaps =
            new HashMap<ShareSNSCenter.SHARE_TYPE, IShareHelper>();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must exist before any public method runs, since each one uses it on the first lookup of
        // a type.
        mShareSNSCenter = new ShareSNSCenter(this);
    }

    /**
     * Reports the login state of the type's helper and, as a side effect, makes that helper
     * current.
     */
    public boolean isLogin(SHARE_TYPE shareType){
        if (!mShareHelperMaps.containsKey(shareType)) {
            mShareHelperMaps.put(shareType, mShareSNSCenter.getShareHelper(shareType));
        }
        mShareHelper = mShareHelperMaps.get(shareType);
        // getShareHelper returns null for QZONE and FACEBOOK; those types are never logged in.
        return mShareHelper != null && mShareHelper.isLoginSuccess();
    }

    /**
     * Starts the helper's login flow with the caller's callback. For types without a helper it
     * returns without ever calling the callback.
     */
    public void doLogin(SHARE_TYPE shareType, LoginCallback callback) {
        if (!mShareHelperMaps.containsKey(shareType)) {
            mShareHelperMaps.put(shareType, mShareSNSCenter.getShareHelper(shareType));
        }
        mShareHelper = mShareHelperMaps.get(shareType);
        if (mShareHelper == null) {
            return;
        }
        mShareHelper.doLogin(callback, false);
    }

    /**
     * Shares content through the type's helper and returns silently for unsupported types.
     */
    public void share(final SHARE_TYPE shareType, final ShareContent shareContent) {
        if (!mShareHelperMaps.containsKey(shareType)) {
            mShareHelperMaps.put(shareType, mShareSNSCenter.getShareHelper(shareType));
        }
        mShareHelper = mShareHelperMaps.get(shareType);
        if (mShareHelper == null) {
            return;
        }
        // A "sharing" toast is shown for every supported type except TWITTER.
        if (shareType != SHARE_TYPE.TWITTER) {
            UINotifyUtils.showToastForShare(UINotifyUtils.SHARE_TOAST.SHAREING, "");
        }
        mShareHelper.share(shareContent, new ShareResultCallback() {
            @Override
            public void onSharedSuccess() {
                UINotifyUtils.showToastForShare(UINotifyUtils.SHARE_TOAST.SHARED_SUCCESS, "");
                // On success, clears weibo_text on the note row matched by the id from
                // shareContent. The update is handed to NotesDatabaseUtil.updateData as a
                // Runnable.
                NotesDatabaseUtil.updateData(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues cv = new ContentValues();
                        cv.put("weibo_text", "");
                        getContentResolver().update(NotesProvider.CONTENT_URI_NOTES, cv,
                                "_id = ?"
                                , new String[] { shareContent.getNotesId() });
                    }
                });
            }

            @Override
            public void onSharedFailed(WeiboException e) {
                // A null message is logged as "null".
                NotesDebug.e("onSharedFailed() Notes-Share-Weibo_Failed: " + String.valueOf(e.getMessage()).trim());
                try {
                    // Reads the failure message as a Weibo error JSON to get its error code. Text
                    // that is not JSON makes Gson throw. A null message makes fromJson return
                    // null, so getError_code throws and the catch branch runs in that case too.
                    WeiboExceptionBean weiboExceptionBean = (new Gson()).fromJson(e.getMessage(), WeiboExceptionBean.class);
                    // Content with at least one bitmap gets the long-weibo failure toast,
                    // otherwise the plain one. An error_code of 10 is passed as the string "10".
                    if (shareContent.getPicContents().size() > 0) {
                        UINotifyUtils.showToastForShare(UINotifyUtils.SHARE_TOAST.LONG_WEIBO_SHARED_FAILED,
                                weiboExceptionBean.getError_code() + "");
                    } else {
                        UINotifyUtils.showToastForShare(UINotifyUtils.SHARE_TOAST.SHARED_FAILED,
                                weiboExceptionBean.getError_code() + "");
                    }
                } catch (Exception ex) {
                    // Message is not a Weibo error JSON, show the failure without an error code
                    if (shareContent.getPicContents().size() > 0) {
                        UINotifyUtils.showToastForShare(UINotifyUtils.SHARE_TOAST.LONG_WEIBO_SHARED_FAILED,
                                "");
                    } else {
                        UINotifyUtils.showToastForShare(UINotifyUtils.SHARE_TOAST.SHARED_FAILED,
                                "");
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the helper from the latest lookup; with no helper, the result is
        // ignored.
        if (mShareHelper != null) {
            mShareHelper.onAuthorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the center and the current helper; mShareHelperMaps keeps its entries.
        mShareSNSCenter = null;
        mShareHelper = null;
    }
}

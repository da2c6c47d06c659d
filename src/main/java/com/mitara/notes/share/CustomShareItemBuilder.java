/*
 * Builds the custom entries of a share chooser as ResolveInfo objects that point at this app's own
 * share activities, each with its own label and icon. buid lists Twitter and, when the Weibo
 * version is enabled, Weibo. For link shares it also puts copy-link first and adds the WeChat
 * timeline last if WeChat is installed.
 */
package com.mitara.notes.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.mitara.notes.R;
import com.mitara.notes.share.weixin.WXWebpageShareHelper;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ToolsUtil;

import java.util.ArrayList;

public class CustomShareItemBuilder {
    private Context mContext;
    private WXWebpageShareHelper mWxWebpageShareHelper;
    
    public CustomShareItemBuilder(Context context) {
        // Only the application context is kept, so the builder does not hold on to the caller.
        mContext = context.getApplicationContext();
        mWxWebpageShareHelper = new WXWebpageShareHelper(mContext);
    }
    
    public ArrayList<ResolveInfo> buid(boolean isShareLink) {
        ArrayList<ResolveInfo> list = new ArrayList<ResolveInfo>();

        // Twitter is always listed; Weibo goes after it when Twitter comes first and before it
        // otherwise. For example, not Twitter-first, Weibo enabled, a link share and WeChat
        // installed give [copy link, Weibo, Twitter, WeChat timeline].
        if (NotesUtil.isTwiterFirst()) {
            list.add(0, getTwitterInfo());
            if (!ToolsUtil.isNotEnableWeiboVersion()) {
                list.add(1, getWeiboInfo());
            }
        } else {
            list.add(0, getTwitterInfo());
            if (!ToolsUtil.isNotEnableWeiboVersion()) {
                list.add(0, getWeiboInfo());
            }
        }
        if (isShareLink) {
            list.add(0, getCopyLinkInfo());
            if (mWxWebpageShareHelper.isWXAppInstalled()) {
                list.add(getWeixinTimeLine());
            }
        }

        return list;
    }

    /**
     * Looks up this app's activity and overrides its label and icon so the chooser shows the
     * custom text and picture. If the activity is not found, the ResolveInfo is still returned,
     * with activityInfo left null.
     */
    private ResolveInfo getCustomResolveInfo(int labelRes, int icon, Class<?> cls) {
        ResolveInfo resolveInfo = new ResolveInfo();
        final PackageManager aManager = mContext.getPackageManager();
        final ComponentName cn = new ComponentName(mContext,
                cls);
        try {
            resolveInfo.activityInfo = aManager.getActivityInfo(cn,
                    PackageManager.GET_INTENT_FILTERS);
            resolveInfo.activityInfo.labelRes = labelRes;
            resolveInfo.activityInfo.icon = icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return resolveInfo;
    }

    private ResolveInfo getWeixinTimeLine() {
        return getCustomResolveInfo(R.string.webpage_chooser_item_weixin_timeline,
                R.drawable.webpage_weichat_friends, ShareWeixinFriendsActivity.class);
    }

    private ResolveInfo getCopyLinkInfo() {
        return getCustomResolveInfo(R.string.webpage_chooser_item_copy,
                R.drawable.webpage_copylink, ShareCopyLinkActivity.class);
    }

    public ResolveInfo getWeiboInfo() {
        return getCustomResolveInfo(R.string.share_note_weibo,
                R.drawable.com_sina_weibo_icon, ShareActivity.class);
    }
    
    
    /**
     * Points at the same ShareActivity as getWeiboInfo; only the Twitter label and icon tell the
     * two entries apart.
     */
    private ResolveInfo getTwitterInfo() {
        ResolveInfo resolveInfo = new ResolveInfo();
        final PackageManager aManager = mContext.getPackageManager();
        final ComponentName cn = new ComponentName(mContext,
                ShareActivity.class);
        try {
            resolveInfo.activityInfo = aManager.getActivityInfo(cn,
                    PackageManager.GET_INTENT_FILTERS);
            resolveInfo.activityInfo.labelRes = R.string.share_note_twitter;
            resolveInfo.activityInfo.icon = R.drawable.share_twitter_icon;          
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return resolveInfo;
    }
}

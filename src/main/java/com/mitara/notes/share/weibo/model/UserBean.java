/*
 * Holds one Weibo account's data and is serialized to JSON by WeiboUserManager. Its ordering and
 * its validity check decide how the stored list is sorted and when that list is discarded.
 */
package com.mitara.notes.share.weibo.model;

import android.text.TextUtils;

public class UserBean implements Comparable<UserBean>{
    public String accessToken = "";
    public String refreshToken = "";
    public String UID = "";
    public long expiresIn = 0;
    public long lastUseTime = 0;
    public String profileImageUrl = "";
    public String screenName = "";
    public boolean isSsoAuth = false;

    public UserBean(String accessToken, String uID, long expiresIn, long lastUseTime,
            String profile_image_url, String screenName, String refreshToken, boolean isSsoAuth) {
        this.accessToken = accessToken;
        this.UID = uID;
        this.expiresIn = expiresIn;
        this.lastUseTime = lastUseTime;
        this.profileImageUrl = profile_image_url;
        this.screenName = screenName;
        this.refreshToken = refreshToken;
        this.isSsoAuth = isSsoAuth;
    }

    @Override
    public int compareTo(UserBean another) {
        return lastUseTime > another.lastUseTime ? -1 : (lastUseTime < another.lastUseTime ? 1 : 0);
    }

    /**
     * Returns false only when UID, token, image URL and screen name are all empty and both times
     * are 0. refreshToken and isSsoAuth are not checked.
     */
    public boolean isVaild() {
        return !TextUtils.isEmpty(UID) || !TextUtils.isEmpty(accessToken) || expiresIn != 0
                || lastUseTime != 0 || !TextUtils.isEmpty(profileImageUrl)
                || !TextUtils.isEmpty(screenName);
    }
}

/*
 * Forwards user-account operations to either the Weibo or the Twitter user manager, chosen once by
 * the type passed to the constructor. Every type other than WEIBO, including QZONE and FACEBOOK,
 * goes to the Twitter manager. Only the selected manager is fetched, so the other field stays null
 * for the object's lifetime. Each method tests mShareType the same way as the constructor, so it
 * only touches the field that was set. Both back ends share the UserBean model and the
 * OnUserChangeListener interface.
 */
package com.mitara.notes.share;

import android.content.Context;

import com.mitara.notes.share.ShareSNSCenter.SHARE_TYPE;
import com.mitara.notes.share.twitter.TwitterUserManager;
import com.mitara.notes.share.weibo.WeiboUserManager;
import com.mitara.notes.share.weibo.model.UserBean;

import java.util.List;

public class UserManager {
    private static final String TAG = "UserManager";
    private WeiboUserManager mWeiboUserManager;
    private TwitterUserManager mTwitterUserManager;
    /**
     * Fixed at construction. It decides which of the two manager fields is set and used.
     */
    private SHARE_TYPE mShareType;

    /**
     * Registers the listener on the selected back end; this object keeps no listener of its own.
     */
    public void setOnUserChangeListener(OnUserChangeListener listener) {
        if (mShareType == SHARE_TYPE.WEIBO) {
            mWeiboUserManager.setOnUserChangeListener(listener);
        } else {
            mTwitterUserManager.setOnUserChangeListener(listener);
        }
    }

    /**
     * Fetches only the selected back end's manager through its getInstance with the given context.
     */
    public UserManager(Context context, SHARE_TYPE type) {
        mShareType = type;
        if (mShareType == SHARE_TYPE.WEIBO) {
            mWeiboUserManager = WeiboUserManager.getInstance(context);
        } else {
            mTwitterUserManager = TwitterUserManager.getInstance(context);
        }
    }

    /**
     * The Weibo back end names its list getSinaUsers. Whatever list the back end returns is passed
     * through unchanged.
     */
    public List<UserBean> getUsers() {
        List<UserBean> retList = null;
        if (mShareType == SHARE_TYPE.WEIBO) {
            retList = mWeiboUserManager.getSinaUsers();
        } else {
            retList = mTwitterUserManager.getUsers();
        }
        return retList;
    }

    /**
     * Each back end uses its own name for removing a user's stored info.
     */
    public void clearInfo(UserBean userBean) {
        if (mShareType == SHARE_TYPE.WEIBO) {
            mWeiboUserManager.clearSinaInfo(userBean);
        } else {
            mTwitterUserManager.clearInfo(userBean);
        }
    }

    public UserBean getCurrentUser() {
        UserBean retBean = null;
        if (mShareType == SHARE_TYPE.WEIBO) {
            retBean = mWeiboUserManager.getCurrentUser();
        } else {
            retBean = mTwitterUserManager.getCurrentUser();
        }
        return retBean;
    }

    public void fetchUserBeanProfile(UserBean userBean) {
        if (mShareType == SHARE_TYPE.WEIBO) {
            mWeiboUserManager.fetchUserBeanProfile(userBean);
        } else {
            mTwitterUserManager.fetchUserBeanProfile(userBean);
        }
    }

    public void setUsers(List<UserBean> usersList) {
        if (mShareType == SHARE_TYPE.WEIBO) {
            mWeiboUserManager.setUsers(usersList);
        } else {
            mTwitterUserManager.setUsers(usersList);
        }
    }

    /**
     * Forwards the list to be written to the selected back end's stored profile.
     */
    public void saveUserBeans2Profile(List<UserBean> usersToUpdate) {
        if (mShareType == SHARE_TYPE.WEIBO) {
            mWeiboUserManager.saveUserBeans2Profile(usersToUpdate);
        } else {
            mTwitterUserManager.saveUserBeans2Profile(usersToUpdate);
        }
    }

    /**
     * Asks the selected back end to refresh its current user.
     */
    public void updateCurrentUser() {
        if (mShareType == SHARE_TYPE.WEIBO) {
            mWeiboUserManager.updateCurrentUser();
        } else {
            mTwitterUserManager.updateCurrentUser();
        }
    }

    /**
     * Callback handed to the back-end managers; onUserChanged carries no details of what changed.
     */
    public interface OnUserChangeListener {
        public void onUserChanged();
    }
}

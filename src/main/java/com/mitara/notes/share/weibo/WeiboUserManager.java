/*
 * Keeps the list of Weibo accounts signed in on this device, most recently used first, and
 * persists it as a Gson JSON array under one SharedPreferences key. The single instance loads the
 * list when it is created and starts a profile fetch for each entry with no image URL.
 * keepSinaAccessToken merges a new OAuth token into the list, saves it and fetches the profile of
 * the head entry. Every save notifies the registered OnUserChangeListener; saving an empty list
 * removes the key and also clears AccessTokenKeeper. Index 0 of the list is what readSinaUid,
 * getCurrentUser and updateCurrentUser treat as the current user.
 */
package com.mitara.notes.share.weibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.mitara.notes.R;
import com.mitara.notes.share.UserManager;
import com.mitara.notes.share.weibo.model.UserBean;
import com.mitara.notes.share.weibo.openapi.UsersAPI;
import com.mitara.notes.utils.LogTag;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboUserManager {
    private final static String SINA_USER = "sina_weibo_user";
    private static final String TAG = "AccessTokenKeeper";

    private SharedPreferences mPreferences;
    private UserManager.OnUserChangeListener mUserChangeListener;
    /**
     * Kept sorted by UserBean.compareTo, so index 0 is the most recently used account. It starts
     * as an empty list, which readUserBeansFromPreference returns when a stored entry fails its
     * validity check.
     */
    private List<UserBean> mUserBeans = new ArrayList<UserBean>();
    private final Context mContext;

    private static final String PREFERENCES_NAME = "com_mitara_notes";

    private WeiboUserManager(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        // Returns null when nothing is stored or parsing fails; the branch below replaces null
        // with an empty list.
        mUserBeans = readUserBeansFromPreference();
        if (null == mUserBeans) {
            mUserBeans = new ArrayList<UserBean>();
        } else {
            for (UserBean userBean : mUserBeans) {
                // An empty image URL means no profile request has succeeded for this account yet,
                // so one is sent again each time the manager is created.
                if (TextUtils.isEmpty(userBean.profileImageUrl)) {
                    fetchUserBeanProfile(userBean);
                }
            }
        }
    }


    public void setOnUserChangeListener(UserManager.OnUserChangeListener listener) {
        mUserChangeListener = listener;
    }

    private static WeiboUserManager mWeiboUserManager = null;

    /**
     * Creates one shared instance on the first call. Later calls ignore their context, and the
     * instance keeps only the application context.
     */
    public static WeiboUserManager getInstance(Context context) {
        if (mWeiboUserManager == null) {
            mWeiboUserManager = new WeiboUserManager(context);
        }
        return mWeiboUserManager;
    }

    /**
     * The order matters. The list is merged and sorted before saving, so the new token, stamped
     * with the current time, normally sits at index 0 and is the entry whose profile gets fetched.
     */
    public void keepSinaAccessToken(Oauth2AccessToken token, boolean isSsoAuth) {
        UserBean newUser = createUserBeanFromToken(token, isSsoAuth);
        updateCurrentUserBeanList(newUser);
        saveUserBeans2Profile(mUserBeans);
        fetchUserBeanProfile(mUserBeans.get(0));
    }

    /**
     * Matches entries on UID. An existing account keeps its name and image but takes the new
     * token, expiry and last-use time; an unknown UID is appended. Sorting afterwards moves the
     * refreshed entry to the front.
     */
    private void updateCurrentUserBeanList(UserBean newUser) {
        if (null == mUserBeans) {
            mUserBeans = new ArrayList<UserBean>();
        }
        if (!mUserBeans.isEmpty()) {
            boolean hasBeenAdd = false;
            for (UserBean user : mUserBeans) {
                if (null != newUser && null != user.UID && user.UID.equals(newUser.UID)) {
                    user.accessToken = newUser.accessToken;
                    user.expiresIn = newUser.expiresIn;
                    user.lastUseTime = newUser.lastUseTime;
                    hasBeenAdd = true;
                    break;
                }
            }
            if (!hasBeenAdd) {
                mUserBeans.add(newUser);
            }
        } else {
            mUserBeans.add(newUser);
        }
        Collections.sort(mUserBeans);
    }

    private UserBean createUserBeanFromToken(Oauth2AccessToken token, boolean isSsoAuth) {
        // Stored as lastUseTime, which sets the sort order.
        long lastUsedTime = Calendar.getInstance().getTimeInMillis();
        // The placeholder screen name and the empty image URL stay until fetchUserBeanProfile
        // fills them in.
        String defaultName = mContext.getResources().getString(R.string.sinaweibo_defalut_name);
        UserBean newUser = new UserBean(token.getToken(), token.getUid(),
                token.getExpiresTime(), lastUsedTime, "",
                defaultName, token.getRefreshToken(), isSsoAuth);
        return newUser;
    }

    /**
     * The listener is notified before the write is committed. An empty list removes the stored key
     * through clear() instead of writing an empty array, and that also clears AccessTokenKeeper.
     */
    public synchronized void saveUserBeans2Profile(List<UserBean> userBeans) {
        if (null != mUserChangeListener) {
            mUserChangeListener.onUserChanged();
        }
        if (userBeans.size() == 0) {
            clear();
        } else {
            Gson gson = new Gson();
            final String userBeansJson = gson.toJson(userBeans);
            final SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(SINA_USER, userBeansJson);
            editor.commit();
        }
    }

    /**
     * Returns null when no string is stored or parsing fails; the failure path also wipes the
     * stored key. If any entry fails isVaild, all stored users are removed and the in-memory list
     * is returned instead. During construction that list is the empty one from the field
     * initializer.
     */
    private List<UserBean> readUserBeansFromPreference() {
        String userBeanJsonString = mPreferences.getString(SINA_USER, "");
        LogTag.d(TAG, "readUserBeansFromPreference");
        List<UserBean> userBeans = null;
        if (TextUtils.isEmpty(userBeanJsonString)) {
            return null;
        }
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<UserBean>>() {
            }.getType();
            userBeans = gson.fromJson(userBeanJsonString, type);
            // Sorting here keeps the most recently used account first.
            Collections.sort(userBeans);
            for (UserBean user : userBeans) {
                if (!user.isVaild()) {
                    clear();
                    return mUserBeans;
                }
            }
        } catch (Exception e) {
            clear();
            Log.e("TAG", "readUserBeansFromPreference error", e);
            userBeans = null;
        }
        return userBeans;
    }

    public void setUsers(List<UserBean> users) {
        mUserBeans = users;
    }

    public String readSinaUid() {
        String uid = mUserBeans.get(0).UID;
        return uid;
    }

    /**
     * Removes the entry at the last index whose UID compares equal with ==, or index 0 when none
     * does. It then saves the list and removes all WebView cookies, so the next sign-in page
     * starts without the old session.
     */
    public void clearSinaInfo(UserBean user) {
        int rmLocation = 0;
        int size = mUserBeans.size();
        for (int i = 0; i < size; i++) {
            if (mUserBeans.get(i).UID == user.UID) {
                rmLocation = i;
            }
        }
        mUserBeans.remove(rmLocation);
        saveUserBeans2Profile(mUserBeans);
        CookieSyncManager mCookieSyncManager = CookieSyncManager
                .createInstance(mContext
                        .getApplicationContext());
        CookieManager mCookieManager = CookieManager.getInstance();
        mCookieManager.removeAllCookie();
    }

    /**
     * Removes only the stored key, not the in-memory list, and also clears the token held by
     * AccessTokenKeeper.
     */
    public void clear() {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(SINA_USER);
        editor.commit();
        AccessTokenKeeper.clear(mContext);
    }

    /**
     * Sorts in place and returns the live list, so changes a caller makes to it change the
     * manager's state.
     */
    public List<UserBean> getSinaUsers() {
        Collections.sort(mUserBeans);
        return mUserBeans;
    }

    public UserBean getCurrentUser() {
        return getSinaUsers().size() > 0 ? getSinaUsers().get(0) : null;
    }

    /**
     * Copies the head account's token, expiry, UID and refresh token into AccessTokenKeeper, so
     * the stored current token follows the list order. Does nothing when the list is empty.
     */
    public void updateCurrentUser() {
        final List<UserBean> userBeans = getSinaUsers();
        if (null != userBeans && !userBeans.isEmpty()) {
            Oauth2AccessToken oAuth = new Oauth2AccessToken();
            oAuth.setToken(userBeans.get(0).accessToken);
            oAuth.setExpiresTime(userBeans.get(0).expiresIn);
            oAuth.setUid(userBeans.get(0).UID);
            oAuth.setRefreshToken(userBeans.get(0).refreshToken);
            AccessTokenKeeper.writeAccessToken(mContext, oAuth);
        }
    }

    /**
     * Asks the users API for this account's profile using the account's own token; an empty UID is
     * sent as 0. On success the bean is updated in place and the whole list is saved, so the
     * change is persisted only if the bean is in mUserBeans. Failures are ignored, which leaves
     * the placeholder name and empty image URL for the next retry.
     */
    public void fetchUserBeanProfile(final UserBean userBean) {
        Oauth2AccessToken oAuth = new Oauth2AccessToken();
        oAuth.setToken(userBean.accessToken);
        oAuth.setExpiresTime(userBean.expiresIn);
        UsersAPI usersAPI = new UsersAPI(mContext, WeiboConstants.SINA_APP_KEY, oAuth);
        long uid = TextUtils.isEmpty(userBean.UID) ? 0L : Long.parseLong(userBean.UID);
        usersAPI.show(uid, new RequestListener() {
            @Override
            public void onComplete(String response) {
                try {
                    JSONObject jsonObject;
                    jsonObject = new JSONObject(response);
                    String screenName = jsonObject.getString("screen_name");
                    String imageFile = jsonObject.getString("profile_image_url");
                    userBean.profileImageUrl = imageFile;
                    userBean.screenName = screenName;
                    saveUserBeans2Profile(mUserBeans);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onWeiboException(WeiboException exception) {
            }
        });
    }
}

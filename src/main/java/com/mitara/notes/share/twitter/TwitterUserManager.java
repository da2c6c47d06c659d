/*
 * Holds one process-wide list of Twitter accounts. The list is loaded from preferences once, when
 * the singleton is built, and is written back as a whole on every change. saveNewUser reads the
 * token secret from preferences, so the access pair must already be stored when it is called; the
 * list change itself is posted to the main thread. getUsers sorts in place before it returns, so
 * which account counts as current depends on UserBean's natural ordering. fetchUserBeanProfile
 * fetches the name and avatar off the main thread, then stores them and saves on it.
 */
package com.mitara.notes.share.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mitara.notes.share.UserManager;
import com.mitara.notes.share.weibo.model.UserBean;
import com.mitara.notes.utils.Constants;
import com.mitara.notes.utils.NotesDebug;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import twitter4j.User;

/**
 * Keeps the signed-in Twitter accounts, most recently used first, as JSON in shared preferences.
 * A UserBean's refreshToken holds the account's OAuth token secret; updateCurrentUser copies the
 * first account's token and secret to the keys that the share uses.
 */
public class TwitterUserManager {
    /**
     * Preference key of the JSON account list; the OAuth key and secret that are removed when the
     * list empties live in the same preference file.
     */
    private static final String TWITTER_USER = "twitter_user";
    private static final String PREFERENCES_NAME = "com_mitara_notes";
    /**
     * Built on the first getInstance call and kept for the life of the process.
     */
    private static TwitterUserManager sTwitterUserManager;

    private final Context mContext;
    private final SharedPreferences mPreferences;
    /**
     * Lets saveNewUser and fetchUserBeanProfile change and save mUserBeans on the main thread,
     * wherever they are called from.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private UserManager.OnUserChangeListener mUserChangeListener;
    /**
     * getUsers hands this list out by reference, so callers share it and can change it.
     */
    private List<UserBean> mUserBeans;

    private TwitterUserManager(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        // An empty string when nothing is stored; Gson then yields null, which the check below
        // replaces with an empty list.
        String json = mPreferences.getString(TWITTER_USER, "");
        try {
            mUserBeans = new Gson().fromJson(json, new TypeToken<ArrayList<UserBean>>() {
            }.getType());
        } catch (Exception e) {
            // A damaged value leaves mUserBeans null, so the manager starts with no accounts and
            // the next save overwrites the stored value.
            NotesDebug.e("TwitterUserManager: bad stored users " + e);
        }
        if (mUserBeans == null) {
            mUserBeans = new ArrayList<UserBean>();
        }
    }

    /**
     * Synchronized so that two threads can't build two instances; only the application context of
     * the first caller's context is kept.
     */
    public static synchronized TwitterUserManager getInstance(Context context) {
        if (sTwitterUserManager == null) {
            sTwitterUserManager = new TwitterUserManager(context);
        }
        return sTwitterUserManager;
    }

    public void setOnUserChangeListener(UserManager.OnUserChangeListener listener) {
        mUserChangeListener = listener;
    }

    public List<UserBean> getUsers() {
        // Sorts the shared list in place on every call and returns the live list, not a copy.
        Collections.sort(mUserBeans);
        return mUserBeans;
    }

    public UserBean getCurrentUser() {
        // Null when no account is stored; otherwise the first entry after sorting.
        return getUsers().isEmpty() ? null : getUsers().get(0);
    }

    public void setUsers(List<UserBean> users) {
        // Replaces the list by reference and does not save it; saveUserBeans2Profile has to be
        // called to persist it.
        mUserBeans = users;
    }

    /** The listener is told before the write, as in WeiboUserManager. */
    public synchronized void saveUserBeans2Profile(List<UserBean> userBeans) {
        if (mUserChangeListener != null) {
            mUserChangeListener.onUserChanged();
        }
        SharedPreferences.Editor editor = mPreferences.edit();
        // When the list is empty, the list key and the OAuth token pair used for sharing are
        // removed together, so no stale token stays behind.
        if (userBeans.isEmpty()) {
            editor.remove(TWITTER_USER);
            editor.remove(Constants.PrefKeys.TWITTER_OAUTH_KEY);
            editor.remove(Constants.PrefKeys.TWITTER_OAUTH_SECRET);
        } else {
            editor.putString(TWITTER_USER, new Gson().toJson(userBeans));
        }
        // commit writes synchronously, so the data is stored when the method returns.
        editor.commit();
    }

    public void clearInfo(UserBean user) {
        // Removes only the first entry with the same UID, and saves even when nothing matched.
        for (int i = 0; i < mUserBeans.size(); i++) {
            if (TextUtils.equals(mUserBeans.get(i).UID, user.UID)) {
                mUserBeans.remove(i);
                break;
            }
        }
        saveUserBeans2Profile(mUserBeans);
    }

    public void updateCurrentUser() {
        UserBean current = getCurrentUser();
        // Copies the pair only when the first account has a non-empty secret; otherwise the stored
        // pair stays as it was.
        if (current != null && !TextUtils.isEmpty(current.refreshToken)) {
            mPreferences.edit()
                    .putString(Constants.PrefKeys.TWITTER_OAUTH_KEY, current.accessToken)
                    .putString(Constants.PrefKeys.TWITTER_OAUTH_SECRET, current.refreshToken)
                    .commit();
        }
    }

    /** Reads screen name and avatar from users/show on a worker thread. */
    public void fetchUserBeanProfile(final UserBean userBean) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The UID is parsed as a long; a non-numeric UID or a failed request ends in
                    // the catch, and nothing is saved.
                    final User user = TwitterUtils.getTwitter(mContext, userBean.accessToken,
                            userBean.refreshToken).showUser(Long.parseLong(userBean.UID));
                    // The fields are set and the list is saved on the main thread, the same thread
                    // on which saveNewUser changes the list.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            userBean.screenName = getName(user);
                            userBean.profileImageUrl = user.getProfileImageURL();
                            saveUserBeans2Profile(mUserBeans);
                        }
                    });
                } catch (Exception e) {
                    NotesDebug.e("fetchUserBeanProfile: " + e);
                }
            }
        }).start();
    }

    /**
     * Called by TwitterAuthActivity on its worker thread right after it stored the token pair;
     * the list is changed on the main thread.
     */
    public void saveNewUser(User user, String token) {
        // If no secret has been stored yet, the new bean gets an empty string as its secret.
        String secret = mPreferences.getString(Constants.PrefKeys.TWITTER_OAUTH_SECRET, "");
        final UserBean newUser = new UserBean(token, String.valueOf(user.getId()), 0,
                Calendar.getInstance().getTimeInMillis(), user.getProfileImageURL(),
                getName(user), secret, false);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Drops an earlier entry with the same UID, so signing in again replaces the
                // account instead of adding a duplicate.
                for (int i = 0; i < mUserBeans.size(); i++) {
                    if (TextUtils.equals(mUserBeans.get(i).UID, newUser.UID)) {
                        mUserBeans.remove(i);
                        break;
                    }
                }
                mUserBeans.add(newUser);
                // Sorted before saving, so the stored JSON has the same order that getUsers
                // returns.
                Collections.sort(mUserBeans);
                saveUserBeans2Profile(mUserBeans);
            }
        });
    }

    private static String getName(User user) {
        // Falls back to the display name when the screen name is empty.
        return TextUtils.isEmpty(user.getScreenName()) ? user.getName() : user.getScreenName();
    }
}

/*
 * Saves, loads and clears one Weibo token, made of uid, token, expiry time and refresh token,
 * under four fixed keys in the shared preference file. Only one token is kept, so each write
 * replaces the previous one. WeiboShareHelper reads it as the current token and writes it again
 * after a refresh.
 */
package com.mitara.notes.share.weibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps a copy of the current Weibo token in shared preferences, beside the account list of
 * WeiboUserManager.
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "com_mitara_notes";
    private static final String KEY_UID = "weibo_uid";
    private static final String KEY_ACCESS_TOKEN = "weibo_access_token";
    private static final String KEY_EXPIRES_IN = "weibo_expires_in";
    private static final String KEY_REFRESH_TOKEN = "weibo_refresh_token";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        // With a null context or token nothing is written and the stored token stays.
        if (null == context || null == token) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_APPEND).edit();
        editor.putString(KEY_UID, token.getUid());
        editor.putString(KEY_ACCESS_TOKEN, token.getToken());
        // The value from getExpiresTime is stored as is and given back through setExpiresTime in
        // readAccessToken, so both sides use the same unit.
        editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
        editor.putString(KEY_REFRESH_TOKEN, token.getRefreshToken());
        // commit is synchronous, so a readAccessToken right after this sees the new values.
        editor.commit();
    }

    /**
     * Never null: without a stored token the result is empty and not session-valid.
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        if (null == context) {
            return token;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        token.setUid(pref.getString(KEY_UID, ""));
        token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
        // Zero when nothing is stored; together with the empty token this leaves the result not
        // session-valid.
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
        token.setRefreshToken(pref.getString(KEY_REFRESH_TOKEN, ""));
        return token;
    }

    public static void clear(Context context) {
        if (null == context) {
            return;
        }
        // All four keys are removed in one commit, so a later read returns the empty token.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND).edit()
                .remove(KEY_UID).remove(KEY_ACCESS_TOKEN).remove(KEY_EXPIRES_IN)
                .remove(KEY_REFRESH_TOKEN).commit();
    }

    public static boolean isContainsRefreshToken(Context context) {
        // False when no refresh token is stored, and also for a null context, because the read
        // then returns an empty token.
        return !TextUtils.isEmpty(readAccessToken(context).getRefreshToken());
    }
}

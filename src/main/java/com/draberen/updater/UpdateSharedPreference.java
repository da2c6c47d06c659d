/*
 * Keeps update-check state in one private SharedPreferences file reached through a lazily created
 * singleton: last check time, dialog flag, need-update flag, download id and version. Reads fall
 * back to defaults when a key is absent, and every setter commits synchronously. One registered
 * change listener forwards changes of the need-update key to an optional OnUpdateChangeListener,
 * so calling update(...) notifies that listener indirectly.
 */
package com.draberen.updater;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdateSharedPreference {
    public static final String PREF_NAME = "version_update";
    public static final String KEY_VERSION = "version";
    public static final String KEY_UPDATE_TIME = "update_time";
    public static final String KEY_SHOW_DIALOG = "show_dialog";
    public static final String KEY_NEED_UPDATE = "need_update";
    public static final String KEY_DOWNLOAD_ID = "download_id";

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener;
    private OnUpdateChangeListener mOnUpdateChangeListener;

    private static UpdateSharedPreference instance;

    private UpdateSharedPreference() {

    }

    private SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    /**
     * Only the first call's context opens the file; contexts passed on later calls are ignored.
     */
    public static UpdateSharedPreference getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateSharedPreference();
            instance.initSharedPreferences(context);
        }
        return instance;
    }

    private void initSharedPreferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The listener is held in a field because SharedPreferences keeps registered listeners
        // only weakly; without this reference it could be collected and stop firing.
        mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the need-update key is forwarded, and only once a listener is set; the
                // value is reread with false as default.
                if (KEY_NEED_UPDATE.equals(key) && mOnUpdateChangeListener != null) {
                    mOnUpdateChangeListener.onUpdateChange(sharedPreferences.getBoolean(key, false));
                }
            }
        };
        mSharedPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    public boolean needCheckUpdate() {
        // With no stored time lastTime is 0, so the gap equals the current epoch milliseconds and
        // a check is due at once.
        long lastTime = getSharedPreferences().getLong(KEY_UPDATE_TIME, 0);
        long gap = System.currentTimeMillis() - lastTime;
        // a negative gap means the clock was set back, so check again
        return gap < 0 || gap >= Constants.UPDATE_CHECK_GAP;
    }

    public void setLastCheckTime(long lastCheck) {
        getSharedPreferences().edit().putLong(KEY_UPDATE_TIME, lastCheck).commit();
    }

    public boolean needShowDialog() {
        // Defaults to true, so the dialog is shown until showDialog(false) is stored.
        return getSharedPreferences().getBoolean(KEY_SHOW_DIALOG, true);
    }

    public void showDialog(boolean show) {
        getSharedPreferences().edit().putBoolean(KEY_SHOW_DIALOG, show).commit();
    }

    public boolean needUpdate() {
        return getSharedPreferences().getBoolean(KEY_NEED_UPDATE, false);
    }

    public void update(boolean needUpdate) {
        getSharedPreferences().edit().putBoolean(KEY_NEED_UPDATE, needUpdate).commit();
    }

    public void setDownloadId(long id) {
        getSharedPreferences().edit().putLong(KEY_DOWNLOAD_ID, id).commit();
    }

    public long getDownloadId() {
        // A result of -1 means no download id has been stored.
        return getSharedPreferences().getLong(KEY_DOWNLOAD_ID, -1);
    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    public void setOnUpdateChangeListener(OnUpdateChangeListener onDownloadCompleteListener) {
        mOnUpdateChangeListener = onDownloadCompleteListener;
    }

    public interface OnUpdateChangeListener {
        void onUpdateChange(boolean newState);
    }

    public void setVersion(int version) {
        getSharedPreferences().edit().putInt(KEY_VERSION, version).commit();
    }

    public int getVersion() {
        // A result of 0 means no version has been stored.
        return getSharedPreferences().getInt(KEY_VERSION, 0);
    }
}

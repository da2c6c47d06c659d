package com.draberen.feedbackhelper.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The id the report server knows this device by (header X-deviceid). Never null: without an ANDROID_ID a random
 * id is made once and kept.
 */
public class DeviceID {

    private static final String PREFS_NAME = "feedback_device";
    private static final String KEY_ID = "device_id";
    private static DeviceID sInstance;

    /**
     * Synchronized so concurrent first calls share one instance; it keeps no state, and the id is
     * read anew on every call.
     */
    public static synchronized DeviceID getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceID();
        }
        return sInstance;
    }

    public String getId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null or empty; the fallback UUID is kept in private preferences, so
        // later calls give the same id until the app's data is cleared.
        if (TextUtils.isEmpty(id)) {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            id = sp.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                sp.edit().putString(KEY_ID, id).apply();
            }
        }
        return id;
    }
}

package com.draberen.common.sync.util;

import android.text.TextUtils;

/**
 * Hides secrets (ticket, password, token) in what is written to the log.
 */
public class SecurityUtil {

    public static String getStoreAccessValue(String value) {
        // Null or empty values pass through unchanged, so the log still shows that nothing was
        // set.
        return TextUtils.isEmpty(value) ? value : "******";
    }
}

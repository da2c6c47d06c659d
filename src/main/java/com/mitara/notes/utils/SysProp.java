package com.mitara.notes.utils;

import android.os.SystemProperties;

/**
 * Reads a system property, with a default when it is not set.
 */
public class SysProp {

    public static String get(String key, String def) {
        // Returns def when the property is unset or empty.
        return SystemProperties.get(key, def);
    }
}

/*
 * Holds shared updater values: the check interval, a host name and a broadcast action.
 */
package com.draberen.updater;

public class Constants {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final long UPDATE_CHECK_GAP = 24 * 60 * 60 * 1000;

    public static final String APK_HOST_NAME = "downloads.example";

    public static final String DOWNLOAD_COMPLETE = "android.intent.action.DOWNLOAD_COMPLETE";
}

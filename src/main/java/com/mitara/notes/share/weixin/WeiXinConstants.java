/*
 * Holds the SDK app ids; the static block switches APP_ID from APP_ID_OS to APP_ID_RLS when the
 * class loads.
 */
package com.mitara.notes.share.weixin;

public class WeiXinConstants {

    public static final String APP_ID_OS = "YOUR_WEIXIN_APP_ID_OS";
    public static final String APP_ID_RLS = "YOUR_WEIXIN_APP_ID_RLS";
    public static String APP_ID = APP_ID_OS;

    static {
        APP_ID = APP_ID_RLS;
    }

}

// Stand-in for com.sina.weibo.sdk.utils.Utility of the Sina Weibo Android SDK 3.x (not on Maven
// Central): the app's signing-certificate hash and the parsing of redirect URLs.
package com.sina.weibo.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.net.URLDecoder;
import java.security.MessageDigest;

public class Utility {

    /** MD5 in lowercase hex of the package's first signing certificate, or null. */
    public static String getSign(Context context, String pkgName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName,
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            byte[] md5 = MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The query and fragment parameters of url, decoded; the fragment wins on a clash. */
    public static Bundle parseUrl(String url) {
        Bundle values = new Bundle();
        int hash = url.indexOf('#');
        int q = url.indexOf('?');
        if (q >= 0 && (hash < 0 || q < hash)) {
            decodeInto(values, url.substring(q + 1, hash < 0 ? url.length() : hash));
        }
        if (hash >= 0) {
            decodeInto(values, url.substring(hash + 1));
        }
        return values;
    }

    private static void decodeInto(Bundle values, String s) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                values.putString(key, value);
            } catch (Exception e) {
                // an undecodable pair is skipped
            }
        }
    }
}

/*
 * Device and environment helpers: CPU ABI and system-version checks from system properties, region
 * feature-flag checks, free external storage, app folders, an OpenGL texture upload, a view
 * screenshot, an installed-package check, a locale string and a device id. The methods are
 * independent statics. getDeviceID keeps its id in SharedPreferences so later calls return the
 * same value.
 */
package com.mitara.notes.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.mitara.notes.NotesApplication;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import mitara.util.config.Features;

public class ToolsUtil {
    /**
     * Reads only the primary ABI property; the default "armeabi-v7a" makes an unset property
     * report 32-bit.
     */
    public static boolean is64bitCpu() {
        String abi = SysProp.get("ro.product.cpu.abi", "armeabi-v7a");
        if (abi.equals("arm64-v8a")) {
            return true;
        }
        return false;
    }
    /**
     * Exact, case-sensitive match against Build.MANUFACTURER.
     */
    public static boolean isSmartisan(){
        return "smartisan".equals(android.os.Build.MANUFACTURER);
    }

    /**
     * True when either the JP or the US feature flag is on. Each check sits in its own try, so an
     * exception counts as false for that flag only.
     */
    public static boolean isNotEnableWeiboVersion(){
        boolean isJPVersion = false;
        boolean isUSVersion = false;
        try {
            isJPVersion = Features.isFeatureJPEnabled(NotesApplication.getNotesContext());
        } catch (Exception e) {
            isJPVersion = false;
        }
        try {
            isUSVersion = Features.isFeatureUSEnabled(NotesApplication.getNotesContext());
        } catch (Exception e) {
            isUSVersion = false;
        }
        return isJPVersion || isUSVersion;
    }

    //是否是1.4或以上版本
    public static boolean is1_4VersionOrLater(){
        // Parses the first three chars of the version property as a float, so "1.6.2" gives 1.6,
        // which is at least 1.4. A value shorter than 3 chars or not numeric throws, and the
        // method returns false.
        try{
            String version = SysProp.get("ro.smartisan.version","1.3").substring(0,3);
            return Float.valueOf(version) >= 1.4f;
        }catch(Exception e){
            return false;
        }
    }

    //是否是1.5或以上版本
    public static boolean is1_5VersionOrLater(){
        // Same parse as is1_4VersionOrLater, compared against 1.5.
        try{
            String version = SysProp.get("ro.smartisan.version","1.3").substring(0,3);
            return Float.valueOf(version) >= 1.5f;
        }catch(Exception e){
            return false;
        }
    }

    public static boolean isYuLong() {
        return "YuLong".equals(android.os.Build.MANUFACTURER);
    }

    /**
     * Returns free space in whole MiB, or 0 when storage is not mounted. The reflection probes
     * pick the long-returning StatFs getters where the platform has them, and the int getters
     * otherwise.
     */
    public static long readSDCardAvailSize() {
        String sdcardState = Environment.getExternalStorageState();
        long avail = 0;
        if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = 0;
            if(ReflectionUtils.hasMethod("android.os.StatFs", "getBlockSizeLong", null)){
                blockSize = sf.getBlockSizeLong();
            }else{
                blockSize = sf.getBlockSize();
            }
            long availCount = 0;
            if(ReflectionUtils.hasMethod("android.os.StatFs", "getAvailableBlocksLong", null)){
                availCount = sf.getAvailableBlocksLong();
            }else{
                availCount = sf.getAvailableBlocks();
            }
            // Integer division truncates: 1,000,000 free blocks of 4096 bytes give 4,096,000,000 /
            // 1,048,576 = 3906.
            avail = availCount * blockSize / 1024 /1024;
            NotesDebug.d("readSDCard Size "+avail+"M");
        }
        return avail;
    }

    /**
     * Generates one GL texture name and uploads the bitmap as level 0 with nearest filtering. It
     * needs a current GL context on the calling thread. The bitmap is recycled after upload, so
     * the caller must not use it again; if the generated name is 0, the bitmap is left as it is
     * and 0 is returned.
     */
    public static int loadTexture(Context context, Bitmap bitmap) {
        final int[] textureHandle = new int[1];

        GLES20.glGenTextures(1, textureHandle, 0);

        if (textureHandle[0] != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
        }

        return textureHandle[0];
    }

    public static Bitmap takeScreenshot(View view){
        // This assert is checked only when Java assertions are enabled; a zero width or height
        // makes createBitmap throw.
        assert(view.getWidth() > 0 && view.getHeight() > 0);
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(),config);
        Canvas mCanvas = new Canvas(bitmap);
        view.draw(mCanvas);
        // The output is cropped to a height of 682 px, or to the view height when that is
        // smaller.
        return Bitmap.createBitmap(bitmap, 0, 0, view.getWidth(), Math.min(682, view.getHeight()));
    }

    /**
     * Makes sure the fixed folder under external storage exists, and returns null when it cannot
     * be created.
     */
    public static File getCacheFolderName(){
        File filePath = new File(Environment.getExternalStorageDirectory(), "smartisan/notes");
        if (!filePath.exists()) {
            if (!filePath.mkdirs()) {
                return null;
            }
        }
        return filePath;
    }

    /**
     * Creates the attachment image folder if needed and places an empty .nomedia file in it, which
     * tells the Android media scanner to skip the folder. It returns null only if the folder still
     * does not exist, and a failure to create .nomedia is only logged.
     */
    public static File getAttImageStorageFolder() {
        File imageFolder = new File(Constants.ATT_IMAGE_STORAGE_PATH);
        if (!imageFolder.exists()) {
            imageFolder.mkdirs();
        }
        if (imageFolder.exists()) {
            try {
                File file = new File(imageFolder, ".nomedia");
                if (!file.exists()) {
                    boolean b = file.createNewFile();
                    if (!b) {
                        NotesDebug.e(" create nomedia error");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            imageFolder = null;
        }
        return imageFolder;
    }

    /**
     * Scans every installed package for an exact package-name match and stops at the first hit.
     */
    public static boolean hasSinaApp(Context context){
        boolean has = false;
        List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(0);
        for(PackageInfo info : apps)
        {
            if(info.packageName.equals("com.sina.weibo"))
            {
                has = true;
                break;
            }
        }
        return has;
    }


    /**
     * Removes only the ASCII space char; tabs and other whitespace stay.
     */
    private static String getStrWithoutSpace(String date){
        char[] strChar = date.toCharArray();
        StringBuffer sb = new StringBuffer();
        for(char aStrChar : strChar){
            if(aStrChar != ' ') sb.append(aStrChar);
        }
        return sb.toString();
    }




    /**
     * Yields language and country joined by '_', as in "zh_CN"; an empty country gives a trailing
     * '_'.
     */
    public static String getLanguage(){
        return  Locale.getDefault().getLanguage()+"_"+ Locale.getDefault().getCountry();
    }

    /**
     * Returns the stored id if it is valid; otherwise it asks TelephonyManager. If that id is not
     * valid either, it falls back to the current time in ms, zero-padded to 15 digits, so
     * 123456789012 becomes "000123456789012". The chosen id is then stored so later calls reuse
     * it. A null context returns null.
     */
    public static String getDeviceID(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sharedPrefs = context.getSharedPreferences("com_mitara_notes",Context.MODE_APPEND);
        final String key = "pref_device_id_key";
        String spID = sharedPrefs.getString(key, "");
        if (isValidDeviceId(spID)) {
            return spID;
        }
        TelephonyManager mTelephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String id = mTelephonyMgr.getDeviceId();
        if (isValidDeviceId(id)) {
            spID = id;
        } else {
            spID = String.format("%015d", System.currentTimeMillis());
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, spID);
        editor.commit();
        return spID;
    }
    /**
     * Valid means non-empty, not "0" and exactly 15 chars long, the same length as the padded time
     * fallback.
     */
    private static boolean isValidDeviceId(String strId) {
        return !TextUtils.isEmpty(strId) && !strId.equals("0") && strId.length() == 15;
    }
}

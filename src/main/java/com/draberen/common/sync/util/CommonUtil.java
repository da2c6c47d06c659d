/*
 * Static helpers for the sync module. A single "configuration" preferences file holds the per-task
 * on/off flags, counts, agreement state and stored versions. Network checks decide whether sync
 * may run, and there are input validators, bitmap, time and hash formatting, notifications keyed
 * by task type, and root shell copying. Shared state lives in static fields: the cached device id,
 * the alarm and pending-intent pair, one wake lock, a cached TLS factory and a global lock.
 * cancelAlarm only has effect after startAlarm has run, and releaseWakeLock only has effect after
 * acquireWakeLock has created the lock.
 */
package com.draberen.common.sync.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.draberen.common.accounts.AccountsActivity;
import com.draberen.common.sync.R;
import com.draberen.common.sync.SyncCommonApplication;
import com.draberen.common.sync.db.CommonDBHelper;
import com.draberen.common.sync.http.GeoTrustManager;
import com.draberen.common.sync.services.CommonSyncService;
import com.draberen.common.sync.task.AccountInfoTask;
import com.draberen.common.sync.task.CloudSyncTaskFactory;
import com.draberen.common.sync.task.ThreadExecutorManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class CommonUtil {

    /**
     * Tag for log() calls in this class, and also the name given to the wake lock created by
     * acquireWakeLock.
     */
    private static final String TAG = "CloudSyncCommonUtil";

    /**
     * Upper bound passed to getRunningTasks, so isActivityRunning inspects at most 100 running
     * tasks.
     */
    private static final int MAX_RUNNING_NUM = 100;
    /**
     * Process-wide cache for getDeviceIMEI(Context); once set it is not looked up again, and the
     * no-argument getDeviceIMEI returns null until the Context version has run.
     */
    private static String sIMEI;
    /**
     * Set by startAlarm and cleared by cancelAlarm together with mAlarm; cancelAlarm needs both to
     * be non-null, so it only cancels an alarm scheduled through startAlarm in this process.
     */
    private static PendingIntent mPendingIntent;
    private static AlarmManager mAlarm;
    /**
     * Created on the first acquireWakeLock call and reused afterwards.
     */
    private static PowerManager.WakeLock mWakeLock;

    /**
     * Stores the flag under the key's decimal string, e.g. key 3 becomes "3", which is the key
     * getAgreeFromSharedPreference and getOpenedTaskIds read back; commit() writes synchronously.
     */
    public static void saveAgreeToSharedPreference(Context context, Object key, boolean isUserHandle) {
        if (CommonUtil.DEBUG)
            CommonUtil.log(TAG, "saveDataToSharedPreference()");
        SharedPreferences kv = context.getSharedPreferences("configuration",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = kv.edit();
        editor.putBoolean(String.valueOf(key), isUserHandle);
        editor.commit();
    }

    public static boolean getAgreeFromSharedPreference(Context context, int key) {
        if (CommonUtil.DEBUG)
            CommonUtil.log(TAG, "getDataFromSharedPreference()");
        SharedPreferences kv = context.getSharedPreferences("configuration",
                Context.MODE_PRIVATE);
        // The default is true only for key TO_SYNC_WITH_WIFI, so that preference is on until the
        // user saves false. Every other key defaults to false.
        return kv.getBoolean(String.valueOf(key), (key == Constants.TO_SYNC_WITH_WIFI));
    }

    /**
     * Counts are strings stored under "count-" plus the key, e.g. key 2 reads "count-2", and "0"
     * is returned when nothing was saved.
     */
    public static String getCountFromSharedPreference(Context context, int key) {
        SharedPreferences kv = context.getSharedPreferences("configuration",
                Context.MODE_PRIVATE);
        return kv.getString("count-" + key, "0");
    }

    public static void saveCountToSharedPreference(Context context, Object key, String count) {
        SharedPreferences kv = context.getSharedPreferences("configuration",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = kv.edit();
        editor.putString("count-" + key, count);
        editor.commit();
    }

    /**
     * Every preference helper in this class uses this one file, so clearAllItemData wipes
     * agreement, per-task flags, counts and stored versions together.
     */
    public static SharedPreferences getCloudSyncSharedPreferences(Context context) {
        return context.getSharedPreferences("configuration",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads only the in-memory cache, so after a process restart it reports "0" until
     * setUserAgreeTimeCache is called again.
     */
    public static String getUserAgreeTime() {
        if (TextUtils.isEmpty(sAgreeTime)) {
            return "0";
        } else {
            return sAgreeTime;
        }
    }

    public static void setUserAgreeTimeCache(String agreeTime) {
        sAgreeTime = agreeTime;
    }

    private static String sAgreeTime;

    /**
     * Builds task type 7 through the factory, casts it to AccountInfoTask and submits it to the
     * shared executor; holding sGlobalLock serializes this with any other code that synchronizes
     * on that lock.
     */
    public static void getUserInfo(Context context) {
        synchronized (sGlobalLock) {
            AccountInfoTask task = (AccountInfoTask) CloudSyncTaskFactory.getTask(context,
                    7);
            ThreadExecutorManager.getInstance().executeTask(task);
        }
    }

    /**
     * Collects the ids 1 through 6 whose flag is on, in ascending order; id 7, which getUserInfo
     * uses, is never included. Example: flags 2 and 5 on gives [2, 5].
     */
    public static ArrayList<Integer> getOpenedTaskIds(Context context) {
        ArrayList<Integer> queue = new ArrayList<Integer>();
        for (int i = 1; i < 7; i++) {
            if (getAgreeFromSharedPreference(context, i)) {
                queue.add(i);
            }
        }
        return queue;
    }

    /**
     * True when any of the first MAX_RUNNING_NUM running tasks has AccountsActivity as its base
     * activity; an instance sitting on top of another task's base activity does not count.
     */
    public static boolean isActivityRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(MAX_RUNNING_NUM);
        for (ActivityManager.RunningTaskInfo task : tasksInfo) {
            if (task.baseActivity.getClassName().equals(
                    AccountsActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isConnected(Context context) {
        // Preference TO_SYNC_WITH_WIFI defaults to true, so by default only a Wi-Fi connection
        // counts as connected.
        boolean isWimaxOnly = getAgreeFromSharedPreference(context, Constants.TO_SYNC_WITH_WIFI);
        return isConnected(context, isWimaxOnly);
    }

    /**
     * netMode is 2 for connected Wi-Fi, 1 for connected mobile and 0 otherwise, and Wi-Fi wins
     * when both are up. With isWimaxOnly true only 2 passes, e.g. mobile alone gives 1 and returns
     * false; with it false any nonzero mode passes. A null context returns false.
     */
    public static boolean isConnected(Context context, boolean isWimaxOnly) {
        boolean isOk = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State wifiState = null;
            NetworkInfo.State mobileState = null;
            int netMode = 0;
            // If a lookup throws, the exception is printed and any state not yet read stays null;
            // a null state never equals CONNECTED, so that network counts as down.
            try {
                wifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        .getState();
                mobileState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                        .getState();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (wifiState == NetworkInfo.State.CONNECTED) {
                netMode = 2;
            } else if (mobileState == NetworkInfo.State.CONNECTED) {
                netMode = 1;
            }
            if (isWimaxOnly && netMode == 2) {
                isOk = true;
            } else if (!isWimaxOnly && netMode != 0) {
                isOk = true;
            }
        }
        return isOk;
    }

    /**
     * Copies the first 8 bytes, so photo must hold at least 8 bytes or an
     * ArrayIndexOutOfBoundsException is thrown. The hex prefix is compared with three signatures,
     * e.g. "ffd8..." gives "jpeg", and anything unmatched is reported as "png".
     */
    public static String getImageType(byte[] photo) {
        int length = 8;
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = photo[i];
        }
        String s = bytesToHexString(b);
        String type;
        if (s.startsWith("474946383961")) {
            type = "gif";
        } else if (s.startsWith("ffd8")) {
            type = "jpeg";
        } else if (s.startsWith("89504e470d0a1a0a")) {
            type = "png";
        } else {
            type = "png";
        }
        return type;
    }

    /**
     * Each byte is masked to 0..255 and left-padded to two lowercase hex digits, e.g. {0x0A, -1}
     * gives "0aff". A null or empty array returns null, not an empty string.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Same detection as isConnected: 2 for Wi-Fi, 1 for mobile, 0 for none or for a null context,
     * with Wi-Fi checked first.
     */
    public static int getNetWorkType(Context context) {
        int netType = 0;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State wifiState = null;
            NetworkInfo.State mobileState = null;
            try {
                wifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        .getState();
                mobileState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                        .getState();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (wifiState == NetworkInfo.State.CONNECTED) {
                netType = 2;
            } else if (mobileState == NetworkInfo.State.CONNECTED) {
                netType = 1;
            }
        }
        return netType;
    }

    /**
     * 获取下载图片的位置
     */
    public static String getDownloadPath(Context context) {
        // The folder is appended under the external storage root. mkdir creates only the last
        // level, and the path is returned whether or not creation succeeded.
        String downLoadPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        File imagePath = new File(downLoadPath + File.separator
                + "/smilingCloud/");
        if (!imagePath.exists())
            imagePath.mkdir();
        return imagePath.getAbsolutePath();
    }

    /**
     * Lowercase hex digits indexed by nibble value, used by getPhotoMD5.
     */
    private static char[] hexDigits = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * 获取照片的MD5值
     * 
     * @param photo 照片的byte数组
     * @return 照片MD5值
     */
    public static String getPhotoMD5(byte[] photo) {
        // Each of the 16 digest bytes becomes two lowercase characters, high nibble first, e.g.
        // 0xA7 gives "a7", so a result is 32 characters long; null input returns null.
        String md5str = null;
        if (photo != null) {
            try {
                MessageDigest mdigest = MessageDigest.getInstance("MD5");
                mdigest.update(photo);
                byte[] md = mdigest.digest();
                StringBuffer buf = new StringBuffer(md.length * 2);
                for (int i = 0; i < md.length; i++) {
                    char c0 = hexDigits[(md[i] & 0xf0) >> 4];// 取字节中高4位的数字转换
                    char c1 = hexDigits[md[i] & 0xf];// 取字节中低4位的数字转换
                    buf.append(c0);
                    buf.append(c1);
                }
                md5str = buf.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return md5str;
    }

    /**
     * Exceptions from opening or writing are printed and swallowed, and the stream is closed in
     * finally. The returned file is non-null whenever the CloudSyncFile constructor succeeded,
     * even if the write itself failed.
     */
    public static CloudSyncFile getFileFromBytes(byte[] b, String outputFile) {
        BufferedOutputStream stream = null;
        CloudSyncFile file = null;
        try {
            file = new CloudSyncFile(outputFile);
            FileOutputStream fstream = new FileOutputStream(file);
            stream = new BufferedOutputStream(fstream);
            stream.write(b);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values, e.g. 11dp
        // at density 1.5 gives 16.5 + 0.5, which truncates to 17px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从像素转成为 dp 的单位
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in reverse: 25px at density 1.5 gives 16.67 + 0.5, which truncates to
        // 17dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Strips a leading "+86", e.g. "+8612345678901" gives "12345678901"; null becomes "" and any
     * other value passes through unchanged.
     */
    public static String getDevicePhoneNumber(Context context) {
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        String orginPhoneNumber = mTelephonyMgr.getLine1Number();
        if (orginPhoneNumber != null && orginPhoneNumber.startsWith("+86")) {
            orginPhoneNumber = orginPhoneNumber.substring(3);
        } else if (orginPhoneNumber == null) {
            orginPhoneNumber = "";
        }
        return orginPhoneNumber;
    }

    /**
     * Uses the platform pattern on SDK 8 and later, and a local pattern before that. The trimmed
     * input must match as a whole, and a null email throws.
     */
    public static boolean validEmail(String email) {
        return (Build.VERSION.SDK_INT >= 8 ? Patterns.EMAIL_ADDRESS
                : Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                        "\\@" +
                        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                        "(" +
                        "\\." +
                        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                        ")+"
                )).matcher(email.trim()).matches();
    }

    public static boolean validNickname(String nickname) {
        boolean isValid = false;
        String regex = "[a-zA-Z0-9\u4E00-\u9FA5\\_]{2,15}";
        Pattern pattern = Pattern.compile(regex);
        boolean isInformalChar = pattern.matcher(nickname.trim()).matches();
        if (isInformalChar) {
            int chNum = 0;
            String chineseRegex = "[\u4e00-\u9fa5]";
            for (int i = 0; i < nickname.length(); i++) {
                String temp = nickname.substring(i, i + 1);
                boolean result = Pattern.matches(chineseRegex, temp);
                if (result) {
                    chNum++;
                }
            }
            int length = nickname.length() + chNum;
            if (length >= 3 && length <= 15) {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Platform phone pattern on SDK 8 and later, a local pattern before that; the trimmed input
     * must match as a whole.
     */
    public static boolean validPhone(String phone) {
        return (Build.VERSION.SDK_INT >= 8 ? Patterns.PHONE
                : Pattern.compile("(\\+[0-9]+[\\- \\.]*)?"
                        + "(\\([0-9]+\\)[\\- \\.]*)?"
                        + "([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])"))
                .matcher(phone.trim()).matches();
    }

    /**
     * Empty input or a trailing space fails. Only numbers carrying "+86" are checked: every "+86"
     * is removed and the rest must be 1, a digit from 1 to 9, then nine digits, e.g.
     * "+8613912345678" passes. A number without that prefix returns true unchecked.
     */
    public static boolean ValidMobileNumber(String phone) {
        if (TextUtils.isEmpty(phone) || phone.endsWith(" ")) {
            return false;
        }
        String phoneRegex = "^(1[1-9])\\d{9}$";
        if (phone.startsWith("+86")) {
            phone = phone.replace("+86", "");
            Pattern pattern = Pattern.compile(phoneRegex);
            return pattern.matcher(phone.trim()).matches();
        }
        // 国际号码默认验证通过.
        return true;
    }

    public static boolean validNumber(String number) {
        // The trimmed input must consist of digits only; a null number throws.
        return android.text.TextUtils.isDigitsOnly(number.trim());
    }

    public static boolean validPassword(String password) {
        // Only the length is checked, 6 to 16 characters inclusive; a null password throws.
        return password.length() >= 6 && password.length() <= 16;
    }

    /**
     * Reads "agree_to_sync" and returns false if it was never written; clearAgreedState writes
     * false rather than removing the key.
     */
    public static boolean isAgreed(Context context) {
        SharedPreferences cloudSyncSharedPreferences = getCloudSyncSharedPreferences(context);
        return cloudSyncSharedPreferences.getBoolean(
                "agree_to_sync", false);
    }

    public static void clearAgreedState(Context context) {
        SharedPreferences cloudSyncSharedPreferences = getCloudSyncSharedPreferences(context);
        SharedPreferences.Editor editor = cloudSyncSharedPreferences.edit();
        editor.putBoolean("agree_to_sync", false);
        editor.commit();
    }

    /**
     * Global switch kept under "enabled_sync_item", separate from the per-task flags that
     * getOpenedTaskIds reads.
     */
    public static void saveTaskSyncEnabed(Context context, boolean enabled) {
        SharedPreferences cloudSyncSharedPreferences = getCloudSyncSharedPreferences(context);
        SharedPreferences.Editor editor = cloudSyncSharedPreferences.edit();
        editor.putBoolean("enabled_sync_item", enabled);
        editor.commit();
    }

    public static boolean isTaskSyncEnabled(Context context) {
        SharedPreferences cloudSyncSharedPreferences = getCloudSyncSharedPreferences(context);
        return cloudSyncSharedPreferences.getBoolean(
                "enabled_sync_item", false);
    }

    /**
     * Clears the whole "configuration" file: per-task flags, counts, agreement, the enabled switch
     * and versions. TO_SYNC_WITH_WIFI then falls back to its default of true.
     */
    public static void clearAllItemData(Context mAppContext) {
        SharedPreferences kv = mAppContext.getSharedPreferences("configuration",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = kv.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * 隐藏软键盘
     */
    public static void hiddenSoftInput(Context context, View v) {
        // A null view is ignored; the keyboard is hidden through the view's window token.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Focus is requested first, so the view holds focus when the input method is asked to show for
     * it; a null view is ignored.
     */
    public static void showSoftInput(Context context, View v) {
        if (v != null) {
            v.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, 0);
        }

    }

    /**
     * The output is a len x len square, where len is the source width. A circle of radius len/2 is
     * drawn first, then SRC_IN keeps source pixels only inside it, e.g. width 100 gives centre
     * (50, 50) and radius 50. Source rows below len fall outside the square.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {

        int len = bitmap.getWidth();

        // Create an empty bitmap
        Bitmap bitmapout = Bitmap.createBitmap(len, len, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapout);

        // Initialize a new Paint instance
        Paint paint = new Paint();
        Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        paint.setColor(0xff424242);

        // Draw a circle shape to canvas
        canvas.drawCircle(len / 2, len / 2, len / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Draw bitmap
        canvas.drawBitmap(bitmap, rectSrc, rectSrc, paint);

        // Return the circle bitmap
        return bitmapout;
    }

    /***
     * 图像加遮罩的实现
     */
    public static Bitmap getMaskedBitmap(Bitmap source, Bitmap destination) {
        // Both arrays are sized to the mask, and the source is scaled to the mask size before its
        // pixels are read, so the two arrays line up index by index.
        int[] alphaPixels = new int[destination.getWidth() * destination.getHeight()];
        int[] bmpPixels = new int[destination.getWidth() * destination.getHeight()];

        destination.getPixels(alphaPixels, 0, destination.getWidth(),
                0, 0, destination.getWidth(), destination.getHeight());
        source = Bitmap.createScaledBitmap(source, destination.getWidth(), destination.getHeight(),
                true);
        source.getPixels(
                bmpPixels, 0, source.getWidth(),
                0, 0, source.getWidth(), source.getHeight());

        // Selects the top byte. Alpha and colour bits don't overlap, so adding them equals OR,
        // e.g. mask 0x80FFFFFF with source 0xFF123456 gives 0x80123456.
        int ALPHA_MASK = 0xff000000;
        int resultWidth = destination.getWidth();
        int resultHeight = destination.getHeight();

        for (int y = 0; y < resultHeight; ++y) {
            for (int x = 0; x < resultWidth; ++x) {
                int pos = y * resultWidth + x;
                int bmp = bmpPixels[pos];
                int alpha = alphaPixels[pos];
                // alpha from the mask, color from the source
                bmpPixels[pos] = (ALPHA_MASK & alpha) + (0x00ffffff & bmp);
            }
        }

        // The combined pixels go into the scaled source, which is returned; the destination bitmap
        // is only read.
        source.setPixels(bmpPixels, 0, resultWidth, 0, 0, resultWidth, resultHeight);
        return source;
    }

    /**
     * Builds the camera folder path under external storage without checking that it exists.
     */
    public static File getPhotoDIR() {
        return new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
    }

    /**
     * 0 is treated as no time and gives ""; otherwise only the date part is formatted, in the
     * user's date format and the default time zone.
     */
    public static String convertToTimeString(Context context, long timestampMs) {
        if (timestampMs == 0) {
            return "";
        }
        TimeZone tz = TimeZone.getDefault();
        Calendar mCalendar = Calendar.getInstance(tz);
        mCalendar.setTimeInMillis(timestampMs);
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        dateFormat.setTimeZone(tz);
        String datetimeStr = dateFormat.format(mCalendar.getTime());
        return datetimeStr;
    }

    /**
     * A timestamp on the current day shows only the time, any other day only the date; day
     * boundaries come from the default time zone, and 0 gives "".
     */
    public static String getSettingDisplayTime(Context context, long timestampMs) {
        if (timestampMs == 0) {
            return "";
        }
        TimeZone tz = TimeZone.getDefault();
        Calendar mCalendar = Calendar.getInstance(tz);
        mCalendar.setTimeInMillis(timestampMs);
        Calendar now = Calendar.getInstance(tz);
        now.setTimeInMillis(System.currentTimeMillis());
        boolean isToday = CommonUtil.isToday(mCalendar, now);
        String datetimeStr = null;
        if (isToday) {
            DateFormat mDateFormat = android.text.format.DateFormat
                    .getTimeFormat(context);
            mDateFormat.setTimeZone(tz);
            datetimeStr = mDateFormat.format(mCalendar.getTime());
        } else {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            dateFormat.setTimeZone(tz);
            datetimeStr = dateFormat.format(mCalendar.getTime());
        }
        return datetimeStr;
    }

    /**
     * Lookup order is the static cache, then a value in system settings, then the telephony device
     * id, and only 15-character values are accepted. Otherwise the current millis are zero-padded
     * to 15 digits, e.g. 1400000000000 gives "001400000000000". A newly obtained value is written
     * back to settings so later processes reuse it.
     */
    public static String getDeviceIMEI(Context context) {

        if (sIMEI == null) {
            sIMEI = Settings.System.getString(context.getContentResolver(),
                    "smartisan_cloud_temp_imei");
            if (sIMEI == null || sIMEI.length() != 15) {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(
                                Context.TELEPHONY_SERVICE);
                sIMEI = telephonyManager.getDeviceId();
                if (sIMEI == null || sIMEI.length() != 15) {
                    sIMEI = String.format("%015d", System.currentTimeMillis());
                }
                Settings.System.putString(context.getContentResolver(),
                        "smartisan_cloud_temp_imei", sIMEI);
            }
        }
        return sIMEI;
    }

    /**
     * Looks in the app's private files directory first and falls back to the download folder only
     * when nothing is there, so at most one copy is deleted per call. The fallback calls
     * getDownloadPath, which may create that folder.
     */
    public static void deleteNativePhotoFile(Context context, String fileName) {
        File file = new File(context.getFilesDir() + "/" + fileName);
        if (file.exists()) {
            file.delete();
        } else {
            file = new File(getDownloadPath(context) + "/" + fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Returns the cache only: null if getDeviceIMEI(Context) has not run in this process.
     */
    public static String getDeviceIMEI() {
        return sIMEI;
    }

    /**
     * Mutable at runtime; log() and the DEBUG-guarded calls in this class all check it.
     */
    public static boolean DEBUG = false;
    public static final boolean ERROR = true;

    /**
     * Skips null or empty messages, and writes at debug level only while DEBUG is true.
     */
    public static void log(String tag, String message) {
        if (!TextUtils.isEmpty(message)) {
            if (CommonUtil.DEBUG)
                Log.d(tag, message);
        }
    }

    /**
     * Starts or stops the service with an intent that carries no extras, unlike startService
     * below, which passes the task id and flags. A null context does nothing.
     */
    public static void startorStopService(Context context, boolean isStart) {
        if (DEBUG)
            log(TAG, "startService()");
        if (context != null) {
            Intent stickyIntent = new Intent(context, CommonSyncService.class);
            if (isStart) {
                context.startService(stickyIntent);
            } else {
                context.stopService(stickyIntent);
            }
            if (DEBUG)
                log(TAG, "The service begin to starting ...");
        }
    }

    public static void showBackupTaskNotification(Context context, int type, int runningState,
            Object... objs) {
        // Tapping the notification opens AccountsActivity; every call builds the pending intent
        // with request code 0 and no flags.
        Intent intent = new Intent(context, AccountsActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        String content = getTaskContent(context, type, runningState);
        // When getTaskContent gives null, nothing is posted and no earlier notification for this
        // type is cancelled.
        if (!TextUtils.isEmpty(content)) {
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(content)
                    .setContentText(context.getString(R.string.clickForDetail))
                    .setSmallIcon(R.drawable.common_upload_icon)
                    .setContentIntent(pendingIntent);
            // states SYNC_TASK_STATE_START and SYNC_TASK_STATE_PROGRESS are still uploading and
            // show progress
            if (runningState == Constants.SYNC_TASK_STATE_PROGRESS || runningState == Constants.SYNC_TASK_STATE_START) {
                // States SYNC_TASK_STATE_START and SYNC_TASK_STATE_PROGRESS require objs[0] to be
                // an Integer percentage. A missing argument throws, and a non-Integer fails the
                // cast.
                int progress = (Integer) objs[0];
                builder.setProgress(100, progress, false);
                builder.setContentInfo(progress + "%");
                builder.setOngoing(true);
            } else {
                builder.setTicker(content);
                builder.setAutoCancel(true);
            }

            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // State SYNC_TASK_STATE_PROGRESS keeps updating the existing notification in place.
            // Every other state cancels first, so the entry is posted again, for example with its
            // ticker.
            if (runningState != Constants.SYNC_TASK_STATE_PROGRESS) {
                nm.cancel(type);
            }
            Notification notification = builder.getNotification();
            // The notification id is the task type, so one contacts entry (TO_SYNC_CONTACTS) and
            // one calendar entry (TO_SYNC_CALENDARS) can exist side by side.
            nm.notify(type, notification);
        }
    }

    /**
     * Removes every notification this app posted, both the task-type ones and the fixed id 3 one.
     */
    public static void cancelAllNotification(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Returns null for any type other than TO_SYNC_CONTACTS or TO_SYNC_CALENDARS, or any state
     * outside SYNC_TASK_STATE_START to SYNC_TASK_STATE_FAILURE. The caller then posts nothing.
     */
    private static String getTaskContent(Context context, int type, int state) {
        String result = null;
        switch (type) {
            case Constants.TO_SYNC_CONTACTS:
                result = context.getString(R.string.contacts);
                break;
            case Constants.TO_SYNC_CALENDARS:
                result = context.getString(R.string.calender);
                break;
            default:
                return result;
        }
        // The first switch picks the item label and this one wraps it in a state string, e.g.
        // contacts with SYNC_TASK_STATE_SUCCESS passes the contacts label into uploadingSuccess.
        switch (state) {
            case Constants.SYNC_TASK_STATE_START:
            case Constants.SYNC_TASK_STATE_PROGRESS:
                result = context.getString(R.string.uploadingData, result);
                break;
            case Constants.SYNC_TASK_STATE_SUCCESS:
                result = context.getString(R.string.uploadingSuccess, result);
                break;
            case Constants.SYNC_TASK_STATE_FAILURE:
                result = context.getString(R.string.uploadingFailure, result);
                break;
            default:
                return null;
        }
        return result;
    }

    /**
     * Always posts under the fixed id 3, so a new call replaces the previous one, and
     * dismissNotification cancels that same id. Task notifications use their type as id in the
     * same id space. The default sound is added on top of the builder's settings.
     */
    public static void showNotification(Context context, String title, String text) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(context).setContentTitle(title)
                .setContentText(text).setSmallIcon(R.drawable.common_mover_launcher)
                .getNotification();
        notification.defaults |= Notification.DEFAULT_SOUND;
        nm.notify(3, notification);
    }

    public static void dismissNotification(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(3);
    }

    /**
     * Any false result from rootCmd becomes an IOException; the log call shows the paths unquoted.
     */
    public static void rootCopyFile(String srcPath, String tarPath) throws IOException {
        CommonUtil.log("busybox cp", srcPath + " " + tarPath);
        String command = "busybox cp " + quoteShellArg(srcPath) + " " + quoteShellArg(tarPath);
        if (!rootCmd(command)) {
            throw new IOException("copy fail");
        }
    }

    // Wraps an argument in single quotes so the shell takes it literally.
    private static String quoteShellArg(String arg) {
        // Each embedded quote closes the quoted run, adds an escaped quote and reopens it, e.g.
        // a'b becomes 'a'\''b'. A null argument becomes 'null' through String.valueOf.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * Returns false if starting su, writing the command or waiting throws, or if the shell exits
     * with a nonzero status, so a command that runs but fails returns false.
     */
    public static boolean rootCmd(String command) {
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            // The command and an exit line go to the su shell's standard input and are flushed
            // before waitFor. exit without a code makes the shell finish with the command's
            // status, which waitFor returns.
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            if (process.waitFor() != 0) {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                // If exec itself failed, process is still null here, and the empty catch absorbs
                // the resulting exception.
                process.destroy();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * True only when an su binary exists in /system/bin or /system/xbin and a busybox binary
     * exists in either; any exception during the checks counts as not rooted.
     */
    public static boolean isDeviceRooted() {
        try {
            File file = new File("/system/bin/su");
            File xbin = new File("/system/xbin/su");
            File busyboxXbin = new File("/system/xbin/busybox");
            File busybox = new File("/system/bin/busybox");
            if ((file.exists() || xbin.exists())
                    && (busyboxXbin.exists() || busybox.exists())) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same calendar day by the year, month and day fields; both calendars need the same time zone,
     * as getSettingDisplayTime arranges.
     */
    public static boolean isToday(Calendar c, Calendar now) {
        return c.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && c.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                && c.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Id-to-tag map that getTagById fills on first use.
     */
    private static SparseArray<String> sFragmentList = new SparseArray<String>();

    /**
     * Fills the map on the first call that finds it empty; ids not in the map return null.
     */
    public static String getTagById(int id) {
        if (sFragmentList.size() == 0) {
            sFragmentList.put(Constants.ID_FRAGMENT_LOGIN, "LoginFragment");
            sFragmentList.put(Constants.ID_FRAGMENT_LOGINORREGISTER, "LoginOrRegisterFragment");
            sFragmentList.put(Constants.ID_FRAGMENT_PASSWORDINIT, "PasswordInitFragment");
            sFragmentList.put(Constants.ID_FRAGMENT_REGISTER, "RegisterFragment");
            sFragmentList.put(Constants.ID_FRAGMENT_SETTING, "SettingFragment");
            sFragmentList.put(Constants.ID_FRAGMENT_USERPROPT, "UserPromptFragment");
            sFragmentList.put(Constants.ID_FRAGMENT_SETTINGACCOUNT,
                    "SettingAccountInfoFragment");
        }
        return sFragmentList.get(id);
    }

    /**
     * Language and country joined by a hyphen, e.g. "en-US"; a locale without a country gives
     * "en-".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    /**
     * A product token, then platform, device model and OS release in parentheses.
     */
    public static String getUserAgent() {
        return "Mover/0.2.2"
                + " (Android; " + android.os.Build.MODEL + "; "
                + android.os.Build.VERSION.RELEASE + ")";
    }

    /**
     * Reads the status bar height from the internal dimen resource, 38px if it can't be read.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 38;
        try {
            // The static field is read through a new instance of the internal dimen class and
            // parsed from its string form, then resolved to pixels for this context's display.
            Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
            Object dimen = dimenClass.newInstance();
            int resId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimen)
                    .toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * Removes every hyphen and space, e.g. "123-4567 890" gives "1234567890"; null or empty input
     * is returned as is.
     */
    public static String formatNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        return number.replaceAll("-", "").replaceAll(" ", "");
    }

    /**
     * Counts events by their _id only: not deleted, eventstatus not 2, and in a calendar with
     * access level 700 or 600. A null cursor makes getCount throw; that is caught and gives 0.
     */
    public static int queryCalendarEventsNumber(Context context) {
        Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {
                    "_id"
                },
                "deleted=0 and eventstatus !=2 and calendar_id in (select _id from calendars where calendar_access_level=700 or calendar_access_level=600)",
                null, null);
        int count = 0;
        try {
            count = cursor.getCount();
        } catch (Exception e) {
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * The unsigned checksum of the default-charset bytes, as a decimal string from 0 to
     * 4294967295; an empty string gives "0" and a null source throws.
     */
    public static String getCRC32Value(String src) {
        CRC32 crc32 = new CRC32();
        crc32.update(src.getBytes());
        long crc = crc32.getValue();
        return String.valueOf(crc);
    }

    private static final String[] MITARA_MODEL = {
        "SM70"
    };

    /**
     * Returns false only for three Build.MODEL values compared exactly; every other model returns
     * true.
     */
    public static boolean isSystemSupportSyncable() {
        if ("MX4 Pro".equals(android.os.Build.MODEL)
                || "MX4".equals(android.os.Build.MODEL)
                || "M351".equals(Build.MODEL)) {
            return false;
        }
        return true;
    }

    /**
     * The application flag is consulted only on models whose name starts with an entry in
     * MITARA_MODEL. All other models return false.
     */
    public static boolean isUseSmartisanCloudSync() {
        boolean isOmUseSmartisanSync = false;
        for (String model : MITARA_MODEL) {
            if (android.os.Build.MODEL.startsWith(model)) {
                isOmUseSmartisanSync = SyncCommonApplication.getInstance()
                        .isUseSmartisanSync();
                break;
            }
        }

        return isOmUseSmartisanSync;
    }

    /**
     * Names an explicit activity in another package; FLAG_ACTIVITY_NEW_TASK lets the intent be
     * started from a non-activity context.
     */
    public static Intent getSmartisanCloudLoginIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.mitara.cloudsync",
                "com.mitara.accounts.AccountsActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * 备忘录账户信息和云同步备忘录信息不一致，同步处理
     */
    public static void setAccountInfo(Context context, int taskType) {
        // Only taskType 3 changes the global Constants.ACCOUNT_TYPE; other types leave whatever
        // value it already holds.
        if (taskType == 3) {
            Constants.ACCOUNT_TYPE = "com.draberen.notes.account";
        }
    }

    /**
     * On the first call, builds a TLS context whose only trust manager is GeoTrustManager, with a
     * fresh SecureRandom; every later call returns that same factory. If init throws, nothing is
     * cached and the next call tries again.
     */
    public synchronized static SSLSocketFactory getSocketFactory() throws Exception {
        if (sSSLSocketFactory == null) {
            SSLContext ctx = SSLContext.getInstance("TLS");
            TrustManager tm[] = {
                new GeoTrustManager()
            };
            ctx.init(null, tm, new SecureRandom());
            sSSLSocketFactory = ctx.getSocketFactory();
        }
        return sSSLSocketFactory;
    }

    /**
     * Cached factory, written only inside the synchronized getSocketFactory.
     */
    private static SSLSocketFactory sSSLSocketFactory;
    /**
     * Public lock shared with other classes; getUserInfo holds it while submitting the account
     * task.
     */
    public static Object sGlobalLock = new Object();
    /**
     * Guards creation of mWakeLock in acquireWakeLock.
     */
    private static Object wakeLockObject = new Object();

    public static String getServerVersion(String url) {
        String version = "";
        // Order matters: the two versioned prefixes are tested before the unversioned sync prefix,
        // which would also match a versioned sync URL. A URL matching none of them gives "", and a
        // null url throws.
        if (url.startsWith("https://api-account.cloud.example/v2")) {
            version = "20150120.00";
        } else if (url.startsWith("https://api-sync.cloud.example/v2")) {
            version = "20150320.00";
        } else if (url.startsWith("https://api-sync.cloud.example")) {
            version = "20140716.00";
        }
        return version;
    }

    /**
     * An English weekday abbreviation and a comma, followed by toGMTString's day, English month
     * abbreviation, year, time and literal GMT.
     */
    public static String getDateForRequestServer() {
        Calendar c = Calendar.getInstance();
        Date time = new Date(c.getTimeInMillis());
        // The weekday is formatted in GMT like the rest, so the day name matches the date.
        SimpleDateFormat formatTime = new SimpleDateFormat("EE, ",
                Locale.ENGLISH);
        formatTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatTime.format(time) + toGMTString(time);
    }

    public static String toGMTString(Date date) {
        // The fixed GMT zone and US locale make the output independent of the device's time zone
        // and language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM y HH:mm:ss 'GMT'", Locale.US);
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        sdf.setTimeZone(gmtZone);

        GregorianCalendar gc = new GregorianCalendar(gmtZone);
        gc.setTimeInMillis(date.getTime());
        return sdf.format(date);
    }

    //get the title of sync setting items.
    public static String getSyncDisplayName(String accountType) {
        // Returns null for exactly this base account type, so it gets no title; every other type,
        // null included, goes through getAccountTypeName.
        if (TextUtils.equals("com.draberen", accountType))
            return null;
        return getAccountTypeName(accountType);
    }

    //获取同步的名字，例如：com.android.contacts的名字为Contacts
    public static String getAccountTypeName(String account) {
        // Takes the segment after the last dot and uppercases its first character. If that throws,
        // e.g. on null input or an empty last segment, the input is returned unchanged.
        try {
            String[] name = account.split("\\.");
            StringBuilder sb = new StringBuilder(name[name.length - 1]);
            // 首字母大写
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
            return sb.toString();
        } catch (Exception e) {
        }
        return account;
    }

    /**
     * Both empty, whether null or "", counts as equal, e.g. null and "" give true; otherwise
     * TextUtils.equals compares the two and handles null.
     */
    public static boolean persionalEqual(String email, String phone) {
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phone)) {
            return true;
        }
        return TextUtils.equals(email, phone);
    }

    public static boolean isFirstLogin(Context context, int taskType, String userId) {
        CommonDBHelper helper = new CommonDBHelper(context);
        long exitTime = helper.getLastExitedTime();
        long taskSyncTime = helper.getLastSyncTimeByType(taskType, true, userId);
        // True when the last exit time is at or after this task's last sync for the user, e.g.
        // exit 500 and sync 300 gives true, and so does 0 for both.
        return exitTime >= taskSyncTime;
    }

    /**
     * Needs at least three values, stored in order as version1 to version3; fewer throw
     * ArrayIndexOutOfBoundsException before commit, and any extras are ignored.
     */
    public static void putVersions(Context context, String... versions) {
        SharedPreferences.Editor edit = CommonUtil.getCloudSyncSharedPreferences(context)
                .edit();
        edit.putString("version1", versions[0]);
        edit.putString("version2", versions[1]);
        edit.putString("version3", versions[2]);
        edit.commit();
    }

    /**
     * Schedules one wakeup broadcast on the elapsed-time clock at now plus
     * Constants.INTERVAL_SECONDS. The same action, request code 0 and flags 0 are used each time,
     * and the statics let cancelAlarm find this pending intent.
     */
    public static void startAlarm(Context context) {
        if (CommonUtil.DEBUG)
            log(TAG, "startAlarm()");
        Intent alarmIntent = new Intent("com.draberen.cloudsync.alarm_time_out");
        mPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        mAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mAlarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + Constants.INTERVAL_SECONDS,
                mPendingIntent);
        if (CommonUtil.DEBUG)
            log(TAG, "The service will be started after 15min...");
    }

    /**
     * Does nothing unless startAlarm ran in this process; after cancelling, both statics are set
     * to null, so a second call is a no-op.
     */
    public static void cancelAlarm() {
        if (CommonUtil.DEBUG)
            log(TAG, "cancelAlarm()");
        if (null != mAlarm && null != mPendingIntent) {
            mAlarm.cancel(mPendingIntent);
            mPendingIntent = null;
            mAlarm = null;
        }
    }

    /**
     * Double-checked creation under wakeLockObject gives one partial wake lock. It is acquired
     * only when not held, so repeated calls never stack and one releaseWakeLock ends it.
     */
    public static void acquireWakeLock(Context context) {

        if (mWakeLock == null) {
            synchronized (wakeLockObject) {
                if (mWakeLock == null) {
                    PowerManager pm = (PowerManager) context
                            .getSystemService(Context.POWER_SERVICE);
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                }
            }
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

    }

    public static void releaseWakeLock() {
        // Does nothing when no lock was created or when it is not held.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Extras: taskId carries type, manual carries isAutoManual, and isChecked is the first
     * optional flag, or true when none is given, e.g. startService(ctx, 2, true) sends isChecked
     * true. A null context does nothing.
     */
    public static void startService(Context context, int type, boolean isAutoManual,
            boolean... isInternalChecked) {
        if (DEBUG)
            log(TAG, "startService()");
        if (context != null) {
            Intent stickyIntent = new Intent(context, CommonSyncService.class);
            stickyIntent.putExtra("taskId", type);
            stickyIntent.putExtra("manual", isAutoManual);
            boolean isChecked = isInternalChecked.length > 0 ? isInternalChecked[0] : true;
            stickyIntent.putExtra("isChecked", isChecked);
            context.startService(stickyIntent);
            if (DEBUG)
                log(TAG, "The service begin to starting ...");
        }
    }

    /**
     * Collects the names of direct children only, without recursion; a missing path or a plain
     * file gives an empty list.
     */
    public static ArrayList<String> getFilesNameByDirectory(File file) {
        ArrayList<String> filesName = new ArrayList<String>();
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                filesName.add(files[i].getName());
            }
        }
        return filesName;
    }

}

/*
 * Provides static helpers used across the notes app: opening screens with transition animations,
 * building contact, share and chooser intents, formatting note times, parsing the <image w= h=
 * describe= name=> tags that mark pictures inside note text, resolving Uris to file paths, reading
 * cursor positions in a TextView, and reading or writing small settings. Time text flows from
 * buildTime into buildHourMinute, buildMonthDate or buildFullDate, then through timeCheck, which
 * hands 12-hour text to formatTime. Path lookups flow from getRealPath to getDocumentPath and
 * getDataColumn, and share intents are rebuilt by chooserIntent before createCustomIntent filters
 * them. Shared state lives in static fields: four public running flags read by isNoteRunning, a
 * main-thread Handler that getCallInfo posts to from its worker thread, and one SimpleDateFormat
 * used by timeToDate.
 */
package com.mitara.notes.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.Selection;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mitara.notes.NotesApplication;
import com.mitara.notes.data.NotesData;
import com.mitara.notes.data.NotesProvider;
import com.mitara.notes.data.TempFileProvider;
import com.mitara.notes.share.ShareActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import mitara.R;

public class NotesUtil {
    /**
     * Log tag for getDocumentPath and getEmojiCharsCount; getContactName logs under its own
     * literal tag instead.
     */
    private static final String TAG = "NoteUtil";

    /**
     * Use action {ACTION_SMARTISAN_INSERT_OR_EDIT} if this app running at smartisan OS
     * , otherwise, use {ACTION_INSERT}.
     */
    public static final String ACTION_SMARTISAN_INSERT_OR_EDIT = "com.android.contact.activities.ContactSelectionActivity.smartisanInsertOrEdit";
    /**
     * These four public flags are written by other classes and only read here by isNoteRunning,
     * which reports true while any one of them is set.
     */
    public static boolean sIsNotesActivityRunning = false;
    public static boolean sIsLongLengthWeiboActivityRunning = false;
    public static boolean sIsShareActivityRunning = false;
    public static boolean sIsWeiboAccountManagerActivityRunning = false;
    /**
     * Global settings key read by isRightHand; RIGHT_HAND_MODE is both the value that means right
     * hand and the default used when the setting is missing.
     */
    private final static String ONE_HAND_MODE = "one_hand_mode";
    private final static int RIGHT_HAND_MODE = 1;
    /**
     * Bound to the main looper when the class loads, so the worker thread started in getCallInfo
     * can hand its TextView update back to the UI thread.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by timeToDate; HH gives a 24-hour clock, and the default locale and time zone are
     * captured when the class loads, so later changes to either are not picked up.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The private constructor keeps other classes from creating instances; every other member is
     * static.
     */
    private NotesUtil() {
    }

    /**
     * Returns true on devices where ToolsUtil.isSmartisan() is false; otherwise reads the global
     * one-hand setting, e.g. a stored 0 gives false, while a missing entry falls back to 1 and
     * gives true.
     */
    public static boolean isRightHand() {
        if (ToolsUtil.isSmartisan()) {
            return Settings.Global.getInt(NotesApplication.getNotesContext().getContentResolver(), ONE_HAND_MODE, RIGHT_HAND_MODE) == RIGHT_HAND_MODE;
        }
        return true;
    }

    /**
     * Builds, but does not start, an add-contact intent with the address as the phone extra; when
     * ToolsUtil.isSmartisan() holds it uses the custom action with no MIME type, else the standard
     * ACTION_INSERT typed for raw contacts.
     */
    public static Intent createAddTelContactIntent(String address) {
        Intent intent = new Intent();
        if (ToolsUtil.isSmartisan()) {
            intent.setAction(ACTION_SMARTISAN_INSERT_OR_EDIT);
        } else {
            intent.setAction(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        }
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
        return intent;
    }

    /**
     * Same choice of action as createAddTelContactIntent but fills the email extra; address must
     * be non-null because toString() is called on it.
     */
    public static Intent createAddEmailContactIntent(String address) {
        Intent intent;
        if (ToolsUtil.isSmartisan()) {
            intent = new Intent(ACTION_SMARTISAN_INSERT_OR_EDIT);
        } else {
            intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        }
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address.toString());
        return intent;
    }

    /**
     * @param context
     * @return screen's width
     */
    public static final int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
    
    /**
     * Converts dp to pixels with rounding to nearest: 10 dp at density 2.75 gives 27.5 + 0.5 =
     * 28.0, cast to 28, while 10 dp at density 1.5 gives exactly 15.
     */
    public static final int dp2Pixels(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    /**
     * @param context
     * @param rescourcesID
     * @return scale image width
     */
    public static final int getImageWidth(Context context, int rescourcesID) {
        // With inScaled and inTargetDensity set, outWidth holds the size after scaling to the
        // screen, e.g. a 100 px image in an mdpi (160) folder on a 480 dpi screen reports 300; the
        // decoded bitmap is only needed for that number, so it is recycled at once.
        Options options = new Options();
        options.inScaled = true;
        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), rescourcesID, options);
        bitmap.recycle();
        return options.outWidth;
    }

    /**
     * @param context
     * @param rescourcesID
     * @return scale image height
     */
    public static final int getImageHeight(Context context, int rescourcesID) {
        // Height counterpart of getImageWidth, scaled to the screen density the same way.
        Options options = new Options();
        options.inScaled = true;
        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), rescourcesID, options);
        bitmap.recycle();
        return options.outHeight;
    }

    /**
     * @return selection matching any of the three columns among notes that are not deleted
     */
    public static String createSearchSelection(String col1, String col2, String col3) {
        // Yields a selection with three "?" placeholders that the caller fills in order, usually
        // with "%text%" patterns; COLLATE NOCASE makes each LIKE case-insensitive and "deleted =
        // 0" drops removed notes, e.g. ("title","body","tag") gives "(title like ? ... OR tag like
        // ? COLLATE NOCASE ) AND deleted = 0".
        String selection = "(" + col1 + " like ? COLLATE NOCASE " + " OR " + col2 + " like ? COLLATE NOCASE "
                + " OR " + col3 + " like ? COLLATE NOCASE ) AND " + "deleted" + " = " + 0;
        return selection;
    }

    /**
     * @param context
     * @return is open network
     */
    public static boolean isOpenNetwork(Context context) {
        // Returns false when there is no active network; otherwise returns that network's
        // isAvailable flag, which is read from a second getActiveNetworkInfo call.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager.getActiveNetworkInfo() != null) {
            return connManager.getActiveNetworkInfo().isAvailable();
        }
        return false;
    }

    public static void startActivityWithAnimExtra(Context context, Intent intent) {
        // The pair is {enter, exit} animation ids placed in an extra for the started screen to use
        // when it closes; the exit resource comes from mitara.R or com.mitara.notes.R depending on
        // ToolsUtil.isSmartisan().
        int[] anim;
        if (ToolsUtil.isSmartisan()) {
            anim = new int[] { 0, R.anim.slide_down_out };
        } else {
            anim = new int[] { 0, com.mitara.notes.R.anim.slide_down_out };
        }

        intent.putExtra("mitara.intent.extra.ANIM_RESOURCE_ID", anim);
        // overridePendingTransition only applies right after startActivity on an Activity; a plain
        // Context just starts the screen with no opening animation override.
        if (context instanceof Activity) {
            ((Activity) context).startActivity(intent);
            ((Activity) context).overridePendingTransition(com.mitara.notes.R.anim.pop_up_in,
                    com.mitara.notes.R.anim.fake_anim);
        } else {
            context.startActivity(intent);
        }
    }

    public static void startActivityWithLeftRightAnimExtra(Context context, Intent intent) {
        // From an Activity the slide transition is applied directly; from any other Context the
        // same right_in/left_out pair is put in the extra instead, for the started screen to read.
        if (context instanceof Activity) {
            ((Activity) context).startActivity(intent);
            ((Activity) context).overridePendingTransition(com.mitara.notes.R.anim.right_in,
                    com.mitara.notes.R.anim.left_out);
        } else {
            int[] anim = new int[] { com.mitara.notes.R.anim.right_in, com.mitara.notes.R.anim.left_out };
            intent.putExtra("mitara.intent.extra.ANIM_RESOURCE_ID", anim);
            context.startActivity(intent);
        }
    }

    /**
     * The context must be an Activity, since it is cast for startActivityForResult; the
     * close-animation extra is added only when ToolsUtil.isSmartisan() holds, while the pop-up
     * opening transition is always applied.
     */
    public static void startActivityForResultWithPopUPAnim(Context context, Intent intent, int requestCode) {
        if (ToolsUtil.isSmartisan()) {
            int[] anim = new int[] { 0, R.anim.slide_down_out };
            intent.putExtra("mitara.intent.extra.ANIM_RESOURCE_ID", anim);
        }
        ((Activity) context).startActivityForResult(intent, requestCode);
        ((Activity) context).overridePendingTransition(com.mitara.notes.R.anim.pop_up_in,
                com.mitara.notes.R.anim.fake_anim);
    }

    /**
     * The context must be an Activity; the slide transition is set straight after the start call
     * so it applies to this launch.
     */
    public static void startActivityForResultWithLeftRightAnimExtra(Context context, Intent intent, int requestCode) {
        ((Activity) context).startActivityForResult(intent, requestCode);
        ((Activity) context).overridePendingTransition(com.mitara.notes.R.anim.right_in,
                com.mitara.notes.R.anim.left_out);
    }

    /**
     * True while any of the four screens has marked itself running through the public flags.
     */
    public static boolean isNoteRunning() {
        return sIsNotesActivityRunning || sIsLongLengthWeiboActivityRunning
                || sIsShareActivityRunning || sIsWeiboAccountManagerActivityRunning;
    }

    /**
     * @param content
     * @return first non-empty line, at most 80 chars, or the image note title
     */
    public static String formatTitle(String content) {
        // Takes the first usable line as a title, e.g. "\n\nShopping list\nmilk" trims to
        // "Shopping list\nmilk" and yields "Shopping list"; content must be non-null.
        String contentTitle = content;
        contentTitle = contentTitle.trim();
        if (contentTitle.contains("\n")) {
            contentTitle = getTitleContent(contentTitle);
        }
        // Titles longer than 80 chars keep only their first 80, counted in UTF-16 units.
        if (contentTitle.length() > 80) {
            contentTitle = contentTitle.substring(0, 80);
        }
        // Text with nothing but blank lines ends up empty here and is replaced by the image_note
        // string resource.
        if (TextUtils.isEmpty(contentTitle)) {
            contentTitle = NotesApplication.getNotesContext().getResources()
                    .getString(com.mitara.notes.R.string.image_note);
        }
        return contentTitle;
    }

    /**
     * Produces "<time>  <date>" with two spaces between the parts, e.g. a 12-hour time and a
     * month-day date for this year; one StringBuilder and Formatter are shared by both builder
     * calls, which each clear it first.
     */
    public static String buildTime(long mCurTime) {
        Calendar mCurTimeCalendar = Calendar.getInstance();
        mCurTimeCalendar.setTimeInMillis(mCurTime);
        StringBuilder mSB = new StringBuilder(50);
        Formatter mFmt = new Formatter(mSB);
        Calendar calendar = Calendar.getInstance();
        // The calendar was already set from the non-positive value, so the year comparison below
        // still uses the original time, while the printed text uses now.
        if (mCurTime <= 0) {
            mCurTime = System.currentTimeMillis();
        }

        StringBuilder timeBuilder = new StringBuilder(
                buildHourMinute(mCurTime, NotesApplication.getNotesContext(), mFmt, mSB));

        // A time in the current year shows month and day only; any other year adds the year.
        if (mCurTimeCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
            timeBuilder.append("  ").append(
                    buildMonthDate(mCurTime, NotesApplication.getNotesContext(), mFmt, mSB, false));
        } else {
            timeBuilder.append("  ").append(
                    buildFullDate(mCurTime, NotesApplication.getNotesContext(), mFmt, mSB, false));
        }
        return timeBuilder.toString();
    }

    /*
     * only show hour and minute
     */
    public static String buildHourMinute(long millis, Context context, Formatter formatter,
            StringBuilder stringBuilder) {
        // formatDateRange appends into the Formatter's StringBuilder and its toString returns the
        // whole buffer, so clearing first keeps text left by an earlier call on the same shared
        // builder out of the result.
        stringBuilder.setLength(0);
        String mFullStrWithoutSpace = DateUtils.formatDateRange(context, formatter, millis, millis,
                DateUtils.FORMAT_SHOW_TIME, null).toString();
        return timeCheck(context, mFullStrWithoutSpace, millis, true, false);
    }

    /**
     * Shows month and day without year; month=true lets timeCheck replace the leading month text
     * with its number for Chinese locales, and addSpace is not read.
     */
    public static String buildMonthDate(long millis, Context context, Formatter formatter,
            StringBuilder stringBuilder, boolean addSpace) {
        stringBuilder.setLength(0);
        String mFullStrWithoutSpace = DateUtils.formatDateRange(context, formatter, millis, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR, null).toString();
        return timeCheck(context, mFullStrWithoutSpace, millis, false, true);
    }

    /**
     * Shows day, month and year; timeCheck is called with both flags false, so for Chinese it only
     * strips spaces and applies the am/pm check.
     */
    public static String buildFullDate(long millis, Context context, Formatter formatter,
            StringBuilder stringBuilder, boolean addSpace) {
        stringBuilder.setLength(0);
        String mFullStrWithoutSpace = DateUtils.formatDateRange(context, formatter, millis, millis,
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE, null).toString();
        return timeCheck(context, mFullStrWithoutSpace, millis, false, false);
    }

    /**
     * Returns a relative label: "future" for times after now, "today" or "yesterday" for 0 or 1
     * days back, a weekday name for 2 to 6 days, and the "ago" template with the day count for 7
     * or more.
     */
    public static String buildAgoText(Context context, long timeMills) {
        Calendar mCurTimeCalendar = Calendar.getInstance();
        mCurTimeCalendar.setTimeInMillis(timeMills);
        Calendar calendar = Calendar.getInstance();
        String result;
        if (timeMills > calendar.getTimeInMillis()) {
            result = context.getString(com.mitara.notes.R.string.future);
        } else {
            String mStrDay = context.getString(com.mitara.notes.R.string.days);
            int days = 0;
            // same year and month
            if (calendar.get(Calendar.YEAR) == mCurTimeCalendar.get(Calendar.YEAR)
                    && calendar.get(Calendar.MONTH) == mCurTimeCalendar.get(Calendar.MONTH)) {
                // Within the same month the distance is just the day-of-month difference, e.g. the
                // 15th minus the 12th gives 3, regardless of the hours.
                days = calendar.get(Calendar.DAY_OF_MONTH) - mCurTimeCalendar.get(Calendar.DAY_OF_MONTH);
            } else {
                // Across months, whole elapsed days are counted and one more is added when
                // stepping that many days from the note time lands on a different weekday than
                // now: Jan 31 23:00 to Feb 1 01:00 gives 0 whole days, Jan 31 is not Feb 1's
                // weekday, so days is 1 and "yesterday" is shown.
                long day = ((calendar.getTimeInMillis() - mCurTimeCalendar.getTimeInMillis()) / (24 * 60 * 60 * 1000));
                long needDay = day + 1l;
                Date date = new Date(mCurTimeCalendar.getTimeInMillis() + 24 * 60 * 60 * 1000 * day);
                if (date.getDay() != new Date(calendar.getTimeInMillis()).getDay()) {
                    needDay += 1;
                }
                days = (int) ((needDay) - 1l);
            }
            // Only 0 and 1 have fixed words; 2 to 6 show the note's weekday through
            // FORMAT_SHOW_WEEKDAY.
            if (days < 7) {
                switch (days) {
                    case 0:
                        result = context.getString(com.mitara.notes.R.string.today);
                        break;
                    case 1:
                        result = context.getString(com.mitara.notes.R.string.yesterday);
                        break;
                    default:
                        result = DateUtils.formatDateRange(context, new Formatter(), timeMills, timeMills,
                                DateUtils.FORMAT_SHOW_WEEKDAY, null).toString();
                        break;
                }

            } else {
                String strAgo = context.getString(com.mitara.notes.R.string.ago);
                // The "ago" resource is a format string taking the count and the "days" word, e.g.
                // 12 and the days text.
                result = String.format(strAgo, days, mStrDay);
            }
        }
        return result;
    }

    /**
     * Returns null when context or text is null or millis is not positive; otherwise adjusts the
     * trimmed text by the default locale's language: Chinese removes spaces and rewrites the
     * month, English passes hour strings through formatTime, and other languages keep the text as
     * is.
     */
    private static String timeCheck(Context context, String strTimeWithoutSpace, long millis, boolean hour,
            boolean month) {
        String strTimeWithSpace = null;
        if (context != null && strTimeWithoutSpace != null && millis > 0) {
            StringBuilder sbTime = new StringBuilder();
            String language = Locale.getDefault().getLanguage();
            strTimeWithoutSpace = strTimeWithoutSpace.trim();
            int len = strTimeWithoutSpace.length();
            if (language.equals("zh")) {
                // firstChar is read before the loop and decides how many characters the leading
                // month text spans.
                char firstChar = strTimeWithoutSpace.charAt(0);
                // remove blankspace in strTime
                for (int i = 0; i < len; ++i) {
                    if (strTimeWithoutSpace.charAt(i) != ' ') {
                        if (i == 0 && month) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(millis);
                            int month_number = calendar.get(Calendar.MONTH);
                            sbTime.append(String.valueOf((month_number + 1)));
                            int compareNum = (firstChar > '\u0100') ? 10 : 9;
                            if (month_number >= compareNum) {
                                ++i;
                            }
                        } else {
                            sbTime.append(strTimeWithoutSpace.charAt(i));
                        }
                    }
                }

                // 12-hour time ending in am/pm is reformatted
                String tempTime = strTimeWithoutSpace.substring(len - 2, len);
                if (!TextUtils.isEmpty(tempTime)) {
                    String temp = tempTime.toLowerCase();
                    if (temp.equals("am") || temp.equals("pm")) {
                        sbTime.delete(0, sbTime.length());
                        sbTime.append(formatTime(context, strTimeWithoutSpace));
                    }
                }

            } else if (language.equals("en")) {
                if (hour) {
                    sbTime.append(formatTime(context, strTimeWithoutSpace));
                } else {
                    sbTime.append(strTimeWithoutSpace);
                }
            } else {
                sbTime.append(strTimeWithoutSpace);
            }
            strTimeWithSpace = sbTime.toString();
        }
        return strTimeWithSpace;
    }

    /**
     * In 12-hour mode all spaces are removed and one is put before the last two chars, e.g.
     * "3:05PM" and "3:05 PM" both become "3:05 PM"; in 24-hour mode the text is returned
     * unchanged. The input must be at least two chars after space removal.
     */
    private static String formatTime(Context context, String timeStamp) {
        StringBuilder sb = new StringBuilder();
        int len = timeStamp.length();
        if (!DateFormat.is24HourFormat(context)) {
            StringBuilder sbTemp = new StringBuilder();
            for (int i = 0; i < len; ++i) {
                if (timeStamp.charAt(i) != ' ') {
                    sbTemp.append(timeStamp.charAt(i));
                }
            }
            len = sbTemp.length();
            String subStr = sbTemp.substring(0, len - 2);
            String subStrEnd = sbTemp.substring(len - 2, len);
            sb.append(subStr);
            sb.append(" ");
            sb.append(subStrEnd);
        } else {
            sb.append(timeStamp);
        }
        return sb.toString();
    }

    /**
     * Returns call text built from the stored name at once, and may start a background lookup that
     * later overwrites mCallInfoTextView with the current contact name and, for a saved
     * single-number note, stores that name in the notes table.
     */
    public static String getCallInfo(NotesData data, final boolean needUpdate, final TextView mCallInfoTextView) {
        final Context context = NotesApplication.getNotesContext();
        final long time = data.mCallTime;
        String name;
        if (TextUtils.isEmpty(data.mCallName)) {
            name = data.mCallName;
        } else {
            // Spaces are removed from the stored name before it is compared with the number or
            // shown.
            name = data.mCallName.replace(" ", "");
        }
        final String numbers = data.mCallNumber;
        final int numberCount;
        // Several numbers are joined with '%', so "123%456" counts 2; an empty number field still
        // counts as one call.
        if (TextUtils.isEmpty(numbers)) {
            numberCount = 1;
        } else {
            String[] parts = numbers.split("%");
            numberCount = parts.length;
        }
        // The contact lookup runs when the caller asks for an update, when no name is stored, or
        // when the stored name is only the number itself.
        if (needUpdate || TextUtils.isEmpty(name) || name.equals(numbers)) {
            new Thread(new Runnable() {
                public void run() {
                    final String contactName = NotesUtil.getContactName(context, numbers);
                    // An empty lookup result leaves the TextView untouched; a multi-number call
                    // shows the conference text with the count instead of a name.
                    if (!TextUtils.isEmpty(contactName)) {
                        String dateBuilder = NotesUtil.buildTime(time);
                        final String callInfo;
                        if (numberCount > 1) {
                            callInfo = context.getResources().getString(com.mitara.notes.R.string.confCall,
                                    numbers.split("%").length);
                        } else {
                            callInfo =
                                    context.getResources()
                                            .getString(com.mitara.notes.R.string.call_info, dateBuilder, contactName);
                        }
                        // show the resolved contact name in the call note
                        sHandler.post(new Runnable() {
                            public void run() {
                                mCallInfoTextView.setText(callInfo);
                                mCallInfoTextView.invalidate();
                            };
                        });
                    }
                    // The row is written only for single-number calls with an id above 0, and only
                    // if the found name differs from the stored mCallName; getContactName returns
                    // "" rather than null, so equals is always callable here.
                    if (numberCount <= 1 && needUpdate && !contactName.equals(data.mCallName) && data.mId > 0) {
                        ContentValues values = new ContentValues(1);
                        values.put("call_search_name", contactName);
                        context.getContentResolver().update(NotesProvider.CONTENT_URI_NOTES, values,
                                "_id" + " = " + data.mId, null);
                    }
                }
            }).start();
        }
        // The immediate result prefers the space-stripped stored name, then the conference text
        // for several numbers, then the raw number string.
        String dateBuilder = NotesUtil.buildTime(time);
        return context.getResources().getString(com.mitara.notes.R.string.call_info, dateBuilder,
                TextUtils.isEmpty(name) ? (numberCount > 1 ? context.getResources().getString(
                        com.mitara.notes.R.string.confCall, numberCount) : numbers) : name);

    }

    /**
     * Returns all matching contact display names joined by the call_notes_contacts string, or ""
     * when the number is empty, nothing matches or the query throws.
     */
    private static String getContactName(Context context, String number) {
        String result = "";
        if (!TextUtils.isEmpty(number)) {
            String separator = context.getString(com.mitara.notes.R.string.call_notes_contacts);
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number)),
                        new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null,
                        null);
                if (cursor != null) {
                    boolean first = true;
                    while (cursor.moveToNext()) {
                        // The filter URI can return rows whose number only partly matches, so each
                        // row is kept only when PhoneNumberUtils.compare accepts its number; a
                        // contact with two matching entries is named twice.
                        if (PhoneNumberUtils.compare(number, cursor.getString(1))) {
                            if (first) {
                                first = false;
                                result += cursor.getString(0);
                            } else {
                                result += separator + cursor.getString(0);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including missing contacts access, is logged and leaves the names
                // gathered so far as the result.
                Log.d("NotesUtils", "getContactName()_RuntimeException", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    public static String getRealPath(Uri uri, Context mContext) {
        String fileName = null;
        if (null != uri) {
            String scheme = Uri.decode(uri.toString());
            if (scheme == null) {
                // nothing to resolve
            } else if (scheme.startsWith("content")) {
                Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                            // getColumnIndexOrThrow throws IllegalArgumentException when the
                            // provider has no DATA column, which sends the lookup to
                            // getDocumentPath instead.
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            fileName = cursor.getString(column_index);
                        }
                    } catch (IllegalArgumentException e) {
                        fileName = getDocumentPath(mContext, uri);
                    } finally {
                        cursor.close();
                    }
                }
            } else if (scheme.startsWith("file")) {
                fileName = scheme.replace("file://", "");
            } else {
                fileName = scheme;
            }
        }

        // The path is returned Uri-encoded, so "/sdcard/a.jpg" comes back as "%2Fsdcard%2Fa.jpg";
        // callers that need a real path must Uri.decode it, as parseRealImagePath does.
        return Uri.encode(fileName);
    }

    /**
     * Process the src attachment in the string
     */
    public static List<String> parseImgSrcs(String detail) {
        List<String> result = new ArrayList<String>();
        if (!TextUtils.isEmpty(detail)) {
            // The fields must appear in exactly this order; the lazy .*? parts make each match
            // stop at the first '>' after name=, so two tags on one line give two matches.
            String imageReg = "<image w=.*? h=.*? describe=.*? name=.*?>";
            Pattern imagePattern = Pattern.compile(imageReg);
            Matcher imageMatcher = imagePattern.matcher(detail);
            // find every image label
            while (imageMatcher.find()) {
                int filedStart = imageMatcher.start();
                int filedEnd = imageMatcher.end();
                String att = detail.substring(filedStart, filedEnd);
                // parse the image src
                int srcPostion = att.indexOf("name=") + "name=".length();
                // The value runs from after "name=" to just before the closing '>', e.g. "<image
                // w=10 h=20 describe=cat name=a.jpg>" gives "a.jpg"; an empty name yields "".
                int srcEnd = att.length() - 1;
                String imageSrc = "";
                if (srcEnd > srcPostion) {
                    imageSrc = att.substring(srcPostion, srcEnd);
                }
                result.add(imageSrc);
            }
        }
        return result;
    }

    /**
     * Returns whole image tags rather than their names; empty text gives null here, while text
     * with no tags gives an empty list.
     */
    public static List<String> parseImgInfos(String detail) {
        List<String> result = null;
        if (!TextUtils.isEmpty(detail)) {
            result = new ArrayList<String>();
            String imageReg = "<image w=.*? h=.*? describe=.*? name=.*?>";
            Pattern imagePattern = Pattern.compile(imageReg);
            Matcher imageMatcher = imagePattern.matcher(detail);
            // find every image label
            while (imageMatcher.find()) {
                int filedStart = imageMatcher.start();
                int filedEnd = imageMatcher.end();
                String att = detail.substring(filedStart, filedEnd);
                result.add(att);
            }
        }
        return result;
    }

    public static String replaceImageSpanByNewString(String textContent, String newString) {
        if (!TextUtils.isEmpty(textContent)) {
          String imageReg = "<image w=.*? h=.*? describe=.*? name=.*?>";
          // newString is a regex replacement, so '$' and '\' in it are read as group references
          // and escapes by replaceAll.
          textContent = textContent.replaceAll(imageReg, newString);
        }
        return textContent;
      }

    public static String deleteImageSpanString(String textContent) {
        // Removes every image tag, leaving only the text around them.
        return NotesUtil.replaceImageSpanByNewString(textContent, "");
    }

    /**
     * Searches the text outside image labels and the image descriptions.
     */
    public static boolean isContainsSearchText(String textContent, String searchText) {
        if (!TextUtils.isEmpty(textContent)) {
            boolean containsSearchText = false;
            NotesDebug.d("SEARCH_ textContent:" + textContent + " searchText : " + searchText);
            String imageReg = "<image w=.*? h=.*? describe=.*? name=.*?>";
            Pattern imagePattern = Pattern.compile(imageReg);
            Matcher imageMatcher = imagePattern.matcher(textContent);
            int recordPos = 0;
            while (imageMatcher.find()) {
                int filedStart = imageMatcher.start();
                int filedEnd = imageMatcher.end();
                String imageInfo = textContent.substring(filedStart, filedEnd);
                // The description runs from after "describe=" to the space before "name=", e.g.
                // "describe=red cat name=x" gives "red cat", and a trailing space is added.
                int descriptionPosition = imageInfo.indexOf("describe=")
                        + "describe=".length();
                int srcPosition = imageInfo.indexOf("name=") - 1;
                String description = "";
                if (srcPosition > descriptionPosition) {
                    description = imageInfo.substring(descriptionPosition, srcPosition) + " ";
                }
                if (findStrInTextIgnCase(searchText, description)) {
                    containsSearchText = true;
                    break;
                }

                // Text between the end of the previous tag and the start of this one is searched
                // only when it is non-empty.
                if (recordPos < filedStart) {
                    String noImageStr = textContent.substring(recordPos, filedStart);
                    if (findStrInTextIgnCase(searchText, noImageStr)) {
                        containsSearchText = true;
                        recordPos = filedEnd;
                        break;
                    }
                }
                recordPos = filedEnd;
            }

            // Text after the last tag, or the whole text when no tag was found, is searched last.
            if (recordPos < textContent.length()) {
                String afterImageStr = textContent.substring(recordPos, textContent.length());
                if (findStrInTextIgnCase(searchText, afterImageStr)) {
                    containsSearchText = true;
                }
            }
            return containsSearchText;
        }
        return false;
    }

    /**
     * Returns the name= value of the first image tag, "" when that name is empty, and null when
     * the text is empty or holds no tag.
     */
    public static String parseFirstImgSrcs(String detail) {
        if (!TextUtils.isEmpty(detail)) {
            String imageReg = "<image w=.*? h=.*? describe=.*? name=.*?>";
            Pattern imagePattern = Pattern.compile(imageReg);
            Matcher imageMatcher = imagePattern.matcher(detail);
            // find the first image label
            if (imageMatcher.find()) {
                int filedStart = imageMatcher.start();
                int filedEnd = imageMatcher.end();
                String att = detail.substring(filedStart, filedEnd);
                // parse the image src
                int srcPostion = att.indexOf("name=") + "name=".length();
                int srcEnd = att.length() - 1;
                String imageSrc = "";
                if (srcEnd > srcPostion) {
                    imageSrc = att.substring(srcPostion, srcEnd);
                }
                return imageSrc;
            }
        }
        return null;
    }

    /**
     * Returns detail with the first image's name replaced by a freshly saved copy of the bundled
     * preset image; detail must hold at least one image tag, since the first entry of
     * parseImgInfos is read.
     */
    public static String getNewDetail(String detail) {
        String newDetail = null;
        if (!TextUtils.isEmpty(detail)) {
            newDetail = detail;
            List<String> list = parseImgInfos(detail);
            String attInfo = list.get(0);
            int srcPostion = attInfo.indexOf("name=") + "name=".length();
            int srcEnd = attInfo.length() - 1;
            if (srcEnd > srcPostion) {
                String oldSrc = attInfo.substring(srcPostion, srcEnd);
                // saveNoteImage returns its file name even when the copy failed, so the file is
                // checked below before detail is changed.
                String newSrc = saveNoteImage();
                if (!TextUtils.isEmpty(newSrc)) {
                    File mediaFile = new File(ToolsUtil.getAttImageStorageFolder(), newSrc);
                    // Only a file that exists and has data replaces the old name; otherwise detail
                    // comes back unchanged.
                    if (mediaFile.exists() && mediaFile.length() > 0) {
                        // point the first image at the newly saved file
                        newDetail = detail.replaceFirst(Pattern.quote(oldSrc), newSrc);

                    }
                }
            }
        }
        return newDetail;
    }

    /**
     * Copies the preset8_image.jpg asset into the attachment folder as "Notes_<current
     * millis>.jpg" in 1 KB chunks and returns that name; copy failures are only printed.
     */
    private static String saveNoteImage() {
        String fileName = "Notes_" + System.currentTimeMillis() + ".jpg";
        File mediaFile = new File(ToolsUtil.getAttImageStorageFolder(), fileName);
        if (!mediaFile.exists()) {
            try {
                mediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            os = new FileOutputStream(mediaFile);
            is = NotesApplication.getNotesContext().getAssets().open("preset8_image.jpg");
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileName;
    }

    /**
     * Returns the text of the paragraph holding the selection start, from just after the previous
     * '\n' to just before the next one.
     */
    public static String getCurrentParagtaph(TextView tv) {
        CharSequence cs = tv.getText();
        int start = getCurrentParagraphStart(tv);
        int end = getCurrentParagraphEnd(tv);
        return cs.subSequence(start, end).toString();
    }

    /**
     * Scans back from the selection start for the nearest '\n' and returns the index after it, or
     * 0 when the cursor is in the first paragraph; e.g. "ab\ncd" with the cursor at 4 gives 3.
     */
    public static int getCurrentParagraphStart(TextView tv) {
        int result = 0;

        int start = tv.getText().subSequence(0, tv.getSelectionStart()).length();
        CharSequence cs = tv.getText().subSequence(0, start);
        int size = cs.length();
        for (int i = size - 1; i >= 0; i--) {
            if (cs.charAt(i) == '\n') {
                result = (i + 1);
                break;
            }
        }
        return result;
    }

    /**
     * Scans forward from the selection start for the next '\n' and returns its index as an
     * exclusive end, or the text length when there is none; e.g. "ab\ncd" with the cursor at 1
     * gives 2.
     */
    public static int getCurrentParagraphEnd(TextView tv) {
        int result = tv.length();
        int start = tv.getSelectionStart();
        int end = tv.length();
        CharSequence cs = tv.getText().subSequence(start, end);
        int size = cs.length();
        for (int i = 0; i < size; i++) {
            if (cs.charAt(i) == '\n') {
                result = (start + i);
                break;
            }
        }
        return result;
    }

    /**
     * Copies the whole source bitmap through matrix with filtering on, e.g. to rotate or scale it;
     * the source itself is left as is.
     */
    public static Bitmap createBitmap(Bitmap bitmap, Matrix matrix) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns the first line that is neither empty nor the single character whose hex code is
     * 200b; if no line qualifies, the text is returned unchanged.
     */
    private static String getTitleContent(String text) {
        String strReseult = text;
        if (!TextUtils.isEmpty(text)) {
            if (text.contains("\n")) {
                String[] texts = text.split("\n");
                if (texts != null && texts.length > 0) {
                    for (int i = 0; i < (texts.length); i++) {
                        // The first char's code is turned into lowercase hex so a one-char line
                        // can be compared with "200b".
                        String stringHex = TextUtils.isEmpty(texts[i]) ? "" : Integer.toHexString(texts[i].charAt(0));
                        if (!(TextUtils.isEmpty(texts[i])
                                || (texts[i].length() == 1 && stringHex.equals("200b")))) {
                            strReseult = texts[i];
                            break;
                        }
                    }
                }
            }
        }
        return strReseult;
    }

    /**
     * Resolves the file path of a document or content Uri.
     * 
     * @param context
     *            App's context.
     * @param fileUri
     *            file uri
     * @return String document path.
     */
    private static String getDocumentPath(Context context, Uri fileUri) {
        String path = null;
        if (context != null && fileUri != null) {
            // Document Uris are split by provider authority; plain content Uris read the _data
            // column, and file Uris use their path.
            if (DocumentsContract.isDocumentUri(context, fileUri)) {
                // ExternalStorageProvider
                String docId = DocumentsContract.getDocumentId(fileUri);
                if (isExternalStorageDocument(fileUri)) {
                    // External storage ids look like "primary:Pictures/a.jpg", giving the storage
                    // root plus "/Pictures/a.jpg"; ids for other volumes leave the path null.
                    String[] split = docId.split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if (isDownloadsDocument(fileUri)) {
                    // DownloadsProvider
                    try {
                        // The downloads document id is taken as a numeric row id; a non-numeric id
                        // throws NumberFormatException, which is logged and leaves the path null.
                        Uri contentUri = Uri.parse("content://downloads/public_downloads");
                        Uri realFileUri = ContentUris
                                .withAppendedId(contentUri, Long.valueOf(docId));
                        path = NotesUtil.getDataColumn(context, realFileUri, null, null);
                    } catch (NumberFormatException e) {
                        LogTag.e(TAG, "Exception:" + e.toString());
                    }
                } else if (isMediaDocument(fileUri)) {
                    // MediaProvider
                    String[] split = docId.split(":");
                    // Media ids look like "image:42"; the part before ':' picks the image, video
                    // or audio table and the part after it becomes the _id argument.
                    String type = split[0];
                    Uri contentUri;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        contentUri = null;
                    }
                    String selection = "_id=?";
                    String[] selectionArgs = new String[] { split[1] };
                    path = getDataColumn(context, contentUri, selection, selectionArgs);
                }
            } else if ("content".equalsIgnoreCase(fileUri.getScheme())) {
                // For Uris that isGooglePhotosUri accepts, the last path segment is returned as
                // the path without a query.
                path = isGooglePhotosUri(fileUri) ? fileUri.getLastPathSegment() : getDataColumn(context, fileUri, null, null);
            } else if ("file".equalsIgnoreCase(fileUri.getScheme())) {
                // File
                path = fileUri.getPath();
            }
        } else {
            LogTag.e(TAG, "Parameters is null");
        }
        return path;
    }

    /**
     * Get the value of the data column for this Uri. This is useful for
     * MediaStore Uris, and other file-based ContentProviders.
     * 
     * @param context
     *            The context.
     * @param uri
     *            The Uri to query.
     * @param selection
     *            (Optional) Filter used in the query.
     * @param selectionArgs
     *            (Optional) Selection arguments used in the query.
     * @return The value of the _data column, which is typically a file path.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
            String[] selectionArgs) {
        // Reads the _data column of the first row only; null comes back when the cursor is null or
        // empty, and IllegalArgumentException from a missing column is not caught here.
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = { column };
        String result = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                result = cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Check to see if the Uri authority is ExternalStorageProvider.
     * 
     * @param uri
     *            fileURi
     * @return true if the Uri authority is ExternalStorageProvider
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        // Compares the Uri authority with the external storage documents provider; a Uri with no
        // authority gives false.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Check to see if the Uri authority is DownloadsProvider.
     * 
     * @param uri
     *            fileURi
     * @return true if the Uri authority is DownloadsProvider
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Check to see if the Uri authority is MediaProvider.
     * 
     * @param uri
     *            fileURi
     * @return true if the Uri authority is MediaProvider
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Matches one fixed authority; getDocumentPath uses it to return the last path segment instead
     * of querying.
     */
    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Builds a new share intent carrying only the action, type, text and stream extras of intent,
     * with FLAG_ACTIVITY_NEW_TASK; intent must have extras and an action, since both are read
     * without null checks.
     */
    private static Intent chooserIntent(Intent intent) {
        String type = intent.getType();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        Uri imageUri = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        Intent targetedShare = new Intent(intent.getAction());

        targetedShare.setType(type);
        if (!TextUtils.isEmpty(text)) {
            targetedShare.putExtra(Intent.EXTRA_TEXT, text);
        }
        // Multiple-send intents keep their Uri list; any other action keeps at most one stream
        // Uri.
        if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            if (uris != null && !uris.isEmpty()) {
                targetedShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
        } else {
            if (imageUri != null) {
                targetedShare.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
        }
        targetedShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return targetedShare;
    }

    /**
     * Without a blacklist this returns the rebuilt share intent as is; with one it returns a
     * chooser listing every matching app whose package is not blacklisted, plus intentList, or an
     * empty Intent when nothing is left.
     */
    public static Intent createCustomIntent(Context context, Intent intent,
            List<String> blacklist, List<LabeledIntent> intentList) {
        Intent result = chooserIntent(intent);

        if (blacklist != null && !blacklist.isEmpty()) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            // MATCH_DEFAULT_ONLY lists only activities that accept the default category, which an
            // implicit share needs.
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(result,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    if (blacklist.contains(info.activityInfo.packageName)) {
                        continue;
                    }
                    // Each allowed app gets its own rebuilt copy pinned to its component, wrapped
                    // in a LabeledIntent with the app's label and icon so the chooser shows it
                    // normally.
                    Intent targetedShare = chooserIntent(intent);
                    targetedShare.setComponent(new ComponentName(info.activityInfo.packageName,
                            info.activityInfo.name));
                    targetedShare.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(new LabeledIntent(targetedShare, info.activityInfo.packageName, info.loadLabel(context.getPackageManager()), info.icon));
                }
                if (intentList != null && !intentList.isEmpty()) {
                    // Extra intents go at index 1, behind the first allowed target, because index
                    // 0 becomes the chooser's main intent below. With no allowed target they
                    // start at index 0.
                    targetedShareIntents.addAll(Math.min(1, targetedShareIntents.size()), intentList);
                }
                if (targetedShareIntents.size() > 0) {
                    // The first entry becomes the chooser's main target; the rest are passed as
                    // EXTRA_INITIAL_INTENTS so they show beside it.
                    result = Intent.createChooser(targetedShareIntents.remove(0), context.getText(com.mitara.notes.R.string.share_dialog_send_method));
                    LabeledIntent[] li = targetedShareIntents.toArray(new LabeledIntent[targetedShareIntents.size()]);
                    if (NotesDebug.DEBUG) {
                        for (LabeledIntent t : li) {
                            NotesDebug.d("shareExludingApp: " + t.getPackage());
                        }
                    }
                    result.putExtra(Intent.EXTRA_INITIAL_INTENTS, li);
                } else {
                    // An Intent with no action is returned when every app was filtered out and no
                    // extra intents were given, or when no app matched at all.
                    result = new Intent();
                }
            } else {
                result = new Intent();
            }
        }
        return result;
    }

    /**
     * Wraps a share intent as a LabeledIntent that opens ShareActivity in this app with this app's
     * label and icon, for createCustomIntent's intentList.
     */
    public static LabeledIntent buildWeiboLabelIntent(Context context, Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        Uri imageUri = intent.getData();
        
        Intent newIntent = chooserIntent(intent);        
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName cn = new ComponentName(context, ShareActivity.class);
        newIntent.setComponent(cn);
        
        // is_long_weibo is true whenever the incoming intent has a data Uri, and image_FileName
        // carries that Uri's path as returned by getRealPath, still Uri-encoded.
        newIntent.putExtra("is_long_weibo", imageUri != null);
        newIntent.putExtra("normal_weibo_content", text);
        newIntent.putExtra("image_FileName", getRealPath(imageUri, context));

        LabeledIntent lIntent = new LabeledIntent(newIntent, context.getPackageName(), context.getText(com.mitara.notes.R.string.share_note_weibo), com.mitara.notes.R.drawable.com_sina_weibo_icon);
        return lIntent;
    }

    /**
     * Hides the soft keyboard from any thread by posting to the main looper; the request runs
     * after messages already queued there, and a null view is ignored.
     */
    public static void hideKeyBoardForce(View view) {
        if (view != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            });
        }
    }

    /**
     * Newlines are removed before counting; the result is the second element of
     * SmsMessage.calculateLength, which the platform documents as the number of code units used,
     * and 0 for empty text.
     */
    public static int getStringLength(String msgStr) {
        int nResult = 0;
        if (!TextUtils.isEmpty(msgStr)) {
            msgStr = msgStr.replaceAll("\n", "");
            int[] result = SmsMessage.calculateLength(msgStr, false);
            if (result != null && result.length > 1) {
                nResult = result[1];
            }
        }
        return nResult;
    }

    /*
     * Check file's length if large than 5M return true or false if unlarge
     */
    public static boolean isLarge5M(File file) {
        NotesDebug.d("isLarge5M: fileName:" + file.getName() + " length:byte " + file.length() + " len M:"
                + (file.length() / 1024 / 1024));
        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes and must be exceeded, so a file of
        // exactly that size gives false; a missing file has length 0.
        return (file.length() > 5 * 1024 * 1024);
    }

    /*
     * whether the content type represents audio
     */
    public static boolean isAudioType(final String contentType) {
        // Null gives false, and the prefix test is case-sensitive, so "Audio/mp3" gives false;
        // isVideoType and isImageType work the same way.
        return (contentType != null) && contentType.startsWith("audio/");
    }

    /*
     * whether the content type represents video
     */
    public static boolean isVideoType(final String contentType) {
        return (contentType != null) && contentType.startsWith("video/");
    }

    /*
     * whether the content type represents image
     */
    public static boolean isImageType(final String contentType) {
        return (contentType != null) && contentType.startsWith("image/");
    }

    public static String trim(String textContent) {
        int len = textContent.length();
        int st = 0;
        while ((st < len) && ((textContent.charAt(st) <= ' ')
                || (textContent.charAt(st) == '\u3000'))) {
            st++;
        }
        while ((st < len) && ((textContent.charAt(len - 1) <= ' ')
                || (textContent.charAt(len - 1) == '\u3000'))) {
            len--;
        }
        return ((st > 0) || (len < textContent.length())) ? textContent.substring(st, len) : textContent;
    }

    /**
     * Returns the text after the last '.', e.g. "a.b.jpg" gives "jpg" and ".hidden" gives
     * "hidden"; null, no dot or a trailing dot give "".
     */
    public static String getExtensionByString(String text) {
        if (text != null) {
            int dotPos = text.lastIndexOf('.');
            if (0 <= dotPos && (dotPos + 1) < text.length()) {
                return text.substring(dotPos + 1);
            }
        }
        return "";
    }

    /**
     * Returns how many UTF-16 chars the sequence starting at availableIndex occupies among a few
     * fixed patterns, or 0; an index on or past the last char gives 0 so availableIndex + 1 is
     * always readable below.
     */
    public static int getEmojiCharsCount(String text, int availableIndex) {
        if (availableIndex >= text.length() - 1) {
            return 0;
        }
        int emojiCharsCount = 0;
        try {
            char ch = text.charAt(availableIndex);
            // One of the two listed lead values counts 2, and with 0xd83c a next char from the
            // listed set adds 2 more, giving 4.
            if (ch == 0xd83d || ch == 0xd83c) {
                emojiCharsCount += 2;
                if (ch == 0xd83c) {
                    // a following regional indicator counts two more chars
                    ch = text.charAt(availableIndex + 1);
                    if (ch == 0xddef || ch == 0xddf0 || ch == 0xdde8 || ch == 0xddfa || ch == 0xddeb ||
                            ch == 0xddea || ch == 0xddee || ch == 0xddf7 || ch == 0xddec || ch == 0xdde9) {
                        emojiCharsCount += 2;
                    }
                }
            } else if (ch == '#' || ch == '0' || ch == '1' || ch == '2' || ch == '3' ||
                    ch == '4' || ch == '5' || ch == '6' || ch == '7' || ch == '8' || ch == '9') {
                if (text.charAt(availableIndex + 1) == 0x20e3) {
                    emojiCharsCount += 2;
                }
            } else if (ch == 0xddef || ch == 0xddf0 || ch == 0xdde8 || ch == 0xddfa || ch == 0xddeb ||
                    ch == 0xddea || ch == 0xddee || ch == 0xddf7 || ch == 0xddec || ch == 0xdde9) { // regional indicator low surrogates
                emojiCharsCount += 2;
            }
        } catch (Exception e) {
            // Any exception, such as a negative index, makes the count 0 and is logged.
            emojiCharsCount = 0;
            Log.e(TAG, "Exception happen when handle emoji chars. " + e.getMessage());
        }
        return emojiCharsCount;
    }

    /**
     * Matches searchText literally anywhere in text, ignoring case; each regex metacharacter is
     * escaped before compiling.
     */
    public static boolean findStrInTextIgnCase(String searchText, String text) {
        NotesDebug.d("SEARCH--> " + searchText);
        String regExStr = searchText;
        // Backslashes are escaped first, so the backslashes added for the other characters below
        // are not doubled again.
        regExStr = regExStr.replace("\\", "\\\\");
        regExStr = regExStr.replace("/", "\\/");
        regExStr = regExStr.replace("[", "\\[");
        regExStr = regExStr.replace("^", "\\^");
        regExStr = regExStr.replace("$", "\\$");
        regExStr = regExStr.replace("(", "\\(");
        regExStr = regExStr.replace(")", "\\)");
        regExStr = regExStr.replace("*", "\\*");
        regExStr = regExStr.replace("+", "\\+");
        regExStr = regExStr.replace(".", "\\.");
        regExStr = regExStr.replace("]", "\\]");
        regExStr = regExStr.replace("?", "\\?");
        regExStr = regExStr.replace("|", "\\|");
        regExStr = regExStr.replace("{", "\\{");
        regExStr = regExStr.replace("}", "\\}");
        Pattern pattern = Pattern.compile(regExStr,
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

    // prevents quick repeated clicks on the view
    public static void lockUserTooFastAction(final View view, int timeInMillis) {
        // Only a clickable view is locked, so a second call during the delay neither stacks
        // another runnable nor shortens the first one.
        if (view.isClickable()) {
            view.setClickable(false);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setClickable(true);
                }
            }, timeInMillis);
        }
    }

    /**
     * Image url in the Note detail.
     * @param url image url
     * @return true if the url is a saved local image name
     */
    public static boolean isImageSaved(String url) {
        // Any url that does not start with "content" or "file" is taken as a bare file name in the
        // attachment folder.
        return !(url.startsWith("content") || (url.startsWith("file")));
    }

    /**
     * Delete image by url.
     * @param url image url
     * @return true if delete img success, otherwise false.
     */
    public static boolean deleteImageFile(Context context, String url) {
        // Deletes a saved image from the attachment folder, or a Uri image only when
        // TempFileProvider.isTempFile accepts its path; other Uris are left alone and give false.
        boolean delRet = false;
        if (isImageSaved(url)) {
            File oldFile = new File(ToolsUtil.getAttImageStorageFolder(), url);
            NotesDebug.d("delete img: " + oldFile.getAbsolutePath());
            delRet = oldFile.delete();
        } else {
            String path = Uri.parse(url).getPath();
            if (TempFileProvider.isTempFile(context, path)) {
                File oldFile = new File(path);
                NotesDebug.d("delete img: " + oldFile.getAbsolutePath());
                delRet = oldFile.delete();
            }
        }
        return delRet;
    }

    /**
     * Returns the visual layout line, wrapped lines included, that holds the selection start, or
     * -1 when there is no selection; the view must already have a layout.
     */
    public static int getCurrentLineNumberWhichCursorOn(TextView editText) {
        int lineNumber = -1;
        int cursorPosition = Selection.getSelectionStart(editText.getText());
        Layout layout = editText.getLayout();

        if (cursorPosition != -1) {
            lineNumber = layout.getLineForOffset(cursorPosition);
        }
        return lineNumber;
    }

    /**
     * The line comes from the selection start; a view without a layout or selection cannot give a
     * line here.
     */
    public static int getCurrentLineStartPos(TextView tv) {
        int linenumber = getCurrentLineNumberWhichCursorOn(tv);
        Layout layout = tv.getLayout();
        return layout.getLineStart(linenumber);
    }

    public static int getCurrentLineEndPos(TextView tv) {
        int linenumber = getCurrentLineNumberWhichCursorOn(tv);
        Layout layout = tv.getLayout();
        return layout.getLineEnd(linenumber);
    }

    /**
     * Returns text from after the last '\n' before the cursor up to the cursor, or everything
     * before the cursor when no newline is found.
     */
    public static String getCurrentParagraphBeforeCursor(TextView tv) {
        String result = null;

        int cursor = tv.getSelectionStart();
        CharSequence cs = tv.getText().subSequence(0, cursor);
        int size = cs.length();
        for (int i = size - 1; i > 0; i--) {
            if (cs.charAt(i) == '\n') {
                result = cs.subSequence(i + 1, cursor).toString();
                break;
            }
        }

        if (result == null) {
            result = cs.toString();
        }
        return result;
    }

    /**
     * Runs from the start of the cursor's visual line to the selection end; the TextView must be
     * editable, since getEditableText is used.
     */
    public static String getCurrentLineStringBeforeCursor(TextView tv) {
        int lineStart = getCurrentLineStartPos(tv);
        int cursorPos = tv.getSelectionEnd();
        return tv.getEditableText().subSequence(lineStart, cursorPos).toString();
    }

    /**
     * Covers the whole visual line holding the cursor, including a trailing newline if the line
     * ends with one.
     */
    public static String getCurrentLineString(TextView tv) {
        int lineStart = getCurrentLineStartPos(tv);
        int lineEnd = getCurrentLineEndPos(tv);
        return tv.getEditableText().subSequence(lineStart, lineEnd).toString();
    }

    /**
     * Compares with the locale stored by updateLastLocale; the default "" never equals a locale
     * string, so the first check always returns true.
     */
    public static boolean isNeedChangeLang(Locale newLocal) {
        String lastLocale = lastLocale();
        return !lastLocale.equals(newLocal.toString());
    }

    /**
     * Reads the stored Locale.toString form, e.g. "en_US", or "" when none has been saved.
     */
    public static String lastLocale() {
        SharedPreferences preferences = NotesApplication.getNotesContext()
                .getSharedPreferences("com_mitara_notes", Context.MODE_PRIVATE);
        String loc = preferences.getString("key_locale", "");
        return loc;
    }

    public static void updateLastLocale(Locale mLocale) {
        SharedPreferences preferences = NotesApplication.getNotesContext()
                .getSharedPreferences("com_mitara_notes", Context.MODE_PRIVATE);
        // commit writes synchronously, so a following lastLocale call sees the new value.
        preferences.edit().putString("key_locale", mLocale.toString()).commit();
    }

    /**
     * Stores the markdown switch; isMarkdownEnabled reads it back and treats a missing entry as
     * false.
     */
    public static void setMarkdownStatus(boolean status) {
        SharedPreferences pf = NotesApplication.getNotesContext()
                .getSharedPreferences("com_mitara_notes", Context.MODE_PRIVATE);
        pf.edit().putBoolean("pref_markdown_switch_key", status).commit();
    }

    public static boolean isMarkdownEnabled() {
        return NotesApplication.getNotesContext()
                .getSharedPreferences("com_mitara_notes", Context.MODE_PRIVATE)
                .getBoolean("pref_markdown_switch_key", false);
    }

    /**
     * Stores the install flag; isFullInstall reads it back and treats a missing entry as true.
     */
    public static void setFullInstall(boolean fullInstall) {
        SharedPreferences pf = NotesApplication.getNotesContext()
                .getSharedPreferences("com_mitara_notes", Context.MODE_PRIVATE);
        pf.edit().putBoolean("pref_full_install", fullInstall).commit();
    }

    public static boolean isFullInstall() {
        return NotesApplication.getNotesContext()
                .getSharedPreferences("com_mitara_notes", Context.MODE_PRIVATE)
                .getBoolean("pref_full_install", true);
    }

    public static boolean isFooterNormal(Context context) {
        // This preference file name differs from the "com_mitara_notes" file used by the
        // other settings.
        SharedPreferences prefs = context.getSharedPreferences("com_draberen_notes", Context.MODE_PRIVATE);
        // Defaults to true when the key has never been written.
        return prefs.getBoolean("prefs_key_footer_normal", true);
    }

    /**
     * True only for a language string with exactly two "_" parts other than zh_CN, e.g. "en_US"
     * gives true, while "zh_CN" and plain "en" give false.
     */
    public static boolean isTwiterFirst() {
        boolean result = false;
        String lang = ToolsUtil.getLanguage();
        if (!TextUtils.isEmpty(lang)) {
            String[] langArray = lang.split("_");
            if (langArray != null && langArray.length == 2 && !(langArray[0].equals("zh") && langArray[1].equals("CN"))) {
                result = true;
            }
        }
        return result;
    }

    public static String timeToDate(long time) {
        // Formats epoch millis with the shared formatter, e.g. into "yyyy-MM-dd HH:mm:ss" in the
        // captured time zone.
        String dateString = format.format(time);
        return dateString;
    }

    /**
     * Prefers a 15-char value from a system setting; otherwise tries
     * TelephonyManager.getDefault().getImei() by reflection and falls back to getDeviceId when any
     * step throws.
     */
    public static String readDeviceId() {
        String imei = Settings.System.getString(NotesApplication.getNotesContext().getContentResolver(),
                "smartisan_cloud_temp_imei");
        // A value of any other length, or a missing one, is ignored and the telephony lookup below
        // is used.
        if (!TextUtils.isEmpty(imei) && imei.length() == 15) {
            return imei;
        }
        try {
            Class<?> c = Class.forName("android.telephony.TelephonyManager");
            Method m = c.getMethod("getDefault");
            // getDefault is static, so the Class argument passed to invoke is ignored and the call
            // just returns the default manager.
            Object telephonyManger = m.invoke(c);
            Method method = c.getMethod("getImei");
            imei = (String) method.invoke(telephonyManger);
        } catch (Exception e) {
            TelephonyManager tm = (TelephonyManager) NotesApplication.getNotesContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        }
        return imei;
    }

    /**
     *parse the image scheme from file path
     * because some path use uri scheme to storage the image
     * such as file:// or content://
     */
    public static ArrayList<String> parseRealImagePath(ArrayList<String> images) {
        ArrayList<String> realImagePathStrings = new ArrayList<>();
        for (String s : images) {
            Uri uri = Uri.parse(s);
            realImagePathStrings.add(Uri.decode(getRealPath(uri, NotesApplication.getNotesContext())));
        }
        return realImagePathStrings;
    }

    /**
     * Serializes the map with a new Gson instance per call, e.g. {"images":["a.jpg"]}.
     */
    public static String toJsonString(Map<String, ?> content) {
        Gson gson = new Gson();
        return gson.toJson(content);
    }

    /**
     * Wraps the list under the single key "images" before serializing.
     */
    public static String createJsonConetnt(ArrayList<String> imgsList) {
        Map<String, ArrayList<String>> content = new HashMap<>();
        content.put("images", imgsList);
        return NotesUtil.toJsonString(content);
    }

    /**
     * Returns the file's MD5 as 32 lowercase hex chars, or null when the file cannot be opened or
     * read.
     */
    public static String checkFileMD5(File path) {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(path);
            String checkMD5File = new String(Hex.encodeHex(DigestUtils.md5(fin)));
            return checkMD5File;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } 
            }
        }
    }

    public static String checkStringMD5(String data) {
        // DigestUtils.md5 hashes the UTF-8 bytes of data; the digest is returned as 32 lowercase
        // hex chars.
        String checkData = new String(Hex.encodeHex(DigestUtils.md5(data)));
        return checkData;
    }

    /**
     * Generates a random string of the given length.
     */
    public static String getRandomString(int length) {
        // Each char is drawn from these 36 lowercase letters and digits with a new Random per
        // call; a length of 0 or less gives "".
        String str = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(str.length());
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    public static String getMimeType(String url) {
        Options options = new Options();
        // inJustDecodeBounds reads only the header, so no pixels are loaded; outMimeType stays
        // null when the file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, options);
        return options.outMimeType;
    }

    /**
     * First cuts to 60 chars, then keeps code points while their weight is under 30, counting
     * Chinese as 1 and others as 0.5: 60 Latin chars keep all 60, 40 Chinese keep 30, and 10
     * Chinese plus 40 Latin stop after 50.
     */
    public static String limitTitleSize(String srcTitle) {
        if (!TextUtils.isEmpty(srcTitle)) {
            int len = srcTitle.length();
            if (len > 60) {
                len = 60;
            }
            String tmp = srcTitle.substring(0, len);
            final int codePoints[] = NStringUtils.toCodePoints(tmp);
            StringBuilder sb = new StringBuilder();
            float hasAdd = 0;
            for (int i : codePoints) {
                boolean isChinese = CharacterUtils.isChinese(i);
                if (isChinese) {
                    hasAdd += 1;
                } else {
                    hasAdd += 0.5;
                }
                sb.append(Character.toChars(i));
                if (hasAdd >= 30) {
                    break;
                }
            }
            return sb.toString();
        }
        return srcTitle;
    }

    /** The whole number in value, or 0 when it is not one (a picture tag's w= or h=). */
    public static int parseInt(String value) {
        // Integer.parseInt throws NumberFormatException for null too, so null, empty or
        // non-numeric values all give 0.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

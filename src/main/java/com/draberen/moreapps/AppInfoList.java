/*
 * Holds five app entries built in the constructor. Each entry has string ids for its name and
 * description, an icon decoded and scaled to a square, and a download page. Lookups go by package
 * name through a linear search. setClassName records the launch activity that getComponentName
 * needs, and clearAppInfoSelf drops an entry for good. Removing entries shifts the positions that
 * size and get work with.
 */
package com.draberen.moreapps;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.draberen.libmoreapps.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The vendor's apps bundled with the library: name, description and icon from the resources,
 * with each app's package, its download page and, once found, its launcher activity.
 */
public class AppInfoList {

    private static final String DOWNLOAD_PAGE = "http://www.vendor-site.example/apps/";

    public static class AppInfo {
        public String mPackageName;
        public boolean mIsActive;
        public Bitmap mImage;
        public int mAppNameId;
        public int mAppDesId;
        /**
         * Stays null until setClassName runs, and until then getComponentName returns null for
         * this package.
         */
        private String mClassName;
        private String mDownloadLocation;
    }

    private List<AppInfo> mList = new ArrayList<AppInfo>();

    public AppInfoList(Context context) {
        add(context, "com.draberen.calendar", "calendar", R.string.calendar_app_txt,
                R.string.calendar_des_txt, R.drawable.calendar);
        add(context, "com.draberen.email", "email", R.string.email_app_txt,
                R.string.email_des_txt, R.drawable.email);
        add(context, "com.draberen.notes", "notes", R.string.notes_app_txt,
                R.string.notes_des_txt, R.drawable.notes);
        add(context, "com.draberen.clock", "clock", R.string.clock_app_txt,
                R.string.clock_des_txt, R.drawable.clock);
        add(context, "com.draberen.mover", "mover", R.string.mover_app_txt,
                R.string.mover_des_txt, R.drawable.mover);
    }

    private void add(Context context, String packageName, String page, int nameId, int desId, int iconId) {
        AppInfo info = new AppInfo();
        info.mPackageName = packageName;
        info.mAppNameId = nameId;
        info.mAppDesId = desId;
        // The page name is appended to the base address, so page "notes" gives the base followed
        // by notes.
        info.mDownloadLocation = DOWNLOAD_PAGE + page;
        // The icon edge in pixels is the integer resource times the display density, truncated: 45
        // at density 1.33 gives 59.85, stored as 59.
        int size = (int) (context.getResources().getInteger(R.integer.item_icon_size)
                * context.getResources().getDisplayMetrics().density);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconId);
        // If decoding fails, mImage stays null and the entry is still added.
        if (icon != null) {
            info.mImage = Bitmap.createScaledBitmap(icon, size, size, true);
        }
        mList.add(info);
    }

    /**
     * Returns the first entry whose package matches, or null.
     */
    private AppInfo find(String packageName) {
        for (AppInfo info : mList) {
            if (info.mPackageName.equals(packageName)) {
                return info;
            }
        }
        return null;
    }

    public int size() {
        return mList.size();
    }

    /**
     * A position outside the list gives null instead of throwing.
     */
    public AppInfo get(int position) {
        return position >= 0 && position < mList.size() ? mList.get(position) : null;
    }

    public void setClassName(String packageName, String className) {
        AppInfo info = find(packageName);
        if (info != null) {
            info.mClassName = className;
        }
    }

    /**
     * Removes the matching entry; packages in the list are distinct, so there is at most one.
     */
    public void clearAppInfoSelf(String packageName) {
        AppInfo info = find(packageName);
        if (info != null) {
            mList.remove(info);
        }
    }

    public ComponentName getComponentName(String packageName) {
        AppInfo info = find(packageName);
        if (info == null || info.mClassName == null) {
            return null;
        }
        return new ComponentName(packageName, info.mClassName);
    }

    public String getDownloadLocation(String packageName) {
        AppInfo info = find(packageName);
        return info == null ? null : info.mDownloadLocation;
    }
}

/*
 * Orders resolved activities by four keys in turn. The first is the chosenPriority field read by
 * reflection, higher first. Next come the application flags masked by FLAG_SYSTEM_APP, higher
 * value first, then membership in a package set loaded from a string-array resource, members
 * first. Last is the displayed label under a primary-strength Collator. updateChosenPriority
 * raises an activity's stored priority through a PackageManager method reached by reflection,
 * which moves it under the first key in later sorts.
 */
package com.mitara.notes.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.mitara.notes.R;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.ReflectionUtils;
import com.mitara.notes.utils.ToolsUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashSet;

public class ResolveInfoComparator implements Comparator<ResolveInfo> {

    private Collator mCollator = null;
    private Context mContext;
    private PackageManager mPM;
    private static final int FLAG_SYSTEM_APP = 0x81;
    private HashSet<String> mSocialPackages = null;

    public ResolveInfoComparator(Context context) {
        mContext = context;
        mPM = mContext.getPackageManager();
        mCollator = Collator.getInstance();
        // Primary strength compares base letters only, so labels that differ just in case or
        // accents tie.
        mCollator.setStrength(Collator.PRIMARY);
        initSocialAppList();
    }

    public static void updateChosenPriority(Context context, ResolveInfo rInfo) {
        // Returns quietly when either argument is null or the ToolsUtil check returns false.
        if (rInfo == null || context == null || !ToolsUtil.isSmartisan()) {
            return;
        }
        Field chosenPri = ReflectionUtils.getField("android.content.pm.ResolveInfo", "chosenPriority");
        if (chosenPri == null) {
            return;
        }
        try {
            chosenPri.setAccessible(true);
            // The new value is one above the current one, e.g. 2 becomes 3, and is passed with the
            // activity's flattened component name; a missing method or any reflective failure is
            // only logged.
            int priority = chosenPri.getInt(rInfo);
            priority++;
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                Method updateMethod = ReflectionUtils.getMethod("android.content.pm.PackageManager",
                        "updateChosenActivities", new Class[]{String.class, int.class});
                if (updateMethod != null) {
                    updateMethod.setAccessible(true);
                    updateMethod.invoke(pm,
                            new ComponentName(rInfo.activityInfo.packageName, rInfo.activityInfo.name).flattenToShortString(),
                            priority);
                }
            }
        } catch (Exception e) {
            NotesDebug.e("Set chosen priority excepiton:" + e.toString());
        }
    }

    private void initSocialAppList() {
        String[] socialPackages = mContext.getResources().getStringArray(R.array.smartisan_app_social_notification);
        mSocialPackages = new HashSet<String>(socialPackages.length);
        for (int i = 0; i < socialPackages.length; ++i) {
            mSocialPackages.add(socialPackages[i]);
        }
    }

    @Override
    public final int compare(ResolveInfo a, ResolveInfo b) {
        // The field is looked up on every comparison; when it is absent or unreadable this key is
        // skipped and the next one decides.
        Field chosenPri = ReflectionUtils.getField("android.content.pm.ResolveInfo", "chosenPriority");
        if (chosenPri != null) {
            try {
                chosenPri.setAccessible(true);
                final int ap = chosenPri.getInt(a);
                final int bp = chosenPri.getInt(b);
                if (ap != bp) {
                    // Higher priority sorts first: ap 5 and bp 2 returns -1, placing a before b.
                    return (ap < bp) ? 1 : -1;
                }
            } catch (Exception e) {
                NotesDebug.e("Compare chosen priority excepiton:" + e.toString());
            }
        }
        final int aFlags = a.activityInfo.applicationInfo.flags & FLAG_SYSTEM_APP;
        final int bFlags = b.activityInfo.applicationInfo.flags & FLAG_SYSTEM_APP;
        if (aFlags != bFlags) {
            // Example: masked flags 1 for a and 0 for b returns -1, so a comes first.
            return (aFlags < bFlags) ? 1 : -1;
        }

        final boolean aIsSocial = mSocialPackages.contains(a.activityInfo.packageName);
        final boolean bIsSocial = mSocialPackages.contains(b.activityInfo.packageName);
        if (aIsSocial && !bIsSocial) {
            return -1;
        } else if(!aIsSocial && bIsSocial){
            return 1;
        }

        CharSequence sa = a.loadLabel(mPM);
        if (TextUtils.isEmpty(sa)) {
            // An empty label falls back to the activity class name so the collator still has text
            // to compare.
            sa = a.activityInfo.name;
        }
        CharSequence sb = b.loadLabel(mPM);
        if (TextUtils.isEmpty(sb)) {
            sb = b.activityInfo.name;
        }
        int result = mCollator.compare(sa.toString(), sb.toString());
        return result;
    }
}

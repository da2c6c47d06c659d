package com.draberen.notes;

import android.content.Context;
import android.content.SharedPreferences;

import com.mitara.notes.utils.ToolsUtil;

/**
 * Thin wrappers over one private SharedPreferences file that hold three boolean flags: first
 * launch, plan opt-in, and footer style. Each getter gives its own default when the key is
 * missing: first enter true, plan false, footer normal true. Each setter writes with commit(),
 * which is synchronous, so a read that follows sees the new value at once. checkPlanEnable lets a
 * device check override the stored plan choice.
 */
public class NotesPreference {

    public static boolean isFirstEnter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install shows the plan dialog until clearFirstEnter writes
        // false.
        return prefs.getBoolean(Constants.PREFS_KEY_FIRST_ENTER, true);
    }

    public static void clearFirstEnter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        prefs.edit().putBoolean(Constants.PREFS_KEY_FIRST_ENTER, false).commit();
    }

    public static boolean isPlanEnable(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        // The stored choice only, with a default of off. UserExperienceActivity shows this value,
        // while the analytics gate uses checkPlanEnable.
        return prefs.getBoolean(Constants.PREFS_KEY_PLAN_ENABLE, false);
    }

    public static void setUserPlan(Context context, boolean state) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        prefs.edit().putBoolean(Constants.PREFS_KEY_PLAN_ENABLE, state).commit();
    }

    /**
     * Returns true whenever ToolsUtil's device check passes, whatever the user stored. Otherwise
     * it returns the stored plan choice, which is false if none was stored.
     */
    public static boolean checkPlanEnable(Context context) {
        boolean enable;
        if (ToolsUtil.isSmartisan()) {
            enable = true;
        } else {
            enable = NotesPreference.isPlanEnable(context);
        }
        return enable;
    }

    public static boolean isFooterNormal(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        // The default is true, so the normal footer is in use until the user picks the
        // no-signature option in FooterSwitchActivity.
        return prefs.getBoolean(Constants.PREFS_KEY_FOOTER_STATE, true);
    }

    public static void setFooterState(Context context, boolean normal) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        prefs.edit().putBoolean(Constants.PREFS_KEY_FOOTER_STATE, normal).commit();
    }
}

/*
 * Holds the string keys shared by the app: the name of the preference file and the three boolean
 * keys that NotesPreference reads and writes, the intent extra that marks a screen opened from the
 * plan dialog, and two web addresses.
 */
package com.draberen.notes;

public class Constants {
    public static final String SHARED_PREFERENCE = "com_draberen_notes";
    public static final String PREFS_KEY_FIRST_ENTER = "prefs_key_first_enter";
    public static final String PREFS_KEY_PLAN_ENABLE = "prefs_key_plan_enable";
    public static final String PREFS_KEY_FOOTER_STATE = "prefs_key_footer_normal";

    public static final String INTENT_EXTRA_FROM_DIALOG = "smartisan.intent.extra.IS_FROM_DIALOG";

    public static final String OFFICIAL_WEBSITE = "http://www.notes-vendor.example";
    public static final String UPDATE_URL = "http://update.notes-vendor.example/notes/update_info";
}

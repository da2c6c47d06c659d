/*
 * Shared compile-time settings for the notes app: storage paths, operation tokens, request codes,
 * share limits, title-bar ids, the inline image tag format, preference and intent-extra keys,
 * Twitter OAuth endpoints and share exclusion lists. Most fields are static final primitives or
 * Strings with constant values, so javac copies each value into every caller, and changing one
 * needs all dependents recompiled. The storage path, the camera package name and the two lists are
 * not such constants; they are set or filled when the class is first initialized.
 */
package com.mitara.notes.utils;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

public final class Constants {
    /**
     * Constant false, so any branch guarded by it is dead code that the compiler may drop; turning
     * search highlighting on means changing this value and rebuilding.
     */
    public static final boolean isEnableSearchHiehLight = false;

    public static final String MANUFACTURER_SMARTISAN = "smartisan";
    public static final String MANUFACTURER_YULONG = "YuLong";

    public static final String NOTES_CACHE_FOLDER = "smartisan/notes";
    /**
     * Not a compile-time constant: it is built once at class initialization from the external
     * storage root, as root + "/" + NOTES_CACHE_FOLDER + "/image_attch/". The trailing slash lets
     * a file name be appended directly.
     */
    public static final String ATT_IMAGE_STORAGE_PATH = Environment.getExternalStorageDirectory().getPath() + "/" +
            Constants.NOTES_CACHE_FOLDER + "/image_attch/";
    public static final String SINA_WEIBO_PKG_NAME = "com.sina.weibo";
    public static final String GALLERY_PACKAGE_NAME = "com.android.gallery3d";
    /**
     * Unlike its neighbours this is not final, so it can be reassigned at runtime; it starts equal
     * to CAMERA_PACKAGE_NAME_KK.
     */
    public static String CAMERA_PACKAGE_NAME = "com.android.camera2";
    public static final String CAMERA_PACKAGE_NAME_LP = "com.draberen.camera2";
    public static final String CAMERA_PACKAGE_NAME_KK = "com.android.camera2";
    public static final String ACCOUNT_TYPE = "com.draberen";
    public static final String SYNC_AUTHORITY = "com.mitara.notes.notesinfo";

    public static final String SHARE_IMAGE_CACHE = "Share_Cache_";

    public static final boolean isRlsApkNotes = true;
    public static final int MAX_SHARE_LEN_RLS = 10000;
    public static final int WeiboTwitterLimit = 140;

    /**
     * Operation tokens 0 through 6 are all distinct, so a callback given one can tell which
     * request finished; a new token must not reuse any of these values.
     */
    public static final int TOKEN_QUERY = 0;
    public static final int TOKEN_UPDATE = 1;
    public static final int TOKEN_SHOWITEM = 2;
    public static final int TOKEN_DELETE = 3;
    public static final int TOAKEN_INSERT = 4;
    public static final int TOKEN_UPDATE_FAV = 5;
    public static final int TOKEN_POSITION_CHANGE_QUERY = 6;

    /**
     * Request codes 1, 16, 17, 512 and 768 are distinct so a result handler can dispatch on them;
     * a new code must avoid these values.
     */
    public static final int REQUEST_CODE_CHOOSE_IMG = 1;
    public static final int REQUEST_CODE_TAKE_IMG = 16;
    public static final int REQUEST_CODE_CROP_IMG = 17;
    public static final int REQUEST_CODE_WEIBO_SHARE = 512;
    public static final int REQUEST_CODE_TWITTER_SHARE = 768;

    public static final int SHARE_TITLE_LIMIT_SIZE = 30;
    public static final int SHARE_TYPE_WEIBO_INT = 1;
    public static final int SHARE_TYPE_TWITTER_INT = 4;

    public static final int MAX_LEN = 30000;
    public static final int MAX_LINE = 3000;

    /**
     * Title-bar button ids 0 through 6, each distinct, so one switch can tell them apart.
     */
    public static final int TITLE_BACK = 0;
    public static final int TITLE_CANCEL = 1;
    public static final int TITLE_DELETE = 2;
    public static final int TITLE_FINISH = 3;
    public static final int TITLE_ADD = 4;
    public static final int TITLE_SEND = 5;
    public static final int TITLE_INSERT = 6;

    public static final String ACTION_KEYGUARD_ON = "action_keyguard_on";
    public static final String ACTION_KEYGUARD_TO_DISMISS = "action_keyguard_to_dismiss";
    public static final int DEF_IMGAGE_COMPRESS_QUALITY = 100;

    /**
     * Matches tags produced by ATT_IAMGE_TAG. Each .*? is reluctant and stops at the first
     * following " h=", " describe=", " name=" or ">", so two tags on one line stay separate
     * matches. Example: String.format(ATT_IAMGE_TAG, 640, 480, "cat", "a.png") gives "<image w=640
     * h=480 describe=cat name=a.png>", which this pattern matches whole.
     */
    public static final String ATT_IMAGE_PATTERN_STRING = "<image w=.*? h=.*? describe=.*? name=.*?>";
    public static final String ATT_IAMGE_TAG = "<image w=%s h=%s describe=%s name=%s>";
    /**
     * Attribute prefixes exactly as written inside the tag, each including its '=', so a value
     * starts right after its prefix.
     */
    public static final String ATT_IMAGE_TAG_WIDTH = "w=";
    public static final String ATT_IMAGE_TAG_HEIGHT = "h=";
    public static final String ATT_IMAGE_TAG_DESCRIBE = "describe=";
    public static final String ATT_IMAGE_TAG_SRC = "name=";

    public static class PrefKeys {
        public static final String USER_SHARED_PREFERENCE = "com_mitara_notes";
        public static final String TWITTER_CONSUMER_KEY = "pref_twitter_consumer_key";
        public static final String TWITTER_CONSUMER_SECRET = "pref_twitter_consumer_secret";
        public static final String TWITTER_OAUTH_KEY = "pref_twitter_oauth_key";
        public static final String TWITTER_OAUTH_SECRET = "pref_twitter_oauth_secret";
        public static final String MARKDOWN_SWITCH_KEY = "pref_markdown_switch_key";
        public static final String DEVICE_ID_KEY = "pref_device_id_key";
        public static final String KEY_LOCALE = "key_locale";

        public static final String IS_FULL_INSTALL = "pref_full_install";
    }


    public static class ExtraKeys {
        public static final String PARAM_KEY_CONTENT = "content";
        public static final String SEND_SHARE_WEIBO_OR_IMAGE = "isWeibo";
        public static final String NOTES_ID = "notesid";
        public static final String ANIM_START_SYNC_ACCOUNT_LOGIN = "anim_resource_id";

        public static final String INTENT_PARAM_SHOW_NOTE = "Notes";
        public static final String INTENT_PARAM_NEW_NOTE = "NewNotes";

        public static final String INTENT_SHOW_EDIT_MODE = "showEditMode";
        public static final String INTENT_CONNECTIONS_ADRESS = "connectionsAdress";
        public static final String INTENT_CALL_INFO = "call_info";

        // markdown
        public static final String MARKDOW_TAG = "markdown_tag";
        public static final String IMAGE_FILE_NAME = "image_FileName";
        // share weibo webpage
        public static final String SHARE_WEIBO_WEBPAGE = "share_weibo_webpage";
        public static final String WEBPAGE_TITLE = "webpage_title";
        public static final String WEBPAGE_WEICHAT_CONTENT = "webpage_weichat_content";
        public static final String WEBPAGE_NOTES_LINE_COUNT = "webpage_notes_line_count";
        public static final String WEBPAGE_URL_ONLY = "webpage_url_only";
        public static final String ACTION_SMARTISAN_MORE_VIEW = "mitara.intent.action.more_view";
        public static final String EXTRA_SMARTISAN_ANIM_RESOURCE_ID = "mitara.intent.extra.ANIM_RESOURCE_ID";

        public static final String NORMAL_WEIBO_CONTENT = "normal_weibo_content";
        public static final String IS_LONG_WEIBO = "is_long_weibo";
        public static final String TWITTER_OAUTH_RESULT = "twitter_oauth_result_key";
        public static final String EXTRA_USER_TYPE = "com.draberen.extra.user.TYPE";
    }

    public static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
    public static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
    public static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
    public static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow-twitter";
    public static final String OAUTH_CALLBACK_HOST = "callback";
    public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;

    public static final int TWITTER_IMAGE_MAX_HEIGHT = 2048;
    public static final int TWITTER_IMAGE_MAX_WIDTH = 1024;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; the product is folded at compile time and fits easily in
     * an int.
     */
    public static final int WEIBO_UPLOAD_MAX_SIZE = 5 * 1024 * 1024;
    /**
     * final fixes only the reference: this is a mutable ArrayList, filled by the first static
     * block below, and any code can still add to it or remove from it.
     */
    public static final List<String> SHARE_IMG_BLACK_LIST = new ArrayList<String>();
    /**
     * Blank final, so it must be assigned exactly once in a static initializer, which the second
     * static block does.
     */
    public static final List<String> SHARE_TEXT_BLACK_LIST;

    /**
     * File extensions that keep their leading dot so they can be appended to a base name, e.g.
     * "note" + PNG.value gives "note.png". value is a public non-final field, so code can reassign
     * it at runtime.
     */
    public static enum IMAGE {
        PNG(".png"),
        JPEG(".jpeg");

        private IMAGE(String value) {
            this.value = value;
        }

        public String value;
    }

    static {
        SHARE_IMG_BLACK_LIST.add(GALLERY_PACKAGE_NAME);
        SHARE_IMG_BLACK_LIST.add("com.mitara.notes");
        SHARE_IMG_BLACK_LIST.add("com.draberen.notes");
        SHARE_IMG_BLACK_LIST.add(SINA_WEIBO_PKG_NAME);
        SHARE_IMG_BLACK_LIST.add("com.twitter.android");// twitter
    }

    static {
        // The text list holds five names: four shared with the image list, without the gallery
        // package and with one extra entry.
        SHARE_TEXT_BLACK_LIST = new ArrayList<String>();
        SHARE_TEXT_BLACK_LIST.add(SINA_WEIBO_PKG_NAME);
        SHARE_TEXT_BLACK_LIST.add("com.mitara.notes");
        SHARE_TEXT_BLACK_LIST.add("com.draberen.notes");
        SHARE_TEXT_BLACK_LIST.add("com.twitter.android");// twitter
        SHARE_TEXT_BLACK_LIST.add("com.facebook.katana");// facebook
    }
}

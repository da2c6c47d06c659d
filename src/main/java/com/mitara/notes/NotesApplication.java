/*
 * Sets up process-wide services when the app starts and exposes a few shared helpers. onCreate
 * stores the application context in a static field, configures the global image loader, clears a
 * temp cache directory and initializes tracking. It also refreshes an expired weibo access token
 * when the device is online with a signed-in user, and registers itself for activity lifecycle
 * events. Those callbacks keep a single stop flag, read through applicationHasStop. syncNotes asks
 * the platform sync framework to sync the first matching account and records that a request was
 * made.
 */
package com.mitara.notes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.mitara.notes.data.TempFileProvider;
import com.mitara.notes.share.weibo.WeiboShareHelper;
import com.mitara.notes.share.weibo.WeiboUserManager;
import com.mitara.notes.utils.DeviceStatusUtil;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.ToolsUtil;
import com.mitara.notes.utils.Tracker;
import com.mitara.notes.widget.notespic.ImageLoaderDecoder;

public class NotesApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Filled in onCreate, so getNotesContext returns null if called before the Application has
     * been created.
     */
    private static Context mAppContext;
    /**
     * Percent of the app's available memory given to the image loader's memory cache.
     */
    private static final int DEFAULT_MEM_CACHE_PERCENT = 5;
    private WeiboShareHelper mWeiboShareHelper;
    /**
     * Set by onActivityStarted and onActivityStopped, so it reflects whichever of those two
     * callbacks ran last for any activity.
     */
    private boolean mNotesApplicationHasStop;

    /**
     * Set to true by syncNotes once a sync request is handed to ContentResolver; read through
     * isSyncNotes.
     */
    protected boolean mIsSyncNotes = false;

    public static final String NOTE_SYNC_RESULT_ACTION = "com.draberen.cloudsync.user_data_sync_result";

    /**
     * Callbacks for sync progress; syncNotes here calls only onSyncNotesError, with a null
     * message, when no account exists.
     */
    public static interface SyncNoteListener {
        void onSyncNotesError(String message);
        void onSyncNotesSuccesse();
        void onSyncNotesBegin();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // get application context once.
        mAppContext = getApplicationContext();

        // using a small memory cach only 5% the allocated memory for this app
        initImageLoader(getApplicationContext());
        TempFileProvider.clearCacheDir(getApplicationContext());

        Tracker.init(this);

        mWeiboShareHelper = new WeiboShareHelper(NotesApplication.this);
        // The token is read only when there is network and a current weibo user is stored.
        if (DeviceStatusUtil.checkNet(getApplicationContext()) && WeiboUserManager.getInstance(getApplicationContext()).getCurrentUser() != null) {
            long nowTime = System.currentTimeMillis();
            long expTime = mWeiboShareHelper.getAccessToken().getExpiresTime();
            NotesDebug.d("NeedRefreshToken:" + nowTime + "   exp: " + expTime);
            // Both values are epoch milliseconds, so a token whose expiry has already passed is
            // refreshed.
            if (expTime < nowTime) {
                mWeiboShareHelper.refreshCurrentToken();
            }
        }

        registerActivityLifecycleCallbacks(this);

        ToolsUtil.getAttImageStorageFolder();
    }

    /**
     * get the {@Link Context} of this application.
     *
     * @return
     */
    public static Context getNotesContext() {
        return mAppContext;
    }

    @SuppressWarnings("deprecation")
    public static void initImageLoader(Context context) {
        // Null placeholders mean nothing is shown while loading, for empty URIs or on failure;
        // images are cached in memory only, never on disk, and EXIF orientation is honored.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(null) // resource id or drawable
        .showImageForEmptyUri(null)
        .showImageOnFail(null)
        .cacheInMemory(true)
        .cacheOnDisk(false)
        .considerExifParams(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .build();
        int width = context.getResources().getInteger(R.integer.share_weibo_image_item_max_width);
        int height = context.getResources().getInteger(R.integer.share_weibo_image_item_max_height);
        // LIFO serves the most recently requested image first; cached bitmaps are capped at the
        // width and height read from resources, and only one size per image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .defaultDisplayImageOptions(defaultOptions)
        .denyCacheImageMultipleSizesInMemory()
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .memoryCacheSizePercentage(DEFAULT_MEM_CACHE_PERCENT)
        .memoryCacheExtraOptions(width, height)
        .imageDecoder(new ImageLoaderDecoder(false)) // for exif informations
        .build();

        ImageLoader.getInstance().init(config);
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    public void onActivityStarted(Activity activity) {
      mNotesApplicationHasStop = false;
    }

    public void onActivityResumed(Activity activity) {

    }

    public void onActivityPaused(Activity paramActivity) {

    }

    public void onActivityStopped(Activity activity) {
      mNotesApplicationHasStop = true;
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * true if all the activities has stopped, otherwise ,false.
     * @return
     */
    public boolean applicationHasStop() {
      return mNotesApplicationHasStop;
    }
    public void syncNotes(SyncNoteListener listener) {
        Bundle extras = new Bundle();
        // Manual and expedited flags ask the sync framework to run the request now rather than on
        // its own schedule.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        String accountType = "com.draberen.notes.account";
        String authority = "com.draberen.notes.notesinfo";
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        // Only the first account of the type is synced; with none, a non-null listener gets
        // onSyncNotesError(null) and the flag is left as it was.
        if (accounts.length == 0) {
            if (listener != null) {
                listener.onSyncNotesError(null);
            }
        } else {
            mIsSyncNotes = true;
            ContentResolver.requestSync(accounts[0], authority, extras);
        }
    }

    public boolean isSyncNotes(){
        return mIsSyncNotes;
    }

}

/*
 * Shows user feedback through one reused toast and through system notifications for share progress
 * and for saving a note as an image. All share states use one notification id, so the in-progress
 * notice is replaced by the success or failure notice, and those two clear themselves after three
 * seconds through a static Handler. The saved-image notice uses the next id and clears the same
 * way. All static state is built when the class loads, from NotesApplication's context, so that
 * context must exist before first use.
 */
package com.mitara.notes.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.mitara.notes.NotesApplication;
import com.mitara.notes.R;

public class UINotifyUtils {

    public static final int WEIBO_NOTIFICATION_ID = 4096;
    public static final int SAVE_NOTE_2_PIC_ID = WEIBO_NOTIFICATION_ID+1;
    /**
     * Created at class load with no Looper argument, so it binds to the loading thread's Looper
     * and throws if that thread has none; the delayed cancels run on that thread.
     */
    private static Handler mHandler = new Handler();

   /**
    * Despite its name, each constant selects a notification in showToastForShare, not a toast.
    */
   public enum SHARE_TOAST { SHAREING , SHARED_SUCCESS , SHARED_FAILED , LONG_WEIBO_SHARED_FAILED}

    private static final Context APPCONTEXT = NotesApplication.getNotesContext();
    private static NotificationManager notificationManager = (NotificationManager)APPCONTEXT
            .getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * One Toast is reused for every message, so a new message replaces the text of one already
     * showing instead of queuing another.
     */
    private static Toast mToast = Toast.makeText(APPCONTEXT, "", Toast.LENGTH_SHORT);
    public static void showToast(String msg) {
        mToast.setText(msg);
        mToast.show();
    }

    public static void showToast(int resId) {
        mToast.setText(resId);
        mToast.show();
    }

    /**
     * Maps a share state to its notification; errorCode is read only for the two failure states,
     * and a null state throws from the switch.
     */
    public static void showToastForShare(SHARE_TOAST toast,String errorCode) {
        switch (toast) {
            case SHAREING:
                showSharingNotify();
                break;
            case SHARED_FAILED:
                showFailedNotify(false,errorCode);
                break;
            case LONG_WEIBO_SHARED_FAILED:
                showFailedNotify(true,errorCode);
                break;
            case SHARED_SUCCESS:
                showSuccessNotify();
                break;
        }
    }

    private static void showFailedNotify(boolean isLongWeibo,String errorCode) {
        String failedMsg = null;
        if(isLongWeibo){
            failedMsg = APPCONTEXT.getString(R.string.sinaweibo_long_share_failed);
        }else {
            failedMsg = APPCONTEXT.getString(R.string.sinaweibo_share_failed);
        }
        // For example, errorCode "42" gives the failure text followed by " ErrorCode:42"; a null
        // or empty code adds nothing.
        if(!TextUtils.isEmpty(errorCode))  failedMsg = failedMsg + " ErrorCode:"+errorCode;
        Notification.Builder builder = new Notification.Builder(APPCONTEXT)
                .setTicker(failedMsg).setContentTitle(failedMsg)
                .setOnlyAlertOnce(true).setAutoCancel(true).setSmallIcon(R.drawable.stat_failed).setOngoing(false);
        Notification notification = builder.build();
        final NotificationManager notificationManager = (NotificationManager)APPCONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(WEIBO_NOTIFICATION_ID, notification);
        // The delayed cancel acts on the id, so it removes whatever notification holds that id
        // after 3000 ms, including a newer one posted under it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationManager.cancel(WEIBO_NOTIFICATION_ID);
            }

        }, 3000);
    }

    private static void showSuccessNotify() {
        Notification.Builder builder = new Notification.Builder(APPCONTEXT)
                .setTicker(APPCONTEXT.getString(R.string.sinaweibo_share_success)).setContentTitle(APPCONTEXT.getString(R.string.sinaweibo_share_success))
                .setOnlyAlertOnce(true).setAutoCancel(true).setSmallIcon(R.drawable.stat_done).setOngoing(false);
        Notification notification = builder.build();
        notificationManager.notify(WEIBO_NOTIFICATION_ID, notification);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationManager.cancel(WEIBO_NOTIFICATION_ID);
            }

        }, 3000);
    }

    /**
     * Unlike the success and failure notices, this one gets no delayed cancel; it stays until a
     * later share notice replaces it or cancleSendingNotify removes it.
     */
    private static void showSharingNotify() {
        Notification.Builder builder = new Notification.Builder(APPCONTEXT)
                .setTicker(APPCONTEXT.getString(R.string.sinaweibo_shareing)).setContentTitle(APPCONTEXT.getString(R.string.sinaweibo_shareing))
                .setOnlyAlertOnce(true).setAutoCancel(true).setSmallIcon(R.drawable.stat_send).setOngoing(false);
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager)APPCONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(WEIBO_NOTIFICATION_ID, notification);
    }

    /**
     * Uses its own id, so it neither replaces nor is cancelled by the share notices; its text
     * depends on ToolsUtil's device check.
     */
    public static void showSaveSuccessNotify() {
        Notification.Builder builder = new Notification.Builder(APPCONTEXT);
        if (ToolsUtil.isSmartisan()) {
            builder.setTicker(APPCONTEXT.getString(R.string.long_length_weibo_stored_in_gallery_smartisan))
                    .setContentTitle(APPCONTEXT.getString(R.string.long_length_weibo_stored_in_gallery_smartisan));
        } else {
            builder.setTicker(APPCONTEXT.getString(R.string.long_length_weibo_stored_in_gallery))
                    .setContentTitle(APPCONTEXT.getString(R.string.long_length_weibo_stored_in_gallery));
        }
        builder.setOnlyAlertOnce(true)
                .setAutoCancel(true).setSmallIcon(R.drawable.stat_save).setOngoing(false);
        Notification notification = builder.build();
        final NotificationManager notificationManager = (NotificationManager)APPCONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(SAVE_NOTE_2_PIC_ID, notification);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationManager.cancel(SAVE_NOTE_2_PIC_ID);
            }

        }, 3000);
    }

    public static void cancleSendingNotify() {
        NotificationManager notificationManager = (NotificationManager)APPCONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(WEIBO_NOTIFICATION_ID);
    }
}

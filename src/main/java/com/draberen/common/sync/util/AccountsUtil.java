/*
 * Handles the account avatar and a verification icon as PNG files on local storage. The avatar can
 * be loaded and drawn as a masked circle in an ImageView, saved from a bitmap, encoded to bytes,
 * or downloaded from a URL. Downloads report through listener callbacks: a finished avatar records
 * the MD5 of its bytes with the account manager, and a failed one deletes the file and clears that
 * value. The static sDownloadingAvatar flag stops a second avatar download from starting while one
 * is running.
 */
package com.draberen.common.sync.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.draberen.common.accounts.SmartisanAccountManager;
import com.draberen.common.sync.R;
import com.draberen.common.sync.http.download.CommonDownloadExcutor;
import com.draberen.common.sync.http.download.DownloadExcutor.DownloadProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class AccountsUtil{
    private static final String TAG = "CloudSyncAccountsUtil";
    
    /**
     * Set just before a download starts and cleared in onError and onCompleted; while it is true,
     * downloadAccountAvatar returns at once.
     */
    private static boolean sDownloadingAvatar = false;
    
    /**
     * Falls back to the bundled default header when no avatar file can be decoded. The bitmap is
     * then cut to a circle, covered with the mask drawable, and set as the view's background.
     */
    public static void setAccountAvatar(ImageView header,Context context) {
        Bitmap bmp = getAccountsPhoto(context);
        if (null == bmp) {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.common_default_header);
        }
        Bitmap tmp = com.draberen.common.sync.util.CommonUtil.getCircleBitmap(bmp);
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.common_mask);
        header.setBackgroundDrawable(new BitmapDrawable(com.draberen.common.sync.util.CommonUtil.getMaskedBitmap(tmp, mask)));
    }
    
    /**
     * First deletes the file named by the account's stored photo MD5, if there is one, then writes
     * the bitmap as avatar.png in the files directory. Any exception makes the method return null
     * instead of the file.
     */
    public static CloudSyncFile saveAccountsPhoto(Context context, Bitmap bitmap) {
        CloudSyncFile file = null;
        try {
            
            // first delete the old photo
            String oldPhotoName = SmartisanAccountManager.getInstance(context).getAccount().getPhotoMd5();
            if (!TextUtils.isEmpty(oldPhotoName)) {
                file = new CloudSyncFile(context.getFilesDir() + "/" + oldPhotoName);
                if (file.exists()) {
                    file.delete();
                }
            }

            file = new CloudSyncFile(context.getFilesDir() + "/avatar.png");
            file.createNewFile();

            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }
    
    /**
     * Returns null when avatar.png is absent or cannot be decoded.
     */
    public static Bitmap getAccountsPhoto(Context context) {
        Bitmap bmp = null;
        File file = new File(context.getFilesDir() + "/avatar.png");
        if (file.exists()) {
            bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return bmp;
    }
    
    /**
     * Encodes to PNG in memory; a null bitmap gives null rather than an empty array.
     */
    public static byte[] getAccountsPhotoFileBytes(Bitmap bmp) {
        byte[] photoBytes = null;
        if(bmp == null){
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        photoBytes = baos.toByteArray();
        return photoBytes;
    }
    
    /**
     * An empty URL returns at once, and so does a call made while an avatar download is in
     * progress.
     */
    public static void downloadAccountAvatar(final Context context,String downloadUrl) {
        com.draberen.common.sync.util.CommonUtil.log(TAG,"downloadAccountAvatar() url=" + downloadUrl+"sDownloadingAvatar = "+sDownloadingAvatar);
        if (TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        if (sDownloadingAvatar) {
            return;
        }
		try {
            sDownloadingAvatar = true;
            CommonDownloadExcutor downloader = new CommonDownloadExcutor();
            // The file is written under CommonUtil's download path, not the files directory that
            // saveAccountsPhoto and getAccountsPhoto use.
            String localPath = com.draberen.common.sync.util.CommonUtil.getDownloadPath(context)+"/avatar.png";
            downloader.startDownloadFile(downloadUrl, localPath, new DownloadProgressListener() {
                
                @Override
                public void onStop(CloudSyncFile f) {
                }
                
                @Override
                public void onStart(CloudSyncFile f) {
                }
                
                @Override
                public void onProgress(CloudSyncFile f) {
                }
                
                @Override
                public void onPause(CloudSyncFile f) {
                }
                
                @Override
                public void onError(CloudSyncFile f) throws Exception {
                    com.draberen.common.sync.util.CommonUtil.log(TAG,"onError()");
                    sDownloadingAvatar = false;
                    if (f.exists()) {
                        f.delete();
                    }
                    SmartisanAccountManager.getInstance(context).updatePhoto("");
                }
                
                @Override
                public void onCompleted(CloudSyncFile f) {
                    com.draberen.common.sync.util.CommonUtil.log(TAG,"onCompleted()");
                    sDownloadingAvatar = false;
                    SmartisanAccountManager.getInstance(context).updatePhoto(com.draberen.common.sync.util.CommonUtil.getPhotoMD5(f.toByteArray()));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            
        }
        
        
    }
    
    /**
     * download icon for account verification
     */
    public static void downloadAccountVerificationIcon(final Context context, String downloadUrl) {
        // This method has no in-progress guard, so each call starts a fresh download into
        // verification.png in the files directory. A failed download, or an exception while
        // starting one, deletes that file through CommonUtil.deleteNativePhotoFile.
        com.draberen.common.sync.util.CommonUtil.log(TAG, "downloadAccountVerificationIcon()");
        CommonDownloadExcutor downloader = new CommonDownloadExcutor();
        String localPath = context.getFilesDir() + "/verification.png";
        try {
            downloader.startDownloadFile(downloadUrl, localPath, new DownloadProgressListener() {
                
                @Override
                public void onStop(CloudSyncFile f) {
                }
                
                @Override
                public void onStart(CloudSyncFile f) {
                }
                
                @Override
                public void onProgress(CloudSyncFile f) {
                }
                
                @Override
                public void onPause(CloudSyncFile f) {
                }
                
                @Override
                public void onError(CloudSyncFile f) throws Exception {
                    com.draberen.common.sync.util.CommonUtil.log(TAG, "onError()");
                    com.draberen.common.sync.util.CommonUtil.deleteNativePhotoFile(context, "verification.png");
                }
                
                @Override
                public void onCompleted(CloudSyncFile f) {
                    com.draberen.common.sync.util.CommonUtil.log(TAG, "onCompleted()");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            com.draberen.common.sync.util.CommonUtil.deleteNativePhotoFile(context, "verification.png");
        }
    }
    
    /**
     * Returns the icon file only when it exists, otherwise null.
     */
    public static File getAccountVerificationIcon(Context context) {
        File verificationIcon = null;
        File file = new File(context.getFilesDir() + "/verification.png");
        if (file.exists()) {
            verificationIcon = file;
        }
        return verificationIcon;
    }
}

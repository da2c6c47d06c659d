/*
 * Handles the account avatar and a verification icon as local PNG files, like AccountsUtil, but
 * reaches the account through a cached account manager. Saving, loading and downloading the avatar
 * all use CommonUtil's download path, while the verification icon stays in the files directory.
 * Avatar downloads report through listener callbacks: success records the MD5 of the downloaded
 * bytes with the manager, and failure deletes the file and clears that value. Unlike AccountsUtil,
 * no flag stops overlapping avatar downloads.
 */
package com.draberen.common.sync.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.draberen.common.accounts.SmartisanAccount;
import com.draberen.common.accounts.SmartisanAccountManager;
import com.draberen.common.sync.R;
import com.draberen.common.sync.http.download.CommonDownloadExcutor;
import com.draberen.common.sync.http.download.DownloadExcutor.DownloadProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class CloudSyncAccountsUtil{
    private static final String TAG = "CloudSyncAccountsUtil";
    
    /**
     * Filled on the first call to getAccountsManager and never reset, so every later call reuses
     * the same instance.
     */
    private static SmartisanAccountManager sAccountManager = null;
    
    
    /**
     * Returns the current account through the cached manager.
     */
    public static SmartisanAccount getSmartisanAccount(Context context) {
        SmartisanAccount account = getAccountsManager(context).getAccount();
        return account;
    }
    
    
    /**
     * Creates the manager on first use only; after that the context argument is ignored.
     */
    public static SmartisanAccountManager getAccountsManager(Context context) {
        if(sAccountManager == null){
            sAccountManager = SmartisanAccountManager.getInstance(context);
        }
        return sAccountManager;
    }
    
    /**
     * Falls back to the bundled default header when no avatar is stored, then cuts the bitmap to a
     * circle and applies the mask before setting it as the view's background.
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
     * Deletes the old photo named by the account's stored MD5, then writes the bitmap as
     * avatar.png. Both files live under CommonUtil's download path. Any exception makes the method
     * return null.
     */
    public static CloudSyncFile saveAccountsPhoto(Context context, Bitmap bitmap) {
        CloudSyncFile file = null;
        try {
            
            // first delete the old photo
            String oldPhotoName = getSmartisanAccount(context).getPhotoMd5();
            if (!TextUtils.isEmpty(oldPhotoName)) {
                file = new CloudSyncFile(com.draberen.common.sync.util.CommonUtil.getDownloadPath(context) + "/"
                        + oldPhotoName);
                if (file.exists()) {
                    file.delete();
                }
            }

            file = new CloudSyncFile(com.draberen.common.sync.util.CommonUtil.getDownloadPath(context) + "/avatar.png");
            // createNewFile does nothing when the file already exists; the FileOutputStream below
            // still truncates it before writing.
            file.createNewFile();

            FileOutputStream out = new FileOutputStream(file);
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
     * Reads from the same download path that downloadAccountAvatar writes to, so a finished
     * download is picked up here. Returns null when the file is absent or cannot be decoded.
     */
    public static Bitmap getAccountsPhoto(Context context) {
        Bitmap bmp = null;
        File file = new File(com.draberen.common.sync.util.CommonUtil.getDownloadPath(context) + "/avatar.png");
        if (file.exists()) {
            bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return bmp;
    }
    
    /**
     * Encodes to PNG in memory; a null bitmap gives null.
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
     * Only an empty URL stops the call; a second call while one download is running starts another
     * download to the same path.
     */
    public static void downloadAccountAvatar(final Context context,String downloadUrl) {
        com.draberen.common.sync.util.CommonUtil.log(TAG,"downloadAccountAvatar() url=" + downloadUrl);
        if (TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        
		try {
            CommonDownloadExcutor downloader = new CommonDownloadExcutor();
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
                    if (f.exists()) {
                        f.delete();
                    }
                    getAccountsManager(context).updatePhoto("");
                }
                
                @Override
                public void onCompleted(CloudSyncFile f) {
                    // Stores the MD5 of the downloaded bytes, so the stored value follows the
                    // image content.
                    com.draberen.common.sync.util.CommonUtil.log(TAG,"onCompleted()");
                    CloudSyncAccountsUtil.getAccountsManager(context).updatePhoto(com.draberen.common.sync.util.CommonUtil.getPhotoMD5(f.toByteArray()));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            
        }
        
        
    }
    
    /**
     * Each call downloads into verification.png in the files directory. A failure, or an exception
     * while starting, deletes that file through CommonUtil.deleteNativePhotoFile.
     */
    public static void downloadAccountVerificationIcon(final Context context, String downloadUrl) {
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

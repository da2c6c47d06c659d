/*
 * Reacts to the download-complete broadcast. It acts only on the download id that ApkUpdater saved
 * in UpdateSharedPreference, clears that id so the same download is not handled twice, then opens
 * the file with ACTION_VIEW and the APK MIME type.
 */
package com.draberen.updater;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the installer when the APK download that ApkUpdater started is complete.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Constants.DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        UpdateSharedPreference preference = UpdateSharedPreference.getInstance(context);
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // -1 is both the default for a missing extra and the cleared value, so an absent id, a
        // repeat broadcast or another app's download ends here.
        if (id == -1 || id != preference.getDownloadId()) {
            return;
        }
        preference.setDownloadId(-1);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // null when the download failed
        Uri apk = dm.getUriForDownloadedFile(id);
        if (apk != null) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apk, ApkUpdater.APK_MIME_TYPE);
            // NEW_TASK is needed because a receiver's context is not an activity; the read grant
            // lets the installer open the downloaded file's content URI.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        }
    }
}

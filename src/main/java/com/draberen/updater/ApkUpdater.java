package com.draberen.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Checks the update server for a newer version of this app, offers it in a dialog and downloads
 * the APK through DownloadManager; DownloadCompleteReceiver starts the installer when it is done.
 * The update info is a JSON object, for example
 * {"versionCode": 2, "versionName": "2.0", "url": "http://downloads.example/notes/notes-2.0.apk"}.
 * The automatic check runs at most once per Constants.UPDATE_CHECK_GAP and says nothing; the
 * manual one runs whenever asked and reports every outcome.
 */
public class ApkUpdater {
    private static final String TAG = "ApkUpdater";

    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private static final String KEY_VERSION_CODE = "versionCode";
    private static final String KEY_VERSION_NAME = "versionName";
    private static final String KEY_URL = "url";

    private Context mContext;
    private String mUpdateInfoUrl;
    private boolean mManual;
    /**
     * The text must take the version name as its one format argument.
     */
    private int mVersionMessageResId = R.string.check_update_message;
    private UpdateSharedPreference mPreference;

    public ApkUpdater(Context context, String updateInfoUrl, boolean manual) {
        mContext = context;
        mUpdateInfoUrl = updateInfoUrl;
        mManual = manual;
        mPreference = UpdateSharedPreference.getInstance(context);
    }

    /**
     * The dialog text: a format string that takes the new version's name.
     */
    public void setVerisonMessage(int resId) {
        mVersionMessageResId = resId;
    }

    public void checkUpdate() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no network the automatic check leaves quietly without recording a check time, so
        // the next call tries again.
        if (info == null || !info.isConnected()) {
            if (mManual) {
                showToast(R.string.no_network);
            }
            return;
        }
        if (!mManual) {
            if (!mPreference.needCheckUpdate()) {
                return;
            }
            // The time is recorded before the request, so a failed automatic check still waits the
            // full gap before the next try.
            mPreference.setLastCheckTime(System.currentTimeMillis());
        }
        new CheckTask().execute();
    }

    /**
     * Fetches and validates off the main thread; onPostExecute hands the result back on the main
     * thread.
     */
    private class CheckTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Returns the update info, or null when it can't be had or is not valid.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            InputStream is = new HttpGetData().executeHttpGetWithRetry(mUpdateInfoUrl);
            // A null stream means no info could be fetched.
            if (is == null) {
                return null;
            }
            try {
                // The "\\A" delimiter makes next() return the whole stream as one token; an empty
                // stream gives "", which JSONObject rejects, so the catch is reached.
                Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
                JSONObject info = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                // Only APKs from the update host are downloaded.
                if (info.has(KEY_VERSION_CODE)
                        && Constants.APK_HOST_NAME.equals(Uri.parse(info.optString(KEY_URL)).getHost())) {
                    return info;
                }
            } catch (Exception e) {
                // Any read or parse failure counts as no info.
                Log.w(TAG, "bad update info", e);
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject info) {
            onUpdateInfo(info);
        }
    }

    private void onUpdateInfo(JSONObject info) {
        if (info == null) {
            if (mManual) {
                showToast(R.string.check_update_fail);
            }
            return;
        }
        // optInt gives 0 for a missing or non-numeric value, and 0 is never newer than an
        // installed version.
        int versionCode = info.optInt(KEY_VERSION_CODE);
        // A version equal to or older than the installed one is not an update.
        if (versionCode <= getInstalledVersionCode()) {
            mPreference.update(false);
            if (mManual) {
                showToast(R.string.no_updated_version);
            }
            return;
        }
        mPreference.update(true);
        // A version not offered before is offered again even if an older one was declined.
        if (versionCode > mPreference.getVersion()) {
            mPreference.setVersion(versionCode);
            mPreference.showDialog(true);
        }
        // The dialog needs an activity window; the automatic check from the application only
        // records that an update exists.
        if ((mManual || mPreference.needShowDialog()) && mContext instanceof Activity
                && !((Activity) mContext).isFinishing()) {
            // A manual check shows the dialog even for a version that was declined before.
            showUpdateDialog(info.optString(KEY_VERSION_NAME), info.optString(KEY_URL));
        }
    }

    private int getInstalledVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Only a fallback for the app's own package; with 0, any offered version counts as
            // newer.
            return 0;
        }
    }

    private void showUpdateDialog(String versionName, final String apkUrl) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.check_update)
                .setMessage(mContext.getString(mVersionMessageResId, versionName))
                .setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(apkUrl);
                    }
                })
                .setNegativeButton(R.string.update_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Not offered again by the automatic check until a newer version comes.
                        mPreference.showDialog(false);
                    }
                })
                .show();
    }

    private void download(String apkUrl) {
        DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        // Overrides the type the server sends, so the finished file is treated as an APK.
        request.setMimeType(APK_MIME_TYPE);
        // The download id is stored so the finished download can be told apart from other
        // downloads.
        mPreference.setDownloadId(dm.enqueue(request));
    }

    private void showToast(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }
}

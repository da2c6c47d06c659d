/*
 * Turns one report into a zip in the cache's feedback folder, stores its path on the report, then
 * hands the report and this worker to a new ReportSender. onUploadFinished ends the report: it
 * deletes the zip, posts a success or failure notification and tells the service to count this
 * worker out. The zip has to exist before the send, because the report carries its path. A report
 * whose zip cannot be written ends as FAILED without any send.
 */
package com.draberen.feedbackhelper.upload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.draberen.feedbackhelper.R;
import com.draberen.feedbackhelper.utils.ComplainReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends one report through ReportSender and tells the user how it ended. The report's log file (a zip of the
 * description and the screenshots) is made first and goes once the report has ended.
 */
public class UploadWorker {

    public enum Result {
        SUCCESSFUL, FAILED
    }

    private static final String TAG = "BugReportUploadWorker";
    private static final String CHANNEL_ID = "feedback_upload";

    /**
     * The service is both the Context for files, content and notifications and the counter: each
     * onUploadFinished lowers its running count by one, and it stops itself when that count
     * reaches zero.
     */
    private final ReliableUploader mUploader;
    private final ComplainReport mReport;
    private final int mId;

    public UploadWorker(ReliableUploader uploader, ComplainReport report, int id) {
        mUploader = uploader;
        mReport = report;
        // The start id from onStartCommand is used as the notification id, so each report gets its
        // own notification under the shared tag.
        mId = id;
    }

    public void start() {
        try {
            // The path is stored before the send so that onUploadFinished can find and delete the
            // zip once the report ends.
            mReport.setLogPath(writeLog().getAbsolutePath());
        } catch (IOException e) {
            Log.w(TAG, "cannot write the report's log", e);
            onUploadFinished(Result.FAILED);
            return;
        }
        new ReportSender(mUploader, this).sendReport(mReport);
    }

    /**
     * Runs whatever the outcome, and skips the delete while no log path has been stored.
     */
    public void onUploadFinished(Result result) {
        if (mReport.getLogPath() != null) {
            new File(mReport.getLogPath()).delete();
        }
        showNotification(result == Result.SUCCESSFUL
                ? R.string.report_success_notification : R.string.report_failed_notification);
        mUploader.onWorkerFinished();
    }

    private File writeLog() throws IOException {
        File dir = new File(mUploader.getCacheDir(), "feedback");
        dir.mkdirs();
        // Named by the report's creation time in milliseconds, for example a time of 12345 gives
        // report_12345.zip.
        File log = new File(dir, "report_" + mReport.getTime() + ".zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(log));
        try {
            zip.putNextEntry(new ZipEntry("description.txt"));
            // The first entry holds the description and the email, one per line, so the zip has
            // this entry even when there are no screenshots.
            zip.write((mReport.getDescription() + "\n" + mReport.getEmail() + "\n").getBytes("UTF-8"));
            ArrayList<String> shots = mReport.getScreenShots();
            for (int i = 0; i < shots.size(); i++) {
                // Each screenshot string is parsed as a Uri and read through the ContentResolver;
                // a shot that cannot be opened throws an IOException, and start then ends the
                // whole report as FAILED.
                InputStream in = mUploader.getContentResolver().openInputStream(Uri.parse(shots.get(i)));
                try {
                    // The index prefix keeps entry names distinct when two Uris end in the same
                    // segment, for example screenshot_0_a.png and screenshot_1_a.png.
                    zip.putNextEntry(new ZipEntry("screenshot_" + i + "_" + Uri.parse(shots.get(i)).getLastPathSegment()));
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0;) {
                        zip.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            zip.close();
        }
        return log;
    }

    private void showNotification(int textId) {
        Context context = mUploader;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist from API 26 on, and creating an existing channel id again only updates
        // it, so doing this for every notification is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.user_feedback), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The icon follows the text id: only the success text gets the upload-done icon, and any
        // other id shows the error icon.
        builder.setSmallIcon(textId == R.string.report_success_notification
                ? android.R.drawable.stat_sys_upload_done : android.R.drawable.stat_notify_error)
                .setContentTitle(context.getString(R.string.user_feedback))
                .setContentText(context.getString(textId))
                .setAutoCancel(true);
        // The tag plus the start id identify the notification, so a later report with a different
        // start id adds its own instead of replacing this one.
        nm.notify(CHANNEL_ID, mId, builder.build());
    }
}

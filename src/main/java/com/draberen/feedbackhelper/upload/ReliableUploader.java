package com.draberen.feedbackhelper.upload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.draberen.feedbackhelper.utils.ComplainReport;

/**
 * Sends the reports the feedback screen hands over (a ComplainReport in EXTRA_REPORT), one UploadWorker each.
 * ReportSender answers on the thread that built it, so the workers run here on the main thread. The service stops
 * once every report it was given has ended.
 */
public class ReliableUploader extends Service {

    public static final String EXTRA_REPORT = "report";

    private int mRunning;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (a restart after the process died) or one without a report starts nothing;
        // the service then stops only if no worker is still running.
        ComplainReport report = intent == null ? null
                : (ComplainReport) intent.getSerializableExtra(EXTRA_REPORT);
        if (report != null) {
            // Counted before start(), which can end at once and call onWorkerFinished when the log
            // can't be written; counting afterwards would let the count drop below zero.
            mRunning++;
            new UploadWorker(this, report, startId).start();
        } else if (mRunning == 0) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Called once per worker on the main thread; the last one to end stops the service.
     */
    void onWorkerFinished() {
        if (--mRunning == 0) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

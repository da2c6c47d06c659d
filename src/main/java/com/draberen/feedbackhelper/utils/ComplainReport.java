package com.draberen.feedbackhelper.utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One problem report as the feedback screen builds it and ReliableUploader sends it (it travels in an Intent).
 * The upload id is set by ReportSender once the server has given the report a ticket.
 */
public class ComplainReport implements Serializable {

    /**
     * Pinned so a report written into an Intent still reads back after compatible changes to the
     * fields.
     */
    private static final long serialVersionUID = 1L;

    private String mDescription;
    private String mEmail;
    private ArrayList<String> mScreenShots;
    private String mAppName;
    private String mPackageName;
    private long mTime;
    /**
     * The log path and upload id are empty at construction and filled in while the report is being
     * sent.
     */
    private String mLogPath;
    private String mUploadId;

    /**
     * @param screenShots the pictures' Uri strings
     */
    public ComplainReport(String description, String email, ArrayList<String> screenShots,
            String appName, String packageName) {
        mDescription = description;
        mEmail = email;
        mScreenShots = screenShots;
        mAppName = appName;
        mPackageName = packageName;
        // Milliseconds since the epoch; it names the log file and goes to the server as "time".
        mTime = System.currentTimeMillis();
    }

    public String getDescription() {
        return mDescription;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * The list itself, not a copy; JsonData and UploadWorker call size() on it, so it must not be
     * null.
     */
    public ArrayList<String> getScreenShots() {
        return mScreenShots;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public long getTime() {
        return mTime;
    }

    /** Absolute path of the report's log file (made by UploadWorker before the first send). */
    public String getLogPath() {
        return mLogPath;
    }

    public void setLogPath(String logPath) {
        mLogPath = logPath;
    }

    /** "UploadID:<tid>" once the server has answered, else null. */
    public String getUploadId() {
        return mUploadId;
    }

    /** Sets the upload id (ReportSender calls it by this name). */
    public void smartisanloadId(String uploadId) {
        mUploadId = uploadId;
    }
}

package com.draberen.feedbackhelper.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.draberen.feedbackhelper.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON bodies sent to the report server.
 */
public class JsonData {

    /** Body of POST /report: what the user wrote and what the report is about. */
    public static JSONObject toCreateReportRequest(Context context, ComplainReport report)
            throws JSONException {
        JSONObject obj = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null field is left out of the
        // body rather than sent as null.
        obj.put("description", report.getDescription());
        obj.put("email", report.getEmail());
        obj.put("app_name", report.getAppName());
        obj.put("package_name", report.getPackageName());
        try {
            // The version installed on this device of the package the report is about.
            obj.put("app_version", context.getPackageManager()
                    .getPackageInfo(report.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // A report about another app's package: no version to give.
        }
        obj.put("sdk_name", context.getString(R.string.feedback_sdk_name));
        obj.put("sdk_version", context.getString(R.string.feedback_sdk_version));
        obj.put("type", context.getString(R.string.type_user));
        obj.put("model", Build.MODEL);
        obj.put("os_version", Build.VERSION.RELEASE);
        // The same value the log file is named by.
        obj.put("time", report.getTime());
        // Only the count is sent here; the pictures themselves go into the log zip.
        obj.put("screenshots", report.getScreenShots().size());
        return obj;
    }
}

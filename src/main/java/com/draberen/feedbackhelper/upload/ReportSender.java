/*
 * Uploads a complaint report in two stages over Volley: a JSON POST of the structured report,
 * whose response yields a ticket id, then a multipart PUT of the report's log file to a URL ending
 * in that id. The first constructor call creates both static queues, and later instances share
 * them. The plain queue carries the JSON post and the multipart queue carries the file. Every
 * outcome becomes a Message to one Handler, which resends the whole report after a failure a
 * bounded number of times and then tells the UploadWorker the final result.
 */
package com.draberen.feedbackhelper.upload;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.draberen.feedbackhelper.utils.ComplainReport;
import com.draberen.feedbackhelper.utils.DeviceID;
import com.draberen.feedbackhelper.utils.JsonData;
import com.draberen.feedbackhelper.utils.MultiPartStack;
import com.draberen.feedbackhelper.utils.MultiPartStringRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportSender {

	String TAG = "BugReportReportSender";
	public static RequestQueue reportQueue = null;
	public static RequestQueue fileQueue = null;
	private String reportUrl = "https://reports.example/v2/api/report";
	private String fileUrl = "https://reports.example/v2/api/log?tid=";
	Context context;
	private String uid;
	private int userType;
	private UploadWorker mUpWorker;

	public ReportSender(ReliableUploader mReliableUploader, UploadWorker worker) {

		context = mReliableUploader.getBaseContext();
		// 获取设备ID
		DeviceID instance = DeviceID.getInstance();
		// The device id is sent as the X-deviceid header on both the JSON and the file request.
		uid = instance.getId(context);
		if (reportQueue == null)
			reportQueue = Volley.newRequestQueue(context);
		if (fileQueue == null)
			fileQueue = Volley.newRequestQueue(context, new MultiPartStack());
		this.mUpWorker = worker;
	}

	/*
	 * 1. Struct Data 2. upload file
	 */
	public void sendReport(ComplainReport info) {

		try {
			// If building the JSON body fails, the failure goes through the same retry path as a
			// network failure.
			postData(reportQueue, reportUrl, info);
		} catch (JSONException e) {
			sendMsg(-1, info);
		}

	}

	private void postData(RequestQueue queue, String url,
			final ComplainReport report) throws JSONException {

		JSONObject jsonBodyObj = JsonData.toCreateReportRequest(context, report);
		JsonObjectRequest objRequest = new JsonObjectRequest(
				JsonObjectRequest.Method.POST, url, jsonBodyObj,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject obj) {
						try {
							Log.i(TAG, "Struct Data response");
							// The ticket id from this response completes the file URL, so the file
							// upload can only start after the JSON post succeeds.
							int tid = getReporttid(report, obj);
							String fileUrlAddId = fileUrl + tid;
							putFile(fileQueue, fileUrlAddId, report);
						} catch (JSONException e) {
							sendMsg(-1, report);
						}

					}

				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						sendMsg(-1, report);
					}

				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("content-type", "application/json");
				headers.put("X-deviceid", uid);
				headers.put("X-product", Build.MODEL);
				headers.put("X-usertype", String.valueOf(userType));
				return headers;
			}

		};

		objRequest.setTag("obj");
		queue.add(objRequest);
		queue.start();

	}

	private int getReporttid(final ComplainReport cReport, JSONObject obj)
			throws JSONException {
		int rTid;
		// The id is cached on the report as "UploadID:<tid>". A retried report that already holds,
		// for example, "UploadID:42" reuses 42 instead of reading the new response's data.tid.
		if (cReport.getUploadId() == null) {
			rTid = obj.getJSONObject("data").getInt("tid");
			cReport.smartisanloadId("UploadID:" + rTid);
		} else {
			if (cReport.getUploadId().contains("UploadID:")) {
				rTid = Integer.parseInt(cReport.getUploadId().split(":")[1]);
			} else {
				rTid = obj.getJSONObject("data").getInt("tid");
				cReport.smartisanloadId("UploadID:" + rTid);
			}

		}
		return rTid;
	}

	private void putFile(RequestQueue queue, String url,
			final ComplainReport report) {

		String filePath = report.getLogPath();
		Map<String, File> files = new HashMap<String, File>();
		// The report's log file is sent as the multipart part named "Log-File".
		files.put("Log-File", new File(filePath));
		Listener<String> mResonseListenerString = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, "File response");
				sendMsg(1, report);
			}
		};

		ErrorListener mErrorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null) {
					if (error.networkResponse != null) {
						// The server's response body, when present, is logged before the failure
						// is reported.
						Log.i(TAG, " error " + new String(error.networkResponse.data));
					}
					sendMsg(-1, report);
				}
			}
		};

		MultiPartStringRequest multiPartRequest = putUploadFileRequest(url,
				files, null, mResonseListenerString, mErrorListener, null);
		queue.add(multiPartRequest);

	}

	private MultiPartStringRequest putUploadFileRequest(String uri,
			final Map<String, File> files, final Map<String, String> params,
			Listener<String> responseListener, ErrorListener errorListener,
			Object tag) {
		// This returns null without a URL or a success listener; putFile always passes both.
		if (uri == null || responseListener == null) {
			return null;
		}
		MultiPartStringRequest stringRequest = new MultiPartStringRequest(
				Request.Method.PUT, uri, responseListener, errorListener) {

			@Override
			public Map<String, File> getFileUploads() {
				return files;
			}

			@Override
			public Map<String, String> getStringUploads() {
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("X-deviceid", uid);
				headers.put("X-product", Build.MODEL);
				headers.put("X-usertype", String.valueOf(userType));
				return headers;
			};

		};

		return stringRequest;
	}

	/**
	 * The no-argument Handler is bound to the looper of the thread that constructs the
	 * ReportSender, so each result is handled on that thread.
	 */
	Handler handler = new Handler() {

		private int count = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:// fail
				// count starts at 1, so the failures seen at counts 1, 2 and 3 each resend the
				// report. The fourth failure reports FAILED, and 0 plus the increment resets count
				// to 1 for the next report.
				if (count <= 3) {
					sendReport((ComplainReport) msg.obj);
				} else {
					mUpWorker.onUploadFinished(UploadWorker.Result.FAILED);
					count = 0;
				}
				count++;
				break;
			case 1:// success
				mUpWorker.onUploadFinished(UploadWorker.Result.SUCCESSFUL);
				// A success resets the retry budget, so the next report again gets three resends.
				count = 1;
				break;
			default:
				break;

			}

		}

	};

	private void sendMsg(int i, ComplainReport report) {
		// The report travels in msg.obj so that a failure can resend the same instance, together
		// with its cached upload id.
		Message msg = new Message();
		msg.what = i;
		msg.obj = report;
		handler.sendMessage(msg);
	}

}

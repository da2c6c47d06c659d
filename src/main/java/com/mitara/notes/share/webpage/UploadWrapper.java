/*
 * Shares a note as a web page through a chain of asynchronous HTTP calls. First it asks the server
 * which pictures are already stored, one group at a time. It then uploads the files reported
 * missing, and finally posts the title, text and markdown flag to create the share link. Each
 * callback posts a message to the internal Handler, and handleMessage picks the next step from the
 * message code and the index in arg1, so requests run one after another. The page, listener,
 * pending-file list and retry counter are instance state, so a second upload call replaces them
 * mid-run.
 */
package com.mitara.notes.share.webpage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mitara.notes.http.SecureAsyncHttpClient;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/***
 * 
 * Share web page flow <br>
 * 1、check which pictures already exist on the server<br>
 * 2、upload the missing files<br>
 * 3、create the share url from title and content<br>
 * 
 */
public class UploadWrapper {

    /**
     * One client is shared by every request below, so cancel() can abort all in-flight requests at
     * once.
     */
    private SecureAsyncHttpClient mAsyncHttpClient;
    /**
     * Base endpoint; each operation below is selected by its r= route parameter.
     */
    private static final String NOTES_SHARE_URL = "https://cloud.example/apps/note-share/index.php";
    private static final String NOTES_SHARE_URL_FILE_EXIST = NOTES_SHARE_URL + "?r=api/fileExists";
    /**
     * uploadFile appends only the file's bare name after imageName=.
     */
    private static final String NOTES_SHARE_URL_UPLOAD_FILE = NOTES_SHARE_URL + "?r=api/upload&imageName=";
    private static final String NOTES_SHARE_URL_CREATE = NOTES_SHARE_URL + "?r=api/create";
    private static final String NOTES_SHARE_URL_PUBLISH = NOTES_SHARE_URL + "?r=api/publish";
    private static final String NOTES_SHARE_URL_CANCEL = NOTES_SHARE_URL + "?r=api/cancel";

    private static final String TAG = "UploadWrapper    ";

    private WebPage mWebPage;
    /**
     * Holds the paths the existence check reported as missing, gathered across all check groups.
     * It is cleared at the start of each upload run and read by index during the upload step.
     */
    private ArrayList<String> mNeedUploadFiles = new ArrayList<String>();
    private ISmartisanAccountManager mAccountManager;
    /**
     * May be null; every notification checks it first.
     */
    private OnShareWebPageResonseHandler mOnShareWebPageResonseHandler;
    private Context mContext;

    public UploadWrapper(Context context, ISmartisanAccountManager accountManager) {
        mContext = context.getApplicationContext();
        mAsyncHttpClient = new SecureAsyncHttpClient();
        mAccountManager = accountManager;
    }

    /**
     * Handler message codes. arg1 carries the group index for CHECK_ALL_PIC and the file index for
     * CHECK_FILE_COMPLETE_START_UPLOAD_FILE.
     */
    private static final int CHECK_ALL_PIC = 8192;
    private static final int CHECK_FILE_COMPLETE_START_UPLOAD_FILE = 4096;
    private static final int UPLOAD_ALL_FILE_COMPLETE_START_CREATE_URL = 4097;
    private static final int UPLOAD_ONE_FILE_FAILED = 4098;
    private static final int USER_CANCEL = 4099;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * that thread needs a Looper. Every step transition passes through here.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CHECK_ALL_PIC:
                    // An outer list with no groups skips straight to creating the URL. A WebPage
                    // built from an empty picture list still holds one empty group, so that case
                    // sends a check request instead.
                    if (mWebPage.getCheckPicLists().isEmpty()) {
                        mHandler.sendEmptyMessage(UPLOAD_ALL_FILE_COMPLETE_START_CREATE_URL);
                        break;
                    }
                    int arg1 = msg.arg1;
                    // Example: 250 pictures make 3 groups, so arg1 values 0, 1 and 2 each send one
                    // check request, and arg1 3 moves on to uploading.
                    if (arg1 < mWebPage.getCheckPicLists().size()) {
                        checkFileExist(arg1);
                    } else {
                        if (mNeedUploadFiles != null && !mNeedUploadFiles.isEmpty()) {
                            int index = 0;
                            // Uploads start at the first missing file; with nothing missing the
                            // upload step is skipped entirely.
                            sendMsg2UploadFile(index);
                        } else {
                            mHandler.sendEmptyMessage(UPLOAD_ALL_FILE_COMPLETE_START_CREATE_URL);
                        }
                    }
                    break;
                case CHECK_FILE_COMPLETE_START_UPLOAD_FILE:
                    int index = msg.arg1;
                    // An index past the end means every missing file was uploaded. For example,
                    // with 2 missing files, index 2 arrives after index 1 succeeds and triggers
                    // URL creation.
                    if (index < mNeedUploadFiles.size()) {
                        uploadFile(index, mNeedUploadFiles.get(index));
                    } else {
                        mHandler.sendEmptyMessage(UPLOAD_ALL_FILE_COMPLETE_START_CREATE_URL);
                    }
                    break;
                case UPLOAD_ALL_FILE_COMPLETE_START_CREATE_URL:
                    // getMarkdown returns an int, which is autoboxed to the Integer parameter.
                    createShareUrl(mWebPage.getTitle(), mWebPage.getTextContent(), mWebPage.getMarkdown());
                    break;
                // Sent by cancel(). It builds a result with code -2, but the listener is called
                // only when that result reports non-null error info.
                case USER_CANCEL:
                    if (mOnShareWebPageResonseHandler != null) {
                        WebpageUploadResult upLoadResult = new WebpageUploadResult();
                        WebpageUploadResult.ErrInfo errInfo = new WebpageUploadResult.ErrInfo();
                        errInfo.setErrCode("-2");
                        errInfo.setErrString("User cancel share.");
                        if (upLoadResult.getErrInfo() != null) {
                            mOnShareWebPageResonseHandler.onFailure(upLoadResult);
                        }
                    }
                    break;
                // Reached when a file is missing, is empty, or has used up its retries. It reports
                // code -1 through onFailure, and the chain ends because no further message is
                // sent.
                case UPLOAD_ONE_FILE_FAILED:
                    if (mOnShareWebPageResonseHandler != null) {
                        WebpageUploadResult upLoadResult = new WebpageUploadResult();
                        WebpageUploadResult.ErrInfo errInfo = new WebpageUploadResult.ErrInfo();
                        errInfo.setErrCode("-1");
                        errInfo.setErrString("Upload One File Failed!");
                        upLoadResult.setErrInfo(errInfo);
                        if (upLoadResult.getErrInfo() != null) {
                            mOnShareWebPageResonseHandler.onFailure(upLoadResult);
                        }
                    }

                    break;
                default:
                    break;
            }

        }

    };

    /***
     * Start share web page
     * 
     * @param webPage
     * @param onShareWebPageResonseHandler
     */
    public void upload(WebPage webPage, OnShareWebPageResonseHandler onShareWebPageResonseHandler) {
        // Replaces any earlier page and listener. Clearing mNeedUploadFiles keeps paths from a
        // previous run out of this run's uploads.
        mWebPage = webPage;
        mOnShareWebPageResonseHandler = onShareWebPageResonseHandler;
        mNeedUploadFiles.clear();
        // The first step is queued on the handler rather than run directly.
        checkPics(0);
    }

    public void cancel() {
        if (mAsyncHttpClient != null) {
            // Passing true lets requests that are already running be interrupted, not only queued
            // ones. The user-cancel notice then goes through the handler.
            mAsyncHttpClient.cancelAllRequests(true);
            mHandler.sendEmptyMessage(USER_CANCEL);
        }
    }

    /**
     * Every request carries the device id and the account ticket. The log records only whether a
     * ticket exists, never its value.
     */
    private ArrayList<Header> builBasicHeaders() {
        ArrayList<Header> requestHeader = new ArrayList<Header>();
        String ticket = mAccountManager.getTicket();
        String deviceId = NotesUtil.readDeviceId();
        requestHeader.add(new BasicHeader("Device-Id", deviceId));
        requestHeader.add(new BasicHeader("Ticket", ticket));
        NotesDebug.d(TAG + "builBasicHeaders-requestHeader: hasTicket=" + !TextUtils.isEmpty(ticket));
        return requestHeader;
    }

    /**
     * Posts {"id": id} as JSON to the publish route. Success is only logged; failure goes to
     * onNetWorkFailure with the body text, or null when there is no body.
     */
    public void publishUrl(String id) {
        Map<String, String> urlPair = new HashMap<String, String>();
        urlPair.put("id", id);
        StringEntity entity = null;
        String jsonContent = NotesUtil.toJsonString(urlPair);
        NotesDebug.d(TAG + "publishUrl: JSON---> " + jsonContent);
        try {
            // If UTF-8 is reported unsupported, entity stays null and is passed to post as it is.
            entity = new StringEntity(jsonContent, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ArrayList<Header> requestHeaders = builBasicHeaders();
        Header[] headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        mAsyncHttpClient.post(mContext, NOTES_SHARE_URL_PUBLISH, headers, entity, "application/json;charset=UTF-8",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody);
                        NotesDebug.d(TAG + "publishUrl success: " + response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable arg3) {
                        if (responseBody != null && responseBody.length > 0) {
                            String responseReason = new String(responseBody);
                            NotesDebug.error(TAG + "publishUrl failure: Code:" + statusCode + "   reson:"
                                    + responseReason, arg3);
                        } else {
                            NotesDebug.error(TAG + "publishUrl failure: Code:" + statusCode, arg3);
                        }
                        // The body is decoded again for the listener; an absent or empty body
                        // becomes null.
                        String responseReason = null;
                        if (responseBody != null && responseBody.length > 0) {
                            responseReason = new String(responseBody);
                        }
                        if (mOnShareWebPageResonseHandler != null) {
                            mOnShareWebPageResonseHandler.onNetWorkFailure(statusCode, responseReason);
                        }

                    }
                });
    }

    /**
     * Scans the response headers for set-ticket, ignoring case, and stores the text before the
     * first ';' as the new ticket. Example: the value "abc; Path=/" stores "abc". An empty first
     * part returns at once, so any later set-ticket headers are not looked at.
     */
    public void updateTicketIfNeed(Header[] headers) {
        for (Header header : headers) {
            String name = header.getName();
            String lowerCaseName = name.toLowerCase();
            if (lowerCaseName.equals("set-ticket")) {
                String[] values = header.getValue().split(";");
                String ticket = values[0].trim();
                if (TextUtils.isEmpty(ticket)) {
                    return;
                }
                mAccountManager.updateTicket(ticket);
                NotesDebug.d(TAG + "updateTicketIfNeed: ticket updated");
            }
        }
    }

    /**
     * Same request pattern as publishUrl, sent to the cancel route. Success is only logged;
     * failure is reported through onNetWorkFailure.
     */
    public void cancelUrl(String id) {
        Map<String, String> urlPair = new HashMap<String, String>();
        urlPair.put("id", id);
        StringEntity entity = null;
        String jsonContent = NotesUtil.toJsonString(urlPair);
        try {
            entity = new StringEntity(jsonContent, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ArrayList<Header> requestHeaders = builBasicHeaders();
        Header[] headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        mAsyncHttpClient.post(mContext, NOTES_SHARE_URL_CANCEL, headers, entity, "application/json;charset=UTF-8",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody);
                        NotesDebug.d(TAG + "cancelUrl success: " + response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable arg3) {
                        if (responseBody != null && responseBody.length > 0) {
                            String responseReason = new String(responseBody);
                            NotesDebug.error(TAG + "cancelUrl failure: " + responseReason, arg3);
                        } else {
                            NotesDebug.error(TAG + "cancelUrl failure: Code:" + statusCode, arg3);
                        }
                        String responseReason = null;
                        if (responseBody != null && responseBody.length > 0) {
                            responseReason = new String(responseBody);
                        }
                        if (mOnShareWebPageResonseHandler != null) {
                            mOnShareWebPageResonseHandler.onNetWorkFailure(statusCode, responseReason);
                        }

                    }
                });
    }

    /**
     * Final step of the upload chain: posts title, content and the markdown flag as one JSON
     * object. This is the only request whose success refreshes the ticket from the response
     * headers.
     */
    public void createShareUrl(String title, String content, Integer markdown) {
        Map<String, Object> titleAndContent = new HashMap<String, Object>();
        titleAndContent.put("content", content);
        titleAndContent.put("title", title);
        titleAndContent.put("markdown", markdown);
        String jsonContent = NotesUtil.toJsonString(titleAndContent);
        NotesDebug.d(TAG + "createShareUrl: " + jsonContent);

        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonContent, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ArrayList<Header> requestHeaders = builBasicHeaders();
        Header[] headers = requestHeaders.toArray(new Header[requestHeaders.size()]);
        mAsyncHttpClient.post(mContext, NOTES_SHARE_URL_CREATE, headers, entity, "application/json;charset=UTF-8",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        updateTicketIfNeed(headers);
                        String response = new String(responseBody);
                        NotesDebug.d(TAG + "createShareUrl: " + "success " + response);
                        WebpageUploadResult result = JsonUtils.praseResult(response);
                        if (mOnShareWebPageResonseHandler != null) {
                            // A successful HTTP response can still carry a server error. A parsed
                            // result with error info goes to onFailure rather than onSucess.
                            if (result.getErrInfo() != null) {
                                mOnShareWebPageResonseHandler.onFailure(result);
                            } else {
                                mOnShareWebPageResonseHandler.onSucess(result);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable arg3) {
                        String responseReason = null;
                        if (responseBody != null && responseBody.length > 0) {
                            responseReason = new String(responseBody);
                        }
                        if (mOnShareWebPageResonseHandler != null) {
                            mOnShareWebPageResonseHandler.onNetWorkFailure(statusCode, responseReason);
                        }

                    }
                });
    }

    /****
     * Query the exist status of one group of files
     * 
     * @param id
     *            the request JSON index
     */
    public void checkFileExist(final int id) {
        // id is the group index. WebPage groups hold at most MAX_CHECK_NUMBER paths, so one
        // request checks up to 100 files.
        ArrayList<String> filsArrayList = mWebPage.getCheckPicLists().get(id);

        StringEntity entity = null;
        String jsonContent = NotesUtil.createJsonConetnt(filsArrayList);
        try {
            entity = new StringEntity(jsonContent, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ArrayList<Header> requestHeaders = builBasicHeaders();
        Header[] headers = requestHeaders.toArray(new Header[requestHeaders.size()]);
        NotesDebug.d(TAG + "checkFileExist-Request: " + jsonContent);
        mAsyncHttpClient.post(mContext, NOTES_SHARE_URL_FILE_EXIST, headers, entity, "application/json;charset=UTF-8",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody);
                        NotesDebug.d(TAG + "checkFileExist: " + "success " + response);
                        // Each group's missing files are appended in turn, so mNeedUploadFiles
                        // keeps group order.
                        ArrayList<String> filterNeedUploadFiles = JsonUtils.filterNeedUploadFiles(response);
                        if (filterNeedUploadFiles != null && !filterNeedUploadFiles.isEmpty()) {
                            mNeedUploadFiles.addAll(filterNeedUploadFiles);
                        }
                        // The chain advances only from this success callback, which keeps the
                        // checks sequential. On failure the listener is notified and no next group
                        // is requested.
                        checkPics(id + 1);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable arg3) {
                        if (responseBody != null && responseBody.length >= 0) {
                            String response = new String(responseBody);
                            NotesDebug.error(TAG + "checkFileExist: " + "FAIL ResponseCode:" + statusCode
                                    + "   ResponseStr: " + response, arg3);
                        } else {
                            NotesDebug.error(TAG + "checkFileExist: " + "FAIL ResponseCode:" + statusCode, arg3);
                        }
                        String responseReason = null;
                        if (responseBody != null && responseBody.length > 0) {
                            responseReason = new String(responseBody);
                        }
                        if (mOnShareWebPageResonseHandler != null) {
                            mOnShareWebPageResonseHandler.onNetWorkFailure(statusCode, responseReason);
                        }

                    }
                });

    }

    /***
     * Send check message to handler
     * 
     * @param id
     */
    private void checkPics(int id) {
        NotesDebug.d(TAG + "checkPics: " + id);
        // The index is queued on the handler instead of being handled here, so handleMessage
        // decides whether to check another group or move on.
        Message message = new Message();
        message.what = CHECK_ALL_PIC;
        message.arg1 = id;
        mHandler.sendMessage(message);
    }

    /***
     * Send upload file message to handler
     * 
     * @param id
     */
    private void sendMsg2UploadFile(int id) {
        NotesDebug.d(TAG + "sendMsg2UploadFile: " + "start upload file: " + id);
        Message message = new Message();
        // handleMessage treats an index at or past the list size as the end of the uploads.
        message.what = CHECK_FILE_COMPLETE_START_UPLOAD_FILE;
        message.arg1 = id;
        mHandler.sendMessage(message);
    }

    /**
     * Counts the attempts left for the current file and is shared by all files; it resets to 3
     * after a success or after giving up. Example: the first two failures leave 2 and then 1, and
     * each retries the same file. The third failure reaches 0, resets the counter and sends
     * UPLOAD_ONE_FILE_FAILED, so one file gets at most three attempts.
     */
    private int mReTryCount = 3;

    /***
     * Upload file
     * 
     * @param id
     *            the file index
     * @param file
     *            the whole file path
     */
    public void uploadFile(final int id, String file) {

        File uploadFile = new File(file);
        String uploadUrl = NOTES_SHARE_URL_UPLOAD_FILE + uploadFile.getName();
        // The same MIME type is used for the Content-Type header, the FileEntity and the post
        // call.
        String mime = NotesUtil.getMimeType(file);
        NotesDebug.d(TAG + "uploadFile-mime: " + mime + "    file:" + file);
        // A missing or zero-length file fails the whole share at once, without any retries.
        if (uploadFile.exists() && uploadFile.length() > 0) {
            ArrayList<Header> requestHeaders = builBasicHeaders();
            requestHeaders.add(new BasicHeader("Content-Type", mime));
            // The MD5 digest of the file is computed by NotesUtil.checkFileMD5 and sent with the
            // upload.
            requestHeaders.add(new BasicHeader("Content-MD5", NotesUtil.checkFileMD5(uploadFile)));
            Header[] headers = requestHeaders.toArray(new Header[requestHeaders.size()]);
            FileEntity fileEntity = new FileEntity(uploadFile, mime);
            mAsyncHttpClient.post(mContext, uploadUrl, headers, fileEntity, mime, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    mReTryCount = 3;
                    String response = new String(responseBody);
                    NotesDebug.d(TAG + "uploadFile-Success: " + response);
                    // Moves to the next missing file; handleMessage starts URL creation once the
                    // index passes the end.
                    sendMsg2UploadFile(id + 1);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable arg3) {
                    mReTryCount--;
                    if (mReTryCount > 0) {
                        if (responseBody != null && responseBody.length > 0) {
                            String responseReason = new String(responseBody);
                            NotesDebug.error(TAG + "uploadFile-Failure: " + " ResponseCode:" + statusCode
                                    + "   ResponseCode:" + statusCode + "   responseReason:" + responseReason, arg3);
                        } else {
                            NotesDebug.error(TAG + "uploadFile-Failure: " + " ResponseCode:" + statusCode
                                    + "   ResponseCode:" + statusCode, arg3);
                        }
                        // Retries the same index by queuing it again on the handler, not by
                        // calling uploadFile directly.
                        sendMsg2UploadFile(id);
                    } else {
                        mReTryCount = 3;
                        mHandler.sendEmptyMessage(UPLOAD_ONE_FILE_FAILED);
                    }
                }
            });
        } else {
            mHandler.sendEmptyMessage(UPLOAD_ONE_FILE_FAILED);
        }
    }

    /**
     * onSucess and onFailure receive a parsed or locally built result, with onFailure used when
     * error info is set. onNetWorkFailure receives the HTTP status and the body text, or null when
     * there is no body.
     */
    public static interface OnShareWebPageResonseHandler {
        void onSucess(WebpageUploadResult result);

        void onFailure(WebpageUploadResult result);

        void onNetWorkFailure(int statusCode, String responseReason);
    }

}

/*
 * Sends HTTPS requests with JSON or image bodies and reports each outcome to an
 * HttpCallBackListener through onStart, then onEnd or onError. Public methods such as
 * postBackground, get, delete and putPhoto reset sBadTokenRetryTimes. They fill a header map with
 * Ticket, Local-Version and Content-type, and let initParam add shared headers and drop empty
 * values. The map then goes to doHttpInCurrentThread or, via BackgroundHandler, to doHttp or
 * putPhotoBackground. Both workers gzip any body they write, read a 2xx response (gunzipping when
 * the server says gzip) and store a Set-Ticket value through the accounts manager. On other
 * statuses they parse the error body as JSON and may remove the account and clear
 * ThreadExecutorManager under CommonUtil.sGlobalLock before calling onError.
 */
package com.draberen.common.sync.http;

import android.text.TextUtils;

import com.draberen.common.accounts.SmartisanAccountManager;
import com.draberen.common.sync.SyncCommonApplication;
import com.draberen.common.sync.task.ThreadExecutorManager;
import com.draberen.common.sync.util.BackgroundHandler;
import com.draberen.common.sync.util.CloudSyncAccountsUtil;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;
import com.draberen.common.sync.util.ErrorCode;
import com.draberen.common.sync.util.ErrorCodeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * http client
 *
 */
public class CommonHttpUtils {
    private static final String TAG = "CommonHttpUtils";
    public static final String STATUS = "status";
    public static final String COOKIES = "Cookie";
    public static final int OK = 200;
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String RESULT = "result";
    public static final String ERROR = "error";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_INFO = "errorInfo";
    public static final String DELETE = "DELETE";
    public static final String HEAD = "HEAD";

    // connection state
    public static final int CONNECT_SUCCESS = 200;
    public static final String CONNECT_ERROR = "Network connect error."; // connect failed
    public static final String SERVER_BUSY = "Server is busy."; // server busy
    public static final int INTERFACE_SUCCESS = 200;
	public static final int CODE_SIGN_ERROR = 3002;
    public static final String EBOOK_MUSIC_COOKIE = "music_cookie";
    public static final String SET_COOKIE = "Set-Cookie";
    public static final int DEFALUT_BAD_TOKEN_RETRY_TIMES = 2;
    /**
     * Reset to DEFALUT_BAD_TOKEN_RETRY_TIMES (2) at the start of every public request method
     * below; as one static value it is shared by all callers and threads.
     */
    public static int sBadTokenRetryTimes = DEFALUT_BAD_TOKEN_RETRY_TIMES;

    /**
     * Adds the headers shared by most requests into the caller's map, overwriting same-named
     * entries, then removes every entry whose value is null or empty. Content-Encoding gzip
     * matches the workers, which gzip any body they write. Example: a null ticket put by a caller
     * is dropped here, so no Ticket header is sent, and a Set-Ticket in the response is then not
     * stored, since that needs param.get("Ticket") to be non-null.
     */
    private static void initParam(String url, HashMap<String, String> param) {
        param.put("Accept-Encoding", "gzip");
        param.put("Accept-Charset", "UTF-8");
        param.put("Content-Encoding", "gzip");
        param.put("User-Agent", CommonUtil.getUserAgent());
        param.put("Features", "1");
        param.put("Device-Id", CommonUtil.getDeviceIMEI());
        // The agreement time must parse as a long; Protocol-Time is sent only when it is above 1.
        if (Long.valueOf(CommonUtil.getUserAgreeTime()) > 1) {
            param.put("Protocol-Time", CommonUtil.getUserAgreeTime());
        }

        param.put("S-Ver", CommonUtil.getServerVersion(url));
        param.put("App-Id", "3");

        param.put("Date", CommonUtil.getDateForRequestServer());

        // Keys are copied first so entries can be removed while looping; removing from the map
        // while iterating its own keySet would throw ConcurrentModificationException.
        ArrayList<String> keys = new ArrayList<String>();
        keys.addAll(param.keySet());

        for (String key : keys) {
            if (TextUtils.isEmpty(param.get(key))) {
                param.remove(key);
            }
        }
    }

    /**
     * POST request in background thread
     * 
     */
    public static void postBackground(String url, JSONObject params, HttpCallBackListener listener,
            String ticket, String localVersion, String... language) throws Exception {
        // Only the first language argument is used, as Accept-Language, and extra ones are
        // ignored. The request runs on BackgroundHandler, so this returns before the response and
        // the listener is called from that thread.
        sBadTokenRetryTimes = DEFALUT_BAD_TOKEN_RETRY_TIMES;

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("Ticket", ticket);
        param.put("Local-Version", localVersion);
        param.put("Content-type", "application/json");
        if (language.length > 0) {
            param.put("Accept-Language", language[0]);
        }
        // initParam runs after the request-specific entries so its empty-value filter covers them
        // too, e.g. a null localVersion is dropped.
        initParam(url, param);

        doHttpBackground(POST, url, params, listener, param);
    }

    /**
     * POST request in current thread
     * 
     */
    public static void postInCurrentThread(String url, JSONObject params,
            final HttpCallBackListener listener, String ticket, String localVersion)
            throws Exception {
        // Blocks the caller until the listener has received onEnd or onError, and first waits for
        // any other doHttpInCurrentThread call holding the class lock.
        sBadTokenRetryTimes = DEFALUT_BAD_TOKEN_RETRY_TIMES;
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("Ticket", ticket);
        param.put("Local-Version", localVersion);
        param.put("Content-type", "application/json");
        initParam(url, param);
        doHttpInCurrentThread(POST, url, params, listener, param);
    }

    /**
     * POST request in current thread
     * 
     */
    public static void postInCurrentThread(String url, JSONArray params,
            final HttpCallBackListener listener, String ticket, String localVersion)
            throws Exception {
        // Same headers as the JSONObject overload; the array reaches doHttpInCurrentThread as a
        // plain Object, whose body writing picks its branch with instanceof.
        sBadTokenRetryTimes = DEFALUT_BAD_TOKEN_RETRY_TIMES;
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("Ticket", ticket);
        param.put("Local-Version", localVersion);
        param.put("Content-type", "application/json");
        initParam(url, param);
        doHttpInCurrentThread(POST, url, params, listener, param);
    }

    /**
     * GET request
     * 
     */
    public static void get(final String url, final HttpCallBackListener listener, String ticket,
            String localVersion, boolean inCurrentThread) throws Exception {
        // GET passes null params, which keeps setDoOutput off in the workers; inCurrentThread
        // picks the blocking synchronized path or the BackgroundHandler path.
        sBadTokenRetryTimes = DEFALUT_BAD_TOKEN_RETRY_TIMES;
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("Ticket", ticket);
        if (!TextUtils.isEmpty(localVersion)) {
            param.put("Local-Version", localVersion);
        }
        param.put("Content-type", "application/json");
        initParam(url, param);
        if (inCurrentThread) {
            doHttpInCurrentThread(GET, url, null, listener, param);
        } else {
            doHttpBackground(GET, url, null, listener, param);
        }
    }

    /**
     * DELETE request
     */
    public static void delete(final String url, final HttpCallBackListener listener, String ticket,
            String localVersion) throws Exception {
        // DELETE always goes through doHttpBackground, so the listener is called from the
        // background thread, and an invalid-account errno in a 2xx body removes the account with
        // removeAccount(true, null).
        sBadTokenRetryTimes = DEFALUT_BAD_TOKEN_RETRY_TIMES;
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("Ticket", ticket);
        param.put("Local-Version", localVersion);
        param.put("Content-type", "application/json");
        initParam(url, param);
        doHttpBackground(DELETE, url, null, listener, param);
    }

    /**
     * PUT object in current thread
     *
     */
    public static void putInCurrentThread(String url, JSONObject params,
            final HttpCallBackListener listener, String ticket, String localVersion)
            throws Exception {
        sBadTokenRetryTimes = DEFALUT_BAD_TOKEN_RETRY_TIMES;
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("Ticket", ticket);
        if (!TextUtils.isEmpty(localVersion)) {
            param.put("Local-Version", localVersion);
        }
        param.put("Content-type", "application/json");
        initParam(url, param);
        doHttpInCurrentThread(PUT, url, params, listener, param);
    }

    /**
     * PUT object in background thread
     *
     */
    public static void putInBackground(String url, JSONObject params,
            final HttpCallBackListener listener, String ticket, String localVersion)
            throws Exception {
        // Runs through doHttp, which skips the body when the JSONObject has no keys, so putting {}
        // sends no body at all.
        sBadTokenRetryTimes = DEFALUT_BAD_TOKEN_RETRY_TIMES;
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("Ticket", ticket);
        if (!TextUtils.isEmpty(localVersion)) {
            param.put("Local-Version", localVersion);
        }
        param.put("Content-type", "application/json");
        initParam(url, param);
        doHttpBackground(PUT, url, params, listener, param);
    }

    /**
     * PUT photo, only for updating photo file
     *
     */
    public static void putPhoto(String url, byte[] data, final HttpCallBackListener listener, String ticket,
            String localVersion, String md5, boolean inCurrentThread, String... format)
            throws Exception {
        sBadTokenRetryTimes = DEFALUT_BAD_TOKEN_RETRY_TIMES;
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("Ticket", ticket);
        if (!TextUtils.isEmpty(localVersion)) {
            param.put("Local-Version", localVersion);
        }
        // The content type comes from the first format argument, defaulting to png: passing "jpeg"
        // sends image/jpeg, passing nothing sends image/png. An empty md5 is dropped by initParam.
        param.put("Content-type", "image/" + (format.length == 0 ? "png" : format[0]));
        param.put("Content-MD5", md5);

        initParam(url, param);
        // Both branches end in doHttpInCurrentThread, which gzips the raw bytes; the background
        // branch only adds the errno check of putPhotoBackground.
        if (inCurrentThread) {
            doHttpInCurrentThread(PUT, url, data, listener, param);
        } else {
            putPhotoBackground(PUT, url, data, listener, param);
        }
    }

    /**
     * HEAD request
     */
    public static void head(String url, final HttpCallBackListener listener, HashMap<String, String> param, boolean isInCurrentThread)
            throws Exception {
        // Unlike the other methods this skips initParam: only User-Agent, Accept-Encoding and
        // S-Ver are added, written into the caller's own map when one is given, and empty values
        // are not filtered out.
        sBadTokenRetryTimes = DEFALUT_BAD_TOKEN_RETRY_TIMES;
        if (param == null) {
            param = new HashMap<String, String>();
        }
        param.put("User-Agent", CommonUtil.getUserAgent());
        param.put("Accept-Encoding", "gzip");
        param.put("S-Ver", CommonUtil.getServerVersion(url));
        // The workers never read a body for HEAD, so on success onEnd gets a null result and only
        // the response headers.
        if (isInCurrentThread) {
            doHttpInCurrentThread(HEAD, url, null, listener, param);
        } else {
            doHttpBackground(HEAD, url, null, listener, param);
        }
    }

    /**
     * Runs doHttpInCurrentThread on BackgroundHandler, so the upload still takes the class lock
     * and waits for any blocking request in progress. The listener must be non-null, because the
     * wrapper forwards every callback to it without a check.
     */
    private static void putPhotoBackground(final String method, final String url,
            final Object params, final HttpCallBackListener listener,
            final HashMap<String, String> param) {
        BackgroundHandler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    doHttpInCurrentThread(method, url, params, new HttpCallBackListener() {
                        @Override
                        public void onStart(String startValue) {
                            listener.onStart(startValue);
                        }

                        @Override
                        public void onError(int errorCode, String info) throws Exception {
                            listener.onError(errorCode, info);
                        }

                        @Override
                        public void onEnd(String result, HashMap<String, String> responseHeader)
                                throws Exception {
                            try {
                                // A result that is null, not JSON or lacks errno makes this throw;
                                // the empty catch ignores it and onEnd is still delivered. Here
                                // removeAccount gets false as its first argument, while
                                // doHttpBackground passes true.
                                if (ErrorCodeUtil.isAccountInvalid(new JSONObject(result).getInt("errno"))) {
                                    // Account is invalid. This account needs login
                                    // again.
                                    SmartisanAccountManager.getInstance(null).removeAccount(false, null);
                                }
                            } catch (Exception e1) {
                            }
                            listener.onEnd(result, responseHeader);
                        }
                    }, param);
                } catch (Exception e) {
                    // Exceptions escaping the request, including ones thrown by the caller's own
                    // onError, are only printed; the listener is not told.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Same wrapper as putPhotoBackground but around doHttp, which is not synchronized, so the
     * class lock of doHttpInCurrentThread is not taken.
     */
    private static void doHttpBackground(final String method, final String url,
            final JSONObject params, final HttpCallBackListener listener,
            final HashMap<String, String> param)
    {
        BackgroundHandler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    doHttp(method, url, params, new HttpCallBackListener() {

                        @Override
                        public void onStart(String startValue) {
                            listener.onStart(startValue);
                        }

                        @Override
                        public void onError(int errorCode, String info) throws Exception {
                            listener.onError(errorCode, info);
                        }

                        @Override
                        public void onEnd(String result, HashMap<String, String> responseHeader)
                                throws Exception {
                            try {
                                // Only 2xx responses delivered through onEnd are checked for errno
                                // here; error statuses are handled inside doHttp itself.
                                if (ErrorCodeUtil.isAccountInvalid(new JSONObject(result).getInt("errno"))) {
                                    // Account is invalid. This account needs login
                                    // again.
                                    SmartisanAccountManager.getInstance(null).removeAccount(true, null);
                                }
                            } catch (Exception e1) {
                            }
                            listener.onEnd(result, responseHeader);

                        }
                    }, param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Performs one HTTPS request and reports it to the listener, which may be null. code stays -1
     * and result null until a status and body are read, so failures before that reach onError(-1,
     * null).
     */
    protected static void doHttp(String method, String url, JSONObject params,
            HttpCallBackListener listener, HashMap<String, String> param) throws Exception {
        HttpsURLConnection conn = null;
        GZIPOutputStream gos = null;
        int code = -1;
        String result = null;
        try {
            if (listener != null)
                listener.onStart(url);

            StringBuilder bui = new StringBuilder();
            bui.append(url);

            // Sets a process-wide system property on every call, not an option of this one
            // connection.
            System.setProperty("http.keepAlive", "false");
            URL uri = new URL(bui.toString());
            // The cast needs an https URL; any other scheme gives a connection that is not an
            // HttpsURLConnection, and the ClassCastException is reported as onError(-1, null).
            conn = (HttpsURLConnection) uri.openConnection();
            conn.setHostnameVerifier(new DefaultHostNameVerify());

            // With redirects off, a 3xx status is not followed and takes the non-2xx branch below.
            conn.setInstanceFollowRedirects(false);
            trustOnlySmartisanHosts(conn);
            if (method.equals(POST) || params != null) {
                // POST and any request with a body (a PUT) enable output; the JDK refuses a body
                // otherwise. The body is written only when params is non-empty.
                conn.setDoOutput(true);
            }
            if (!method.equals(HEAD)) {
                conn.setDoInput(true);
            }
            conn.setRequestMethod(method);
            // Header values come straight from param, which initParam has already cleared of empty
            // values for every caller except head.
            Iterator<String> iterator = param.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                conn.setRequestProperty(key, param.get(key));
            }
            conn.setConnectTimeout(Constants.CONNECT_TIMEOUT);
            conn.setReadTimeout(Constants.READ_TIME_OUT);
            CommonUtil.log(TAG, "before connect : " + method + "---url:" + url + "----params:"
                    + params);

            // Logs every request header, masking only the Ticket value.
            Map<String, List<String>> map = conn.getRequestProperties();
            Iterator<String> ite = map.keySet().iterator();
            while (ite.hasNext()) {
                String next = ite.next();
                if ("Ticket".equalsIgnoreCase(next)) {
                    CommonUtil.log(TAG, next + ":***");
                } else {
                    CommonUtil.log(TAG, next + ":" + conn.getRequestProperty(next));
                }
            }

            conn.connect();
            // JSONObject.length() counts keys, so {} writes no body even though output was
            // enabled. The UTF-8 JSON text is copied through the gzip stream in 1 KB chunks, and
            // closing gos writes the gzip trailer before the status is read.
            if (params != null && params.length() > 0) {
                gos = new GZIPOutputStream(conn.getOutputStream());
                byte[] by = new byte[1024];
                ByteArrayInputStream in = new ByteArrayInputStream(params.toString().getBytes(
                        "UTF-8"));
                int len = 0;
                while ((len = in.read(by, 0, 1024)) != -1) {
                    gos.write(by, 0, len);
                }
                in.close();
                gos.close();
            }
            try {
                // If reading the status fails with "No authentication challenges found", the
                // account is removed, queued tasks are cleared and code becomes
                // LOGGED_OUT_FOR_CLEAR_DATA. Every IOException here is rethrown, so control always
                // reaches the catch below, which passes the current code to onError (-1 if the
                // message did not match).
                code = conn.getResponseCode();
            } catch (IOException e) {
                if (e.getMessage().contains("No authentication challenges found")) {
                    SmartisanAccountManager.getInstance(null).removeAccount(true, null);
                    synchronized (CommonUtil.sGlobalLock) {
                        ThreadExecutorManager.getInstance().clear();
                        code = ErrorCode.LOGGED_OUT_FOR_CLEAR_DATA;
                    }
                }
                throw new Exception("No authentication challenges found");
            }

            // Header enumeration stops at the first index whose value is null; Set-Ticket values
            // are masked in the log.
            int index = 0;
            for (;; index++) {
                String key = conn.getHeaderField(index);
                if (key == null)
                    break;
                String fieldKey = conn.getHeaderFieldKey(index);
                CommonUtil.log(TAG, fieldKey + " = "
                        + ("Set-Ticket".equalsIgnoreCase(fieldKey) ? "***" : key));
            }

            // Dividing by 100 accepts any status from 200 to 299, e.g. 204 as well as 200.
            if (code / 100 == 2) {
                HashMap<String, String> responseHeader = new HashMap<String, String>();
                // Keyed by header name, so a repeated header keeps only its last value; if the
                // implementation reports the status line at index 0 with a null key, it is stored
                // under the null key.
                int headerindex = 0;
                for (;; headerindex++) {
                    String key = conn.getHeaderField(headerindex);
                    if (key == null)
                        break;
                    String field = conn.getHeaderFieldKey(headerindex);
                    responseHeader.put(field, key);
                }

                if (!method.equals(HEAD)) {
                    // Only an exact gzip Content-Encoding is decompressed; readAsString then trims
                    // the text to its outermost braces.
                    if ("gzip".equals(conn.getContentEncoding())) {
                        InputStream is = new GZIPInputStream(conn.getInputStream());
                        result = readAsString(is, "UTF-8");
                    } else {
                        result = readAsString(conn.getInputStream(), "UTF-8");
                    }
                }
                // Update current ticket.
                String ticket = responseHeader.get("Set-Ticket");
                // The ticket is saved only when the request carried one; split keeps the part
                // before the first semicolon, so "abc;Path=/" saves abc.
                if (!TextUtils.isEmpty(ticket) && param.get("Ticket") != null) {
                    CloudSyncAccountsUtil
                            .getAccountsManager(SyncCommonApplication.getInstance().getBaseContext())
                            .updateTicket(ticket.split(";")[0]);
                }

                // If onEnd throws, the generic catch below also calls onError with this 2xx code,
                // so a listener can see both callbacks.
                if (listener != null)
                    listener.onEnd(result, responseHeader);
                CommonUtil.log(TAG, method + ": result:" + result + "---url:" + url
                        + " ---responseCode=" + code);
            } else {
                // The error body comes from getErrorStream and must be JSON; a missing or non-JSON
                // body throws and reaches onError with the HTTP status as code.
                if (!method.equals(HEAD)) {
                    if ("gzip".equals(conn.getContentEncoding())) {
                        InputStream is = new GZIPInputStream(conn.getErrorStream());
                        result = readAsString(is, "UTF-8");
                    } else {
                        result = readAsString(conn.getErrorStream(), "UTF-8");
                    }
                }
                // For HEAD result is still null here, so parsing throws and every non-2xx HEAD
                // reaches onError with its status and a null result.
                JSONObject jobj = new JSONObject(result);
                // The logout decision uses the code field of the body, tested through
                // ErrorCodeUtil, not the HTTP status.
                if (!jobj.isNull("code")) {
                    if (ErrorCodeUtil.isAccountInvalid(jobj.getInt("code"))
                            || ErrorCodeUtil.isClearServerData(jobj.getInt("code"))) {
                        CommonUtil.log(TAG, "Force to log out for cleared cloud data !!!");
                        code = ErrorCode.LOGGED_OUT_FOR_CLEAR_DATA;
                        // clearAllData always throws, so with code set to LOGGED_OUT_FOR_CLEAR_DATA
                        // the catch reports onError(LOGGED_OUT_FOR_CLEAR_DATA, result).
                        clearAllData();
                    }
                }
                // In this path every 4xx except a plain HTTP_BAD_REQUEST forces a logout.
                if (code / 100 == 4 && code != ErrorCode.HTTP_BAD_REQUEST) {
                    // 服务器返回 auth error（4xx）
                    code = ErrorCode.LOGGED_OUT_FOR_CLEAR_DATA;
                    // reset TICKET
                    clearAllData();
                }
                // The bare exception only moves control to the catch, which reports the possibly
                // rewritten code together with the error body as result.
                throw new Exception();
            }

        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            CommonUtil.log(TAG, e.getMessage());
            // Reached only by handshake failures raised outside the inner try, e.g. from connect()
            // or getOutputStream(); one raised by getResponseCode is rewrapped there and reported
            // with code instead. The message text picks between the two certificate codes.
            if (e.getMessage() != null && e.getMessage().contains("ExtCertPathValidatorException")) {
                if (listener != null)
                    listener.onError(ErrorCode.CERTIFICATE_NOT_YET, result);
            } else {
                if (listener != null)
                    listener.onError(ErrorCode.CERTIFICATE_NOT_FOUND, result);
            }
        } catch (Exception e) {
            // Catches every other failure, including the deliberate throws above; onError itself
            // may throw, which then leaves doHttp after the finally block runs.
            e.printStackTrace();
            CommonUtil.log(TAG, e.getMessage());
            if (listener != null)
                listener.onError(code, result);

        } finally {
            // gos is normally closed already; closing it again here covers an exception thrown in
            // the middle of writing.
            if (gos != null) {
                try {
                    gos.close();
                } catch (Exception e2) {

                }
            }
            if (conn != null) {
                try {
                    // The one-second sleep and System.gc() follow every call that opened a
                    // connection, so each doHttp holds its thread at least a second longer.
                    conn.disconnect();
                    Thread.sleep(1000);
                    System.gc();
                } catch (Exception e) {

                }
            }

        }

    }

    /**
     * Same flow as doHttp, but static synchronized: the CommonHttpUtils class lock is held for the
     * whole request, listener callbacks included, so slow callbacks delay other blocking requests,
     * and a callback that starts another blocking request re-enters the lock on the same thread.
     * params may be a JSONObject, a byte[] or null.
     */
    protected synchronized static void doHttpInCurrentThread(String method, String url,
            Object params, HttpCallBackListener listener, HashMap<String, String> param)
            throws Exception {
        HttpsURLConnection conn = null;
        GZIPOutputStream gos = null;
        int code = -1;
        String result = null;
        try {
            if (listener != null)
                listener.onStart(url);

            StringBuilder bui = new StringBuilder();
            bui.append(url);

            System.setProperty("http.keepAlive", "false");
            URL uri = new URL(bui.toString());
            conn = (HttpsURLConnection) uri.openConnection();
            conn.setHostnameVerifier(new DefaultHostNameVerify());
            conn.setInstanceFollowRedirects(false);
            trustOnlySmartisanHosts(conn);
            // Any non-null params enables output, e.g. the byte[] of a photo PUT.
            if (method.equals(POST) || params != null) {
                conn.setDoOutput(true);
            }
            if (!method.equals(HEAD)) {
                conn.setDoInput(true);
            }
            conn.setRequestMethod(method);
            conn.setConnectTimeout(Constants.CONNECT_TIMEOUT);
            conn.setReadTimeout(Constants.READ_TIME_OUT);
            Iterator<String> iterator = param.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                conn.setRequestProperty(key, param.get(key));
            }

            CommonUtil.log(TAG, "before connect : " + method + "---url:" + url + "----params:"
                    + params);

            Map<String, List<String>> map = conn.getRequestProperties();
            Iterator<String> ite = map.keySet().iterator();
            while (ite.hasNext()) {
                String next = ite.next();
                if ("Ticket".equalsIgnoreCase(next)) {
                    CommonUtil.log(TAG, next + ":***");
                } else {
                    CommonUtil.log(TAG, next + ":" + conn.getRequestProperty(next));
                }
            }

            conn.connect();
            // Unlike doHttp, the body is written for any non-null params, so an empty JSONObject
            // sends the gzipped text {}.
            if (params != null) {
                gos = new GZIPOutputStream(conn.getOutputStream());
                int len = 0;
                byte[] by = new byte[1024];
                long total = 0;
                // A JSONObject is sent as its UTF-8 JSON text and a byte[] as is, both gzipped;
                // total sums the uncompressed bytes copied.
                if (params instanceof JSONObject) {
                    ByteArrayInputStream in = new ByteArrayInputStream(params.toString().getBytes(
                            "UTF-8"));
                    while ((len = in.read(by, 0, 1024)) != -1) {
                         gos.write(by, 0, len);
                        total += len;
                    }
                    in.close();
                } else if (params instanceof byte[]) {
                    ByteArrayInputStream in = new ByteArrayInputStream((byte[])params);
                    while ((len = in.read(by, 0, 1024)) != -1) {
                        gos.write(by, 0, len);
                        total += len;
                    }
                    in.close();
                }
                // Closing gos writes the gzip trailer and must come before getResponseCode so the
                // server receives the whole body.
                gos.close();
            }

            // Same status read as doHttp; the global lock is held only while queued tasks are
            // cleared and code is set, after removeAccount has already run.
            try {
                code = conn.getResponseCode();
            } catch (IOException e) {
                if (e.getMessage().contains("No authentication challenges found")) {
                    SmartisanAccountManager.getInstance(null).removeAccount(true, null);
                    synchronized (CommonUtil.sGlobalLock) {
                        ThreadExecutorManager.getInstance().clear();
                        code = ErrorCode.LOGGED_OUT_FOR_CLEAR_DATA;
                    }
                }
                throw new Exception("No authentication challenges found");
            }

            CommonUtil.log(TAG, method + ": code:" + code);
            int index = 0;
            for (;; index++) {
                String key = conn.getHeaderField(index);
                if (key == null)
                    break;
                String fieldKey = conn.getHeaderFieldKey(index);
                CommonUtil.log(TAG, fieldKey + " = "
                        + ("Set-Ticket".equalsIgnoreCase(fieldKey) ? "***" : key));
            }

            if (code / 100 == 2) {
                HashMap<String, String> responseHeader = new HashMap<String, String>();
                int headerindex = 0;
                for (;; headerindex++) {
                    String key = conn.getHeaderField(headerindex);
                    if (key == null)
                        break;
                    String field = conn.getHeaderFieldKey(headerindex);
                    responseHeader.put(field, key);
                }

                if (!method.equals(HEAD)) {
                    if ("gzip".equals(conn.getContentEncoding())) {
                        InputStream is = new GZIPInputStream(conn.getInputStream());
                        result = readAsString(is, "UTF-8");
                    } else {
                        result = readAsString(conn.getInputStream(), "UTF-8");
                    }
                }
                // Update current ticket.
                String ticket = responseHeader.get("Set-Ticket");
                if (!TextUtils.isEmpty(ticket) && param.get("Ticket") != null) {
                    CloudSyncAccountsUtil
                            .getAccountsManager(SyncCommonApplication.getInstance().getBaseContext())
                            .updateTicket(ticket.split(";")[0]);
                }

                if (listener != null) {
                    // The body is logged only with a listener and a non-null result, and before
                    // onEnd, whereas doHttp logs it after onEnd.
                    if(result != null) {
                        CommonUtil.log(TAG, result);
                    }
                    listener.onEnd(result, responseHeader);
                }
            } else {

                if (!method.equals(HEAD)) {
                    if ("gzip".equals(conn.getContentEncoding())) {
                        InputStream is = new GZIPInputStream(conn.getErrorStream());
                        result = readAsString(is, "UTF-8");
                    } else {
                        result = readAsString(conn.getErrorStream(), "UTF-8");
                    }
                }
                JSONObject jobj = new JSONObject(result);
                if (!jobj.isNull("code")) {
                    if (ErrorCodeUtil.isAccountInvalid(jobj.getInt("code"))
                            || ErrorCodeUtil.isClearServerData(jobj.getInt("code"))) {
                        CommonUtil.log(TAG, "Force to log out for cleared cloud data!!!");
                        code = ErrorCode.LOGGED_OUT_FOR_CLEAR_DATA;
                        clearAllData();
                    }
                }
                // As in doHttp, a plain HTTP_BAD_REQUEST does not force a logout here. It reaches
                // onError with code HTTP_BAD_REQUEST.
                if (code / 100 == 4 && code != ErrorCode.HTTP_BAD_REQUEST) {
                    // 服务器返回 auth error（4xx）
                    code = ErrorCode.LOGGED_OUT_FOR_CLEAR_DATA;
                    // reset TICKET
                    clearAllData();
                }
                // Routes to the catch, which calls onError(code, result): code is
                // LOGGED_OUT_FOR_CLEAR_DATA when a logout was forced, otherwise the HTTP status,
                // e.g. 500 stays 500 while 401 is rewritten.
                throw new Exception();
            }

        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            CommonUtil.log(TAG, e.getMessage());
            if (e.getMessage() != null && e.getMessage().contains("ExtCertPathValidatorException")) {
                if (listener != null)
                    listener.onError(ErrorCode.CERTIFICATE_NOT_YET, result);
            } else {
                if (listener != null)
                    listener.onError(ErrorCode.CERTIFICATE_NOT_FOUND, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtil.log(TAG, e.getMessage());
            if (listener != null) {
                listener.onError(code, result);
            }

        } finally {
            if (gos != null) {
                try {
                    gos.close();
                } catch (Exception e) {

                }
            }
            // Unlike doHttp, there is no sleep or System.gc() after disconnect, so the class lock
            // is released as soon as the request finishes.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {

                }
            }

        }

    }

    /**
     * Removes the account, clears queued tasks under CommonUtil.sGlobalLock, then always throws,
     * so code after a call to it never runs and control moves to the caller's catch. The exception
     * message is what the workers log.
     */
    private static void clearAllData() throws Exception {
        SmartisanAccountManager.getInstance(null).removeAccount(true, null);
        synchronized (CommonUtil.sGlobalLock) {
            ThreadExecutorManager.getInstance().clear();
        }
        throw new Exception("other client clear server data");
    }

    /**
     * Decodes the whole stream with the given charset, turns CR and LF into spaces, then keeps the
     * text from the first { to the last } inclusive. Example: "\r\n{"a":1}\n" becomes "  {"a":1} "
     * and then {"a":1}. Empty input gives null; non-empty text without a { followed later by a }
     * makes substring throw, which the workers report through onError.
     */
    public static String readAsString(InputStream is, String encode) throws Exception {
        byte[] in = readAsBytes(is);
        String result = new String(in, encode);
        if (!TextUtils.isEmpty(result)) {
            result = result.replaceAll("\\r", " ").replaceAll("\\n", " ");
            result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Copies the stream into memory in 1 KB reads until end of stream, then closes it, so callers
     * must not use the stream afterward.
     */
    public static byte[] readAsBytes(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len = -1;
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        byte[] in = bos.toByteArray();
        bos.close();
        is.close();
        return in;
    }

    /**
     * Installs the factory from CommonUtil.getSocketFactory on this connection only; the workers
     * call it before connect(), since it must be set before the connection is made.
     */
    public static void trustOnlySmartisanHosts(HttpsURLConnection conn) throws Exception {
        conn.setSSLSocketFactory(CommonUtil.getSocketFactory());
    }

}

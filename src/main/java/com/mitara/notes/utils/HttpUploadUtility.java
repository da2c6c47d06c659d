/*
 * Sends one file with form fields as a multipart/form-data POST, writing the body by hand. The
 * order is one part per form field, then one part with the raw file bytes, then the closing
 * boundary. The status code decides whether the input stream or the error stream is read. That
 * body is read as UTF-8 and passed to the SDK's RequestListener, and exceptions are reported to
 * the same listener. The call blocks the calling thread for the whole exchange.
 */
package com.mitara.notes.utils;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Synchronous multipart/form-data upload of one file with form fields; call it off the main
 * thread.
 */
public class HttpUploadUtility {
    /**
     * Parts are split at this marker, so it must not appear inside any field value or inside the
     * file bytes.
     */
    private static final String BOUNDARY = "----NotesUploadBoundary7MA4YWxkTrZu0gW";

    /**
     * HTTP 200 gives l.onComplete(body); anything else l.onWeiboException with the body, or the
     * error, as message. Null field values are left out.
     */
    public void uploadWeiboPic(String url, Map<String, String> params, String filePath,
            String fileField, RequestListener l) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The connect wait is 15 s and each read may wait 60 s, which leaves room for a slow
            // upload response.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
                        + e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
            }
            File file = new File(filePath);
            // The filename sent is only the last path segment; every file is labelled
            // application/octet-stream whatever its type.
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"" + file.getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            // The leading CRLF ends the file bytes, and the trailing "--" after the boundary marks
            // the end of the body.
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Codes of 400 and above read the error stream, which can be null; the null check then
            // leaves the response empty.
            InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (body != null) {
                while ((n = body.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                body.close();
            }
            String response = bos.toString("UTF-8");
            // Only 200 counts as success, so 201 or any other 2xx or 3xx code also goes to the
            // error callback.
            if (code == HttpURLConnection.HTTP_OK) {
                l.onComplete(response);
            } else {
                // An empty body becomes "HTTP " plus the code, for example "HTTP 500".
                l.onWeiboException(new WeiboException(response.isEmpty() ? "HTTP " + code : response));
            }
        } catch (Exception e) {
            l.onWeiboException(new WeiboException(String.valueOf(e)));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

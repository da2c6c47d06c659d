/*
 * Builds a multipart/form-data body in memory. Each string part comes first, then each file part
 * copied byte for byte. Every part opens with a boundary line and headers, and the body closes
 * with the boundary followed by two dashes. getBodyContentType announces the same boundary, which
 * is fixed once per instance when it is constructed, so the header and the body agree. Retries and
 * caching are both off.
 */
package com.draberen.feedbackhelper.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A multipart/form-data request answered with a string: one part per entry of getStringUploads() and one file part
 * per entry of getFileUploads(), both keyed by part name. Subclasses give the maps.
 */
public class MultiPartStringRequest extends StringRequest {

    private static final String CRLF = "\r\n";
    /**
     * Taken from the millisecond clock at construction, for example ----FeedbackBoundary12345.
     */
    private final String mBoundary = "----FeedbackBoundary" + System.currentTimeMillis();

    public MultiPartStringRequest(int method, String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        // Log files take longer than Volley's 2.5 s default; retries are ReportSender's.
        setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        // No caching, because each answer belongs to one upload.
        setShouldCache(false);
    }

    /**
     * Null means no file parts; subclasses override this to return a map from part name to file.
     */
    public Map<String, File> getFileUploads() {
        return null;
    }

    public Map<String, String> getStringUploads() {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Map<String, String> strings = getStringUploads();
            if (strings != null) {
                for (Map.Entry<String, String> e : strings.entrySet()) {
                    writePartHead(out, "name=\"" + e.getKey() + "\"", "text/plain; charset=UTF-8");
                    // Each string value ends with CRLF, which also separates it from the next
                    // boundary line.
                    out.write((e.getValue() + CRLF).getBytes("UTF-8"));
                }
            }
            Map<String, File> files = getFileUploads();
            if (files != null) {
                for (Map.Entry<String, File> e : files.entrySet()) {
                    // Only the file's last name is sent, so a File at cache/feedback/report_5.zip
                    // goes as filename="report_5.zip".
                    writePartHead(out, "name=\"" + e.getKey() + "\"; filename=\"" + e.getValue().getName() + "\"",
                            "application/octet-stream");
                    InputStream in = new FileInputStream(e.getValue());
                    try {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0;) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    // This CRLF belongs to the delimiter that follows, so the file bytes reach the
                    // server unchanged.
                    out.write(CRLF.getBytes("UTF-8"));
                }
            }
            // The closing delimiter is written even when both maps are null, and the body is then
            // just this one line.
            out.write(("--" + mBoundary + "--" + CRLF).getBytes("UTF-8"));
        } catch (IOException e) {
            // An unreadable file fails the request: Volley hands the exception to the error listener.
            throw new IllegalStateException("cannot read upload", e);
        }
        return out.toByteArray();
    }

    private void writePartHead(ByteArrayOutputStream out, String disposition, String type) throws IOException {
        // Each part begins with the dashes and boundary, then Content-Disposition and
        // Content-Type, then an empty line before the content.
        out.write(("--" + mBoundary + CRLF + "Content-Disposition: form-data; " + disposition + CRLF
                + "Content-Type: " + type + CRLF + CRLF).getBytes("UTF-8"));
    }
}

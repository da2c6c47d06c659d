/*
 * Downloads a URL into a local file and reports each stage to a DownloadProgressListener.
 * startDownloadFile builds the request, picks a status from the Cloud-Status header (or the HTTP
 * code), and on 2xx hands the body stream to copy. The volatile state field is shared with
 * stopDownloadFile, which another thread can call to stop or pause. copy checks state between
 * reads, and the file field is cleared whenever a download ends, so getDownloadFile returns null
 * when no download is running.
 */
package com.draberen.common.sync.http.download;

import com.draberen.common.sync.util.CloudSyncFile;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.ErrorCode;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class CommonDownloadExcutor implements DownloadExcutor {

    /**
     * The file being downloaded, or null once the download is stopped, paused, has failed or has
     * completed.
     */
    private CloudSyncFile file;
    /**
     * Default passed to getHeaderFieldInt, so a missing or non-numeric Cloud-Status header can be
     * told apart from a real value.
     */
    private static final int HTTP_RESPONSE_HEADER_NULL = -1;
    /**
     * 执行当前任务的状态，是否被暂停/停止
     */
    private volatile int state;

    /**
     * Each read fills at most 4096 bytes before the next state check.
     */
    private static int IO_BUFFER_SIZE = 4 * 1024;

    private static final String TAG = "CommonDownloadExcutor";

    public CommonDownloadExcutor() {
        state = INIT;
    }

    public void startDownloadFile(String urlPath, String filePath,
                                  DownloadProgressListener downloadProgressListener)
            throws Exception {
        startDownloadFile(urlPath, filePath, downloadProgressListener, null);
    }

    @Override
    public void startDownloadFile(String urlPath, String filePath,
                                  DownloadProgressListener downloadProgressListener,
                                  HashMap<String, String> headerList) throws Exception {
        // Resets any STOP or PAUSE left over from an earlier run, so a stop only counts if it
        // arrives during this call.
        state = INIT; // 重新设置状态为初始化状态。
        CommonUtil.log(TAG, "start DownloadFile:" + file);
        FileOutputStream fos = null;
        InputStream in = null;
        HttpURLConnection connection = null;
        CloudSyncFile entiyFile = new CloudSyncFile(filePath);
        file = entiyFile;
        CommonUtil.log(TAG, "entiyFile = " + entiyFile);
        try {

            // 创建文件
            if (!entiyFile.exists()) {
                entiyFile.createNewFile();
            }
            final URL url = new URL(urlPath);
            if (url.getProtocol().equals("https")) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            /**
             * 使用gzip和deflate算法进行压缩
             */
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

            // set user agent
            connection.setRequestProperty("User-Agent", CommonUtil.getUserAgent());

            connection.setRequestProperty("Device-Id", CommonUtil.getDeviceIMEI());
            // The agreement time is sent only when it parses to a value above 1; a non-numeric
            // value throws here and ends in onError.
            if (Long.valueOf(CommonUtil.getUserAgreeTime()) > 1) {
                connection.setRequestProperty("Protocol-Time", CommonUtil.getUserAgreeTime());
            }

            if (headerList == null) {
                headerList = new HashMap<String, String>();
            }
            // These go into the caller's map and replace any App-Id or Date it supplied. Caller
            // headers are applied after the fixed ones above, so they can override those.
            headerList.put("App-Id", "3");
            headerList.put("Date", CommonUtil.getDateForRequestServer());
            connection.setRequestProperty("S-Ver", CommonUtil.getServerVersion(urlPath));
            connection.setReadTimeout(10 * 1000);
            connection.setConnectTimeout(10 * 1000);

            if (headerList != null) {
                for (String key : headerList.keySet()) {
                    connection.setRequestProperty(key, headerList.get(key));
                }
            }

            // Opening the stream empties any existing file, so every call writes the file again
            // from the first byte.
            fos = new FileOutputStream(entiyFile);
            connection.connect();

            // debug print all the header
            int i = 0;
            // Walks the header fields by index until none is left, logging each key and value.
            while (true) {
                String value = connection.getHeaderField(i);
                if (value == null) {
                    break;
                }
                CommonUtil.log(TAG, connection.getHeaderFieldKey(i) + " = " + value);
                i++;
            }
            // in case of can not get cloud status code ,we use response code instead.
            int responseCode = connection.getHeaderFieldInt("Cloud-Status",
                    HTTP_RESPONSE_HEADER_NULL);
            if (responseCode == HTTP_RESPONSE_HEADER_NULL) {
                responseCode = connection.getResponseCode();
            }
            CommonUtil.log(TAG, "Download file And Response Code is : " + responseCode);
            // Any 2xx code streams the body. The not-found code reports onError without throwing.
            // Every other code throws and reaches the catch below, which also reports onError.
            if (responseCode / 100 == 2) {
                // Only STOP is honoured before the body is read; PAUSE is first seen inside copy.
                if (state == STOP) {
                    // 停止了下载过程
                    file = null;
                    if (downloadProgressListener != null) {
                        downloadProgressListener.onStop(entiyFile);
                    }
                    return;
                }
                // Gzip bodies are unwrapped here, so the byte count in copy is of decompressed
                // data.
                if ("gzip".equals(connection.getContentEncoding())) {
                    in = new GZIPInputStream(connection.getInputStream());
                } else {
                    in = connection.getInputStream();
                }
                copy(entiyFile, in, fos, downloadProgressListener, entiyFile.getFileLength());
                fos.flush();
            } else if (responseCode == ErrorCode.HTTP_RESOURCE_NOT_FOUND) {
                if (downloadProgressListener != null) {
                    downloadProgressListener.onError(entiyFile);
                }
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
            // An exception thrown by onError here leaves the method, but only after the finally
            // block has closed both streams and disconnected.
            if (downloadProgressListener != null) {
                downloadProgressListener.onError(entiyFile);
            }
        } finally {
            closeStream(fos);
            closeStream(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the stream into the file in blocks and counts bytes written. The iFileSize argument
     * is not read; completion is judged against file.getFileLength().
     */
    private void copy(CloudSyncFile file, InputStream in, OutputStream out,
                      DownloadProgressListener downloadProgressListener, long iFileSize)
            throws Exception {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        long totalDownloaded = 0;
        state = DOWNLOADING;
        final File localFile = file;
        while ((read = in.read(b)) != -1) {
            // State is read once per block, so a stop or pause takes effect after the current read
            // returns and before that block is written.
            if (state == STOP || state == PAUSE) {
                this.file = null;
                if (downloadProgressListener != null) {
                    if (state == STOP) {
                        downloadProgressListener.onStop(file);
                    } else if (state == PAUSE) {
                        downloadProgressListener.onPause(file);
                    }
                }
                break;
            }
            // A block is written only if no progress is recorded yet, or the file on disk is
            // exactly as long as the bytes this loop has written. For example, after 8192 bytes
            // the disk length must be 8192; any other length counts as an outside change to the
            // file and ends the copy.
            if (file.getDownloadedLength() <= 0
                    || localFile != null && localFile.exists() && localFile.length() - totalDownloaded == 0L) {
                totalDownloaded += read;
                CommonUtil.log(TAG, "has downloaded length :" + totalDownloaded);
                out.write(b, 0, read);
                out.flush();
                if (file != null) {
                    file.setDownloadedLength(totalDownloaded);
                }
            } else {
                if (downloadProgressListener != null) {
                    downloadProgressListener.onError(file);
                    // The recorded length is reset only when a listener is present.
                    file.setDownloadedLength(0L);
                }
                break;
            }
            if (downloadProgressListener != null) {
                downloadProgressListener.onProgress(file);
            }
        }
        CommonUtil.log(TAG, "the file totalDownloaded : " + totalDownloaded);
        CommonUtil.log(TAG, "the file Length():" + file.getFileLength());
        // For example, with getFileLength() of 10000, the copy succeeds only if exactly 10000
        // bytes were written. A shorter or longer total deletes the partial file.
        if (totalDownloaded - file.getFileLength() == 0) {
            state = SUCCESS;
            CommonUtil.log(TAG, "the file is downloaded : " + file);
            CommonUtil.log(TAG, "totalDownloaded :" + totalDownloaded);
            CloudSyncFile tempFile = file;
            this.file = null;
            if (downloadProgressListener != null) {
                downloadProgressListener.onCompleted(tempFile);
            }
        } else {
            this.file = null;
            if (localFile.exists()) {
                localFile.delete();
            }
            if (downloadProgressListener != null && state != STOP && state != PAUSE) {
                // 为了保证reason是onError，当停止时不通知onError
                downloadProgressListener.onError(file);
            }
        }
    }

    /**
     * Swallows close errors so that the second stream and the connection are still released.
     */
    private void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the URL as HTTPS and returns the Content-Length value, which is -1 when the header is
     * missing. It also returns -1 when an IOException occurs.
     */
    public static long getContentLength(URL urlFileLocation) {
        long iFileSize = -1;
        HttpsURLConnection connFile;
        try {
            connFile = (HttpsURLConnection) urlFileLocation.openConnection();
            connFile.setDoInput(true);
            InputStream inputStream = connFile.getInputStream();
            iFileSize = connFile.getContentLength();
            inputStream.close();
            connFile.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return iFileSize;
    }

    @Override
    public CloudSyncFile getDownloadFile() {
        return file;
    }

    @Override
    public void stopDownloadFile(int state) {
        this.state = state;
        file = null;
    }

}

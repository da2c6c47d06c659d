/*
 * Defines a download that writes a URL into a local path. It can be stopped or paused by passing
 * one of the state codes below, and the file in progress can be queried.
 */
package com.draberen.common.sync.http.download;

import com.draberen.common.sync.util.CloudSyncFile;

import java.util.HashMap;

public interface DownloadExcutor {

    /**
     * 初始化状态
     */
    int INIT = 0x01;

    /**
     * 停止状态
     */
    int STOP = 0x02;

    /**
     * 任务中
     */
    int DOWNLOADING = 0x03;

    /**
     * 任务成功
     */
    int SUCCESS = 0x04;

    /**
     * 暂停状态
     */
    int PAUSE = 0x05;

    /**
     * Every callback receives the same CloudSyncFile that the executor updates as it writes.
     * onError may throw, and in CommonDownloadExcutor that exception can reach the caller.
     */
    public interface DownloadProgressListener {
        public void onStart(CloudSyncFile file);

        public void onProgress(CloudSyncFile file);

        public void onCompleted(CloudSyncFile file);

        /**
         * 停止任务
         *
         * @param file
         */
        public void onStop(CloudSyncFile file);

        void onPause(CloudSyncFile file);

        public void onError(CloudSyncFile file) throws Exception;

    }

    public void startDownloadFile(String urlPath, String filePath,
                                  DownloadProgressListener downloadProgressListener,
                                  HashMap<String, String> headerList) throws Exception;

    /**
     * @param state 用来说明需要执行什么动作
     * @see #STOP
     * @see #INIT
     * @see #SUCCESS
     * @see #PAUSE
     * @see #DOWNLOADING
     */
    public void stopDownloadFile(int state);

    public CloudSyncFile getDownloadFile();

}

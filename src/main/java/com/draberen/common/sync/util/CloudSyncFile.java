/*
 * Extends File with mutable transfer bookkeeping (uploaded and downloaded byte counts, plus a name
 * and an upload path) that callers set and read beside the path, and can load the whole file into
 * memory. The extra fields start at 0 or empty and are not tied to the file on disk.
 */
package com.draberen.common.sync.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CloudSyncFile extends File {
    private long uploadedLength = 0l;
    private long downloadLength = 0l;
    private String uploadFilePath = "";
    /**
     * Separate from getName(): it stays empty until setFileName is called and is never taken from
     * the path.
     */
    private String fileName = "";
    private static final long serialVersionUID = 1l;

    public CloudSyncFile(File parent, String path) {
        super(parent, path);
    }
    

    public CloudSyncFile(String path) {
        super(path);
    }

    public void setUploadedLength(long length){
        uploadedLength = length;
    }

    public long getUploadedLength(){
        return uploadedLength;
    }
    
    public long getDownloadedLength() {
        return downloadLength;
    }
    
    public void setDownloadedLength(long length) {
        downloadLength = length;
    }
    
    public void setFileName(String name) {
        fileName = name;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public String getUploadFilePath() {
        return uploadFilePath;
    }
    
    public void setUploadFilePath(String path) {
        uploadFilePath = path;
    }
    
    public long getFileLength(){
        return length();
    }

    /**
     * Copies the file into memory in 4096-byte reads. Any IOException, including a missing file
     * when the stream opens, prints a trace and makes it return null.
     */
    public byte[] toByteArray(){
        byte[] ret = null;
        try {
            FileInputStream in=new FileInputStream(this);
            ByteArrayOutputStream out=new ByteArrayOutputStream(4096);
            byte[] b=new byte[4096];
            int n;
            while((n=in.read(b))!=-1){
                out.write(b,0,n);
            }
            in.close();
            out.close();
            ret = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
}

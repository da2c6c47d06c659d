/*
 * A plain data holder with getters and setters and no logic of its own. A null ErrInfo or Data
 * means that part was never set.
 */
package com.mitara.notes.share.webpage;

/**
 * The share server's answer to create: its code, the error (first key of "errInfo" and its text)
 * or the page (its url, whether it is shared, its id).
 */
public class WebpageUploadResult {
    private int mCode;
    private ErrInfo mErrInfo;
    private Data mData;

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public ErrInfo getErrInfo() {
        return mErrInfo;
    }

    public void setErrInfo(ErrInfo errInfo) {
        mErrInfo = errInfo;
    }

    public Data getData() {
        return mData;
    }

    public void setData(Data data) {
        mData = data;
    }

    /**
     * Only the error text can be read back here; the error code can be set but has no getter.
     */
    public static class ErrInfo {
        private String mErrCode;
        private String mErrString;

        public void setErrCode(String errCode) {
            mErrCode = errCode;
        }

        public String getErrString() {
            return mErrString;
        }

        public void setErrString(String errString) {
            mErrString = errString;
        }
    }

    /**
     * The share flag can be set but not read; only the url and the id have getters.
     */
    public static class Data {
        private String mUrl;
        private int mIs_share;
        private String mId;

        public String getUrl() {
            return mUrl;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public void setIs_share(int is_share) {
            mIs_share = is_share;
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
        }
    }
}

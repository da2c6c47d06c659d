package com.mitara.notes.share.weibo.model;

/**
 * The error body of the Weibo Open API, read with Gson: {"error":..,"error_code":..,"request":..}.
 */
public class WeiboExceptionBean {
    private String error;
    private int error_code;
    private String request;

    public String getError() {
        return error;
    }

    public int getError_code() {
        return error_code;
    }

    public String getRequest() {
        return request;
    }
}

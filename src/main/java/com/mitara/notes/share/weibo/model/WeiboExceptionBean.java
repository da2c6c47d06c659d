package com.mitara.notes.share.weibo.model;

/**
 * The error body of the Weibo Open API, read with Gson: {"error":..,"error_code":..,"request":..}.
 */
public class WeiboExceptionBean {
    private int error_code;

    /**
     * Filled by Gson from "error_code"; stays 0 when the body has no such field.
     */
    public int getError_code() {
        return error_code;
    }
}

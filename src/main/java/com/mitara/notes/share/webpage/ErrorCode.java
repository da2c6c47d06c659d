/*
 * Error codes are held as strings, so compare them with equals rather than ==.
 */
package com.mitara.notes.share.webpage;

public class ErrorCode {
    public final static String UPLOAD_ONE_FILE_ERROR = "-1";
    public final static String USER_CANCEL = "-2";
    public final static String NOT_LOGIN = "1701";
    public final static String SENSITIVE_WORDS = "2224";
}

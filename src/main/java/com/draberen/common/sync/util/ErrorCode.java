/*
 * Defines the numeric error codes returned by the APIs, grouped by range: transport-level values,
 * 9xx service states, 9001 and 9002 for certificate states, four-digit request and field errors,
 * and six-digit account-service values. The codes are plain int constants, and ErrorCodeUtil turns
 * them into user messages and account-state checks.
 */
package com.draberen.common.sync.util;

public class ErrorCode {
    /**
     * Error code for API
     */
    public static final int HTTP_OK = 0;
    /**
     * Apart from HTTP_OK at 0 and HTTP_TIMEOUT at -1, these reuse HTTP status numbers. The 4xx
     * values and -1 reach ErrorCodeUtil's default branch and, being at most 900, are shown as a
     * server error.
     */
    public static final int HTTP_BAD_REQUEST = 400;
    public static final int HTTP_NOT_AUTHENTICATE = 401;
    public static final int HTTP_FORBIDDEN_REQUEST = 403;
    public static final int HTTP_RESOURCE_NOT_FOUND = 404;
    public static final int HTTP_PARAM_ERROR = 405;
    public static final int HTTP_TIMEOUT = -1;
    
    public static final int CERTIFICATE_NOT_YET = 9001;
    public static final int CERTIFICATE_NOT_FOUND = 9002;
    
    public static final int SERVER_SAFEGUARD = 901;
    public static final int CLIENT_VERSION_LOW = 902;
    
    /**
     * Four-digit codes are grouped by hundreds: 10xx request shape, 11xx UID, password and answer,
     * 12xx alias, phone, email and nickname, 13xx verification code, 14xx token, 15xx login
     * attempts, 16xx ticket.
     */
    public static final int REQUEST_ERROR_DATA_FORMAT = 1001;
    public static final int REQUEST_ERROR_PARAMETER = 1002;
    public static final int REQUEST_ERROR_METHOD_URL = 1003;
    public static final int FORBIDDEN = 1010;
    public static final int FORMAT_ERROR_UID = 1101;
    public static final int FORMAT_ERROR_PASSWORD = 1102;
    public static final int FORMAT_ERROR_AVATAR = 1103;
    public static final int FORMAT_ERROR_QUESTION = 1104;
    public static final int FORMAT_ERROR_ANSWER = 1105;
    public static final int NOT_FOUND_UID = 1106;
    public static final int ERROR_PASSWORD = 1107;
    public static final int ERROR_ANSWER = 1108;
    public static final int NEED_ALIAS = 1109;
    public static final int FORMAT_ERROR_ALIAS = 1201;
    public static final int NOT_FOUND_ALIAS = 1202;
    public static final int REGISTED_ALIAS = 1203;
    public static final int FORMAT_ERROR_PHONE = 1204;
    public static final int NOT_FOUND_PHONE = 1205;
    public static final int REGISTED_PHONE = 1206;
    public static final int FORMAT_ERROR_EMAIL = 1207;
    public static final int NOT_FOUND_EMAIL = 1208;
    public static final int REGISTED_EMAIL = 1209;
    public static final int FORMAT_ERROR_NICKNAME = 1210;
    public static final int NOT_FOUND_NICKNAME = 1211;
    public static final int REGISTED_NICKNAME = 1212;
    public static final int FORMAT_ERROR_TOKEN = 1401;
    public static final int ERROR_TOKEN = 1402;
    public static final int FORMAT_ERROR_VERIFYCODE = 1301;
    public static final int ERROR_VERIFYCODE = 1302;
    public static final int NEED_REFRESH_VERIFYCODE = 1303;
    public static final int FREQUENT_VERIFYCODE = 1304;
    public static final int FORMAT_ERROR_TICKET = 1601;
    public static final int ERROR_TICKET = 1602;
    public static final int FREQUENT_LOGIN_FAIL = 1501;
    public static final int NEED_VERIFYCODE = 1502;

    /**
     * These are the account-service counterparts of CLIENT_VERSION_LOW and SERVER_SAFEGUARD, and
     * ErrorCodeUtil maps each pair to a single message. LOGGED_OUT_FOR_CLEAR_DATA gets no message
     * because it is above 900, and is tested by isClearServerData.
     */
    public static final int CLIENT_VERSION_LOW_FOR_ACCOUNT = 400999;
    public static final int SERVER_SAFEGUARD_FOR_ACCOUNT = 503999;
    public static final int LOGGED_OUT_FOR_CLEAR_DATA = 401001;

}

/*
 * Translates error codes into localized notice strings from the app's resources, and classifies
 * codes which mean the account or its server data is no longer usable. getErrorNoticeStr needs the
 * Context supplied at construction to resolve strings; the two static checks need no instance.
 */
package com.draberen.common.sync.util;

import android.content.Context;

import com.draberen.common.sync.R;

public class ErrorCodeUtil {
    /**
     * This must be non-null whenever a code maps to a resource, since getString is called on it.
     */
    private Context mContext = null;
    public ErrorCodeUtil(Context context){
        mContext = context;
    }
    /**
     * @param errorCode
     * @return notice strings
     */
    public String getErrorNoticeStr(int errorCode){
        // The value -1 means no message. Any case that breaks without assigning a resource makes
        // the method return null.
        int resId = -1;
        switch (errorCode) {
        case ErrorCode.SERVER_SAFEGUARD:
        case ErrorCode.SERVER_SAFEGUARD_FOR_ACCOUNT:
            resId = R.string.serverError;
            break;
        case ErrorCode.CLIENT_VERSION_LOW:
        case ErrorCode.CLIENT_VERSION_LOW_FOR_ACCOUNT:
            resId = R.string.versionlow;
            break;
        // These are listed explicitly so they return null. Without this group, HTTP_OK (0) would
        // reach the default branch and, being at most 900, would show a server error.
        case ErrorCode.HTTP_OK:
        case ErrorCode.NEED_ALIAS:
        case ErrorCode.REQUEST_ERROR_DATA_FORMAT:
        case ErrorCode.REQUEST_ERROR_METHOD_URL:
        case ErrorCode.REQUEST_ERROR_PARAMETER:
        case ErrorCode.FORMAT_ERROR_PASSWORD:
        case ErrorCode.CERTIFICATE_NOT_FOUND:
        case ErrorCode.CERTIFICATE_NOT_YET:
        case ErrorCode.FORMAT_ERROR_NICKNAME:
        case ErrorCode.NOT_FOUND_NICKNAME:
        case ErrorCode.REGISTED_NICKNAME:
            
            break;
            
        case ErrorCode.ERROR_PASSWORD:
            resId = R.string.passwordError;
            break;
        case ErrorCode.FORMAT_ERROR_PHONE:
            resId = R.string.phoneNumFormatError;
            break;
        case ErrorCode.NOT_FOUND_PHONE:
            resId = R.string.unregisteredPhone;
            break;
        case ErrorCode.REGISTED_PHONE:
            resId = R.string.duplicatePhone;
            break;
        case ErrorCode.FORMAT_ERROR_EMAIL:
            resId = R.string.emailFormatError;
            break;
            
        case ErrorCode.NOT_FOUND_EMAIL:
            resId = R.string.unregisteredEmail;
            break;
        case ErrorCode.REGISTED_EMAIL:
            resId = R.string.duplicateEmail;
            break;
        case ErrorCode.FREQUENT_VERIFYCODE:
            resId = R.string.verificationCodeMoreTimes;
            break;
        case ErrorCode.FREQUENT_LOGIN_FAIL:
        case ErrorCode.NEED_VERIFYCODE:
            resId = R.string.inputVerificationCode;
            break;
        case ErrorCode.FORMAT_ERROR_VERIFYCODE:
        case ErrorCode.ERROR_VERIFYCODE:
        case ErrorCode.NEED_REFRESH_VERIFYCODE:
        case ErrorCode.ERROR_TOKEN:
            resId = R.string.erroVerificationCode;
            break;        
        case ErrorCode.ERROR_TICKET:
            resId = R.string.ticket_not_yet;
            break; 
        case ErrorCode.NOT_FOUND_UID:
            resId = R.string.no_account;
            break;
        // Unlisted codes at or below 900, for example 404 or the timeout value -1, map to the
        // server error message. Unlisted higher codes, such as 1010 or 401001, yield null.
        default:
            if( errorCode <=900){
                resId = R.string.serverError;
            }
            break;
        }
        return resId == -1 ? null:mContext.getString(resId);
    }
    
    /**
     * This is true for the UID-not-found code and for both ticket errors, 1106, 1602 and 1601.
     * Every other value, including 0, gives false.
     */
    public static boolean isAccountInvalid(int errorCode) {
        return errorCode == ErrorCode.NOT_FOUND_UID
            || errorCode == ErrorCode.ERROR_TICKET
            || errorCode == ErrorCode.FORMAT_ERROR_TICKET;
    }
    public static boolean isClearServerData(int errorCode){
        return errorCode == ErrorCode.LOGGED_OUT_FOR_CLEAR_DATA;
    }
}

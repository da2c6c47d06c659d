/*
 * Callbacks for an HTTP request: start with a local file path, end with the result body and
 * response headers, or error with a cloud status code.
 */
package com.draberen.common.sync.http;

import java.util.HashMap;

public interface HttpCallBackListener {

    public void onStart(String localFile);

    public void onEnd(String result, HashMap<String, String> headerList) throws Exception;

    public void onError(int cloudStatus, String errorMsg) throws Exception;

}

package com.draberen.feedbackhelper.utils;

import com.android.volley.toolbox.HurlStack;

/**
 * The stack of the file queue. HurlStack writes a request's getBody() with its getBodyContentType(), so the
 * multipart body that MultiPartStringRequest builds goes out as it is.
 */
public class MultiPartStack extends HurlStack {
}

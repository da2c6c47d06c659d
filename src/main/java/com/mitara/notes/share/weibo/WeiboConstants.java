package com.mitara.notes.share.weibo;

/**
 * The app's Weibo Open API registration. The key is the app's own credential and is not part of
 * the sources; put the registered value here.
 */
public class WeiboConstants {
    /**
     * Sent as client_id on token refresh and used for the status APIs.
     */
    public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
    /** Default redirect page of the Weibo web authorisation. */
    public static final String SINA_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    /**
     * The permission scope asked for at authorisation.
     */
    public static final String SINA_SCOPE = "all";
}

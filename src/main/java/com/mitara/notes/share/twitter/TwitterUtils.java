package com.mitara.notes.share.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mitara.notes.utils.Constants;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The app's Twitter consumer credentials, kept in the preferences that TwitterAuthActivity reads.
 * The credentials are the app's own registration and are not part of the sources; put the
 * registered values here.
 */
public class TwitterUtils {
    private static final String PREFERENCES_NAME = "com_mitara_notes";
    /**
     * Written into preferences by getConsumerInfo. getTwitter reads only the stored copies.
     */
    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
    }

    public static boolean consumerInfoExist(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return !TextUtils.isEmpty(prefs.getString(Constants.PrefKeys.TWITTER_CONSUMER_KEY, ""))
                && !TextUtils.isEmpty(prefs.getString(Constants.PrefKeys.TWITTER_CONSUMER_SECRET, ""));
    }

    /** Stores the consumer credentials; the write completes asynchronously. */
    public static void getConsumerInfo(Context context) {
        // apply() updates the in-memory preferences at once, so reads in this process see the
        // values before the disk write finishes.
        getPrefs(context).edit()
                .putString(Constants.PrefKeys.TWITTER_CONSUMER_KEY, CONSUMER_KEY)
                .putString(Constants.PrefKeys.TWITTER_CONSUMER_SECRET, CONSUMER_SECRET)
                .apply();
    }

    public static void checkConsumerInfo(Context context) {
        // Stored values are kept. Changing the constants does not replace credentials that are
        // already in preferences.
        if (!consumerInfoExist(context)) {
            getConsumerInfo(context);
        }
    }

    /** A client for the stored consumer and the given access token. */
    static Twitter getTwitter(Context context, String token, String secret) {
        SharedPreferences prefs = getPrefs(context);
        ConfigurationBuilder builder = new ConfigurationBuilder();
        // Empty when checkConsumerInfo has not run yet.
        builder.setOAuthConsumerKey(prefs.getString(Constants.PrefKeys.TWITTER_CONSUMER_KEY, ""));
        builder.setOAuthConsumerSecret(prefs.getString(Constants.PrefKeys.TWITTER_CONSUMER_SECRET, ""));
        builder.setOAuthAccessToken(token);
        builder.setOAuthAccessTokenSecret(secret);
        // A new client on every call; nothing is cached between calls.
        return new TwitterFactory(builder.build()).getInstance();
    }
}

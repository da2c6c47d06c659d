// Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata.TCAgent), which no registry serves.
package com.tendcloud.tenddata;

import android.app.Activity;

/**
 * Page session reporting; the stand-in keeps nothing and sends nothing.
 */
public class TCAgent {

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}

/*
 * Stand-in for the vendor framework's usage tracker (mitara.app.tracker.Agent): an analytics
 * service, not rebuilt here. It takes the calls and sends nothing.
 */
package mitara.app.tracker;

import android.app.Application;

public class Agent {

    private static Agent sInstance;

    public static synchronized Agent getInstance() {
        if (sInstance == null) {
            sInstance = new Agent();
        }
        return sInstance;
    }

    public void init(Application application) {
    }

    public void flush() {
    }

    public void onClick(String action, String tag) {
    }

    public void onStatusDataDeleted(String action, String tag) {
    }

    public void onStatusDataChanged(String action, String tag, String data) {
    }

    public void onEvent(String action, String tag, long value, String data) {
    }
}

/*
 * Stand-in for the vendor framework's feature flags (mitara.util.config.Features). This is not a
 * Japanese or US vendor build, so both regional features are off.
 */
package mitara.util.config;

import android.content.Context;

public class Features {

    public static boolean isFeatureJPEnabled(Context context) {
        return false;
    }

    public static boolean isFeatureUSEnabled(Context context) {
        return false;
    }
}

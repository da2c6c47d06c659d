/*
 * Stand-in for the vendor framework's resource class (mitara.R). Only the vendor build reads it
 * (ToolsUtil.isSmartisan()); here its animation is the app's own slide_down_out.
 */
package mitara;

public final class R {
    public static final class anim {
        public static final int slide_down_out = com.mitara.notes.R.anim.slide_down_out;
    }
}

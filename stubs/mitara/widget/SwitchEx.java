/*
 * Stand-in for the vendor framework's switch widget (mitara.widget.SwitchEx): the platform Switch,
 * an on/off CompoundButton that layouts inflate and that reports each change to its listener.
 */
package mitara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchEx extends Switch {

    public SwitchEx(Context context) {
        super(context);
    }

    public SwitchEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

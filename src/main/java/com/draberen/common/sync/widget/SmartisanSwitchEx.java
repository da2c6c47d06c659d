/*
 * A subclass of Switch that adds no behaviour. Its three constructors pass straight through, so it
 * can be inflated from layout XML and styled like any Switch.
 */
package com.draberen.common.sync.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The on/off switch of the sync setting rows (common_setting_item_switch_layout).
 */
public class SmartisanSwitchEx extends Switch {

    public SmartisanSwitchEx(Context context) {
        super(context);
    }

    public SmartisanSwitchEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartisanSwitchEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

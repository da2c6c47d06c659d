package com.mitara.notes.utils;

import android.content.Context;

/**
 * Device status checks used before network work.
 */
public class DeviceStatusUtil {

    /**
     * Just forwards to NotesUtil.isOpenNetwork.
     */
    public static boolean checkNet(Context context) {
        return NotesUtil.isOpenNetwork(context);
    }
}

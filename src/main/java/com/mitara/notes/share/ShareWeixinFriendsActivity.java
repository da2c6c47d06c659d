package com.mitara.notes.share;

import android.app.Activity;
import android.os.Bundle;

/**
 * Declared only so that CustomShareItemBuilder finds an ActivityInfo for its chooser entry; the
 * web-page preview handles the pick itself, so this screen closes at once if started.
 */
public class ShareWeixinFriendsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes straight after super.onCreate. No layout is set, so nothing is shown.
        finish();
    }
}

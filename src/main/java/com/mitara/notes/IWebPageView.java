package com.mitara.notes;

import android.app.Activity;
import android.content.Intent;

/**
 * The screen the web-page share presenter drives: its progress, whether it still runs, and the
 * chooser that offers the page's link.
 */
public interface IWebPageView {
    void showProgressDialog();

    void hideProgressDialog();

    boolean isActivityRunning();

    Activity getCurrentActivity();

    void showChooserDialog(Intent intent);

    void hideChooserDialog();
}

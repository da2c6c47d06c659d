/*
 * Stand-in for the vendor framework's progress dialog (android.app.SmartisanProgressDialog): the
 * platform's spinning ProgressDialog.
 */
package android.app;

import android.content.Context;

public class SmartisanProgressDialog extends ProgressDialog {

    public SmartisanProgressDialog(Context context) {
        super(context);
    }
}

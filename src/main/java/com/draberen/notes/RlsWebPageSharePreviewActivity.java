package com.draberen.notes;

import android.content.Intent;

import com.mitara.notes.WebPageSharePreviewActivity;
import com.mitara.notes.share.webpage.BaseAccountManager;
import com.mitara.notes.share.webpage.ISmartisanAccountManager;

public class RlsWebPageSharePreviewActivity extends WebPageSharePreviewActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 12288 closes the preview on success; code SUBACTIVITY_ADD_NEW_ACCOUNT is the
        // login started by the account manager and retries the share.
        if (12288 == requestCode) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (resultCode == RESULT_OK && requestCode == BaseAccountManager.SUBACTIVITY_ADD_NEW_ACCOUNT) {
            mShareButton.performClick();
        }
    }

    @Override
    public ISmartisanAccountManager onCreateSmartisanAccountManager() {
        return new RlsNotesAccountManager();
    }

}

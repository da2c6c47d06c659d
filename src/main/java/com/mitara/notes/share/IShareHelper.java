/*
 * Contract for each social-network share backend: login, sharing content with a result callback,
 * forwarding authorization results, reporting login status and releasing share content.
 */
package com.mitara.notes.share;

import android.content.Intent;

public interface IShareHelper {
    public void doLogin(ShareSNSCenter.LoginCallback l, boolean showHint);
    
    public void share(ShareSNSCenter.ShareContent shareContent,
            ShareSNSCenter.ShareResultCallback l);

    void onAuthorizeCallBack(int requestCode, int resultCode, Intent data);
    
    boolean isLoginSuccess();
    
    public void destoryShareContent();

}

/*
 * Lists the signed-in accounts for one share network, Weibo or Twitter as chosen by an intent
 * extra, and lets the user add or remove them. UserManager supplies the account list and reports
 * changes through onUserChanged, which posts a message so mHandler reloads mUserBeans and
 * refreshes the adapter or the empty label. Adding an account goes through the IShareHelper from
 * ShareSNSCenter, whose authorization results come back via onActivityResult. Removing one goes
 * through a confirmation dialog that calls UserManager.clearInfo. The change listener is
 * registered at the end of onCreate and cleared in onDestroy.
 */
package com.mitara.notes.share;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitara.notes.BaseActivity;
import com.mitara.notes.R;
import com.mitara.notes.share.weibo.model.UserBean;
import com.mitara.notes.utils.Constants;
import com.mitara.notes.utils.DeviceStatusUtil;
import com.mitara.notes.utils.NotesUtil;

import java.util.List;

import mitara.app.MenuDialog;

@SuppressLint("HandlerLeak")
public class AccountManagerActivity extends BaseActivity implements View.OnClickListener,
        UserManager.OnUserChangeListener {

    private static final String TAG ="AccountManagerActivity";
    /**
     * The only message mHandler handles; it is posted whenever UserManager reports an account
     * change.
     */
    private static final int USERS_CHANGE = 1;
    private BaseAdapter mAccountAdapter;
    public ListView mListview;
    private LayoutInflater mLayoutInflater;
    private UserManager mUserManager;
    /**
     * The list of accounts the adapter draws from; mHandler replaces the whole list rather than
     * editing it, then notifies the adapter.
     */
    private List<UserBean> mUserBeans;
    private IShareHelper mShareHelper = null;
    private TextView emptyView;
    /**
     * Shared by every row's remove icon: a tap rotates that icon to 90 degrees, and dismissing the
     * confirm dialog rotates it back to 0.
     */
    private ObjectAnimator rotationAnimator;
    private ShareSNSCenter mShareSNSCenter;
    private ShareSNSCenter.SHARE_TYPE mShareType = ShareSNSCenter.SHARE_TYPE.WEIBO;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sinaweibo_account_manager);
        // account type SHARE_TYPE_TWITTER_INT selects Twitter, anything else Weibo
        int accountType = getIntent().getIntExtra("com.draberen.extra.user.TYPE", Constants.SHARE_TYPE_WEIBO_INT);
        if (accountType == Constants.SHARE_TYPE_TWITTER_INT) {
            mShareType = ShareSNSCenter.SHARE_TYPE.TWITTER;
        }

        mShareSNSCenter = new ShareSNSCenter(this);
        mShareHelper = mShareSNSCenter.getShareHelper(mShareType);
        mListview = (ListView) findViewById(R.id.sinaweibo_account_list);
        // UserManager and the share helper are built for the same mShareType, so the account list
        // and the login flow refer to one network.
        mUserManager = new UserManager(getApplicationContext(), mShareType);
        mUserBeans = mUserManager.getUsers();
        mLayoutInflater = LayoutInflater.from(this);
        mAccountAdapter = new WeiboAccountAdapter();
        mListview.setAdapter(mAccountAdapter);
        emptyView = (TextView) findViewById(R.id.sinaweibo_account_empty);
        if (mShareType == ShareSNSCenter.SHARE_TYPE.WEIBO) {
            emptyView.setText(getResources().getString(R.string.sinaweibo_account_empty));
        } else {
            emptyView.setText(getResources().getString(R.string.twitter_account_empty));
        }
        // The list's own empty view is a new TextView that is not in the layout; the visible empty
        // message is the emptyView label, whose visibility mHandler switches.
        mListview.setEmptyView(new TextView(this));
        findViewById(R.id.weibo_account_close).setOnClickListener(this);
        findViewById(R.id.weibo_account_add).setOnClickListener(this);
        // Registered last, after the adapter and views exist, because onUserChanged leads mHandler
        // to touch them.
        mUserManager.setOnUserChangeListener(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUserManager != null) {
            // Unregistering stops UserManager from calling back into this finished activity and
            // its handler.
            mUserManager.setOnUserChangeListener(null);
            mUserManager = null;
        }
    }
    
    
    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
            case R.id.weibo_account_close:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case R.id.weibo_account_add:
                if (!DeviceStatusUtil.checkNet(this)) {
                    Toast.makeText(this, R.string.toast_net_error, Toast.LENGTH_SHORT).show();
                } else {
                    // Cookies are removed before login so the sign-in flow starts without stored
                    // web session cookies. createInstance sets up the sync manager that older
                    // Android versions need before CookieManager is used.
                    CookieSyncManager.createInstance(getApplicationContext());
                    CookieManager.getInstance().removeAllCookie();
                    // The callback is empty because the list refreshes only through onUserChanged,
                    // not through the login result.
                    mShareHelper.doLogin(new ShareSNSCenter.LoginCallback() {
                        @Override
                        public void onLoginFinished(boolean isSuccess) {
                        }
                    }, true);
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back behaves like the close button and reports RESULT_OK to the caller.
        setResult(Activity.RESULT_OK);
        finish();
    }
    
    class WeiboAccountAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            return mUserBeans.size();
        }
        
        @Override
        public Object getItem(int position) {
            return mUserBeans.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // Positions double as ids because the items have no stable id of their own.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder ;
            // Rows are recycled: a row is inflated and its child views cached in a ViewHolder tag
            // once, and later calls reuse them.
            if(convertView == null ){
                convertView = mLayoutInflater.inflate(R.layout.sinaweibo_account_manager_item, null);
                viewHolder = new ViewHolder();
                viewHolder.profleiv = (BImageView) convertView.findViewById(R.id.account_item_profile);
                viewHolder.screenNmae = (TextView) convertView.findViewById(R.id.account_item_screen_name);
                viewHolder.accountRemove = (ImageView) convertView.findViewById(R.id.account_item_remove);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }
            
            final UserBean user = mUserBeans.get(position);
            viewHolder.profleiv.setURL(user.profileImageUrl);
            viewHolder.screenNmae.setText(user.screenName);
            
            // The user is stored on the remove icon so the confirm dialog's delete button can read
            // which account to clear.
            viewHolder.accountRemove.setTag(user);
            viewHolder.accountRemove.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    rotationAnimator = ObjectAnimator.ofFloat(v, View.ROTATION, 90).setDuration(150);
                    rotationAnimator.start();
                    deleteSinaAccountMenu(v);
                }
            });
            return convertView;
        }
    }
    static class ViewHolder {
        BImageView profleiv ;
        TextView screenNmae ;
        ImageView accountRemove ;
    }
    
    @Override
    public void onUserChanged() {
        // The reload is posted to mHandler, which was created with the activity, so the view
        // updates run on that thread rather than the caller's. updateCurrentUser is called here,
        // outside the handler.
        mHandler.sendEmptyMessage(AccountManagerActivity.USERS_CHANGE);
        mUserManager.updateCurrentUser();
    }
    
    private final Handler mHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {
                case USERS_CHANGE:
                    mUserBeans = mUserManager.getUsers();
                    // With zero accounts the list is hidden and the empty label shown, without
                    // notifying the adapter. Otherwise the adapter is notified so getCount picks
                    // up the new mUserBeans.
                    if (mUserBeans.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        mListview.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        mListview.setVisibility(View.VISIBLE);
                        mAccountAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }  
    }; 
    
    private void deleteSinaAccountMenu(final View view) {
        MenuDialog dialog = new MenuDialog(AccountManagerActivity.this);
        dialog.setTitle(R.string.sinaweibo_delete_account_dialog_confirm);
        dialog.setPositiveButton(R.string.delete_note_confirm, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // view is the remove icon, whose tag getView set to that row's UserBean.
                UserBean userBean = (UserBean) view.getTag();
                mUserManager.clearInfo(userBean);
            }
        });
        
        dialog.show();
        // On dismissal the icon rotates back to 0 degrees, undoing the 90-degree turn made by the
        // tap.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                rotationAnimator = ObjectAnimator.ofFloat(view, View.ROTATION, 0).setDuration(150);
                rotationAnimator.start();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The static flag is set true in onStart and false in onStop, so it tracks whether this
        // screen is started.
        NotesUtil.sIsWeiboAccountManagerActivityRunning = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        NotesUtil.sIsWeiboAccountManagerActivityRunning = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mShareHelper != null) {
            // Forwards results from the login authorization activity so the helper can finish
            // sign-in; this is skipped if no helper was created.
            mShareHelper.onAuthorizeCallBack(requestCode, resultCode, data);
        }
    }
}

/*
 * Settings screen for one app's sync task: account avatar and name, a sync switch for the task,
 * and a Wi-Fi switch. Sync progress arrives through CloudSyncTaskListener callbacks, which post
 * messages to mHandler with the task id as what and a start or over flag as obj. The handler then
 * updates the switch's syncing, last-time and count display. Account data changes post
 * TO_DATA_CHANGED, which refreshes the avatar. Listeners are registered in onCreateView and again
 * whenever the fragment is shown, dropped when it is hidden, and all released in onDestroyView.
 */
package com.draberen.common.sync;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draberen.common.accounts.BaseFragment;
import com.draberen.common.accounts.SmartisanAccount;
import com.draberen.common.sync.db.CommonDBHelper;
import com.draberen.common.sync.task.CloudSyncTaskListener;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;
import com.draberen.common.sync.widget.SettingItemSwitch;

import java.util.ArrayList;

public class SettingFragment extends BaseFragment {

    public static final String TAG = "SettingFragment";

    /**
     * TO_START_SYNC and TO_OVER_SYNC travel in msg.obj. TO_DATA_CHANGED is used as msg.what
     * itself, so it shares that value space with task ids in the handler's switch.
     */
    private static final int TO_START_SYNC = 1;

    private static final int TO_OVER_SYNC = 2;

    private static final int TO_DATA_CHANGED = 16;

    private Button mExitLogin;

    private TextView mTitle;

    private TextView mBack;

    private SettingItemSwitch mSyncCommonView;

    private SettingItemSwitch mSyncCommonWithWifi;

    private CommonDBHelper mDbHelper;

    private ImageView mPhoto;

    private TextView mUsername;

    private Resources mRes;

    /**
     * A Handler made with no Looper binds to the Looper of the thread that creates this fragment,
     * so handleMessage runs there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            int syncFlag = -1;
            String lastSyncTime = "";
            String count = "";
            // Empty messages such as TO_DATA_CHANGED carry no obj. They skip the database and
            // preference reads, and syncFlag stays -1, so neither sync branch runs for them.
            if (null != msg.obj) {
                syncFlag = (Integer) msg.obj;
                lastSyncTime = CommonUtil.getSettingDisplayTime(mAppContext,
                        mDbHelper.getLastSyncTimeByType(what, true, mUID));
                count = CommonUtil.getCountFromSharedPreference(mAppContext, what);
            }
            switch (what) {
                // TO_SYNC_CALENDARS and TO_SYNC_NOTES are the task ids that getSummString knows how
                // to count.
                case Constants.TO_SYNC_CALENDARS:
                case Constants.TO_SYNC_NOTES:
                    if (TO_START_SYNC == syncFlag) {
                        mSyncCommonView.displaySyncingDataState();
                    } else if (TO_OVER_SYNC == syncFlag) {
                        mSyncCommonView.syncIsOver(lastSyncTime,
                                getSummString(what, count.length() == 0 ? "0" : count));
                    }
                    break;
                case TO_DATA_CHANGED:
                    refresh();
                    break;
            }
        }

    };
    private SettingItemSwitch.OnSettingItemListener mSettingItemListener = new SettingItemSwitch.OnSettingItemListener() {
        @Override
        public void onCheckedChanged(SettingItemSwitch sis, boolean isChecked) {
            CommonUtil.log(TAG, "onCheckedChanged() isChecked=" + isChecked);
            int id = sis.getId();
            if (id == R.id.commonSyncWithWifi) {
                // Preference key TO_SYNC_WITH_WIFI matches the task id given to the Wi-Fi switch
                // and read again in initializaSyncItemsStatus.
                CommonUtil.saveAgreeToSharedPreference(mAppContext, Constants.TO_SYNC_WITH_WIFI, isChecked);
            } else if (id == R.id.commonSyncSwitchView) {// 同步开关
                // Both directions store the enabled state first. Turning off broadcasts straight
                // away with the false flag; turning on goes through the agreement check below.
                int taskId = sis.getTaskId();
                mAccountManager.setSyncEnable(taskId, isChecked);
                if (!isChecked) {
                    sendRunServiceBroadcast(taskId, isChecked);
                } else {
                    // Turning sync on without agreement opens screen ID_FRAGMENT_USERPROPT instead
                    // of starting the service.
                    if (!mAccount.isAgree()) {
                        mActivity.switchFragment(getLocalId(), Constants.ID_FRAGMENT_USERPROPT, null);
                    } else {
                        sendRunServiceBroadcast(taskId);
                    }
                }
            }
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View clickedView) {
            int id = clickedView.getId();
            if (id == R.id.exitLogin) {
                // Only asks mContextHandler for the exit dialog; nothing is logged out in this
                // method.
                mContextHandler.sendEmptyMessage(Constants.MSG_DIALOG_FOR_EXIT_MOVER);
            }
        }
    };

    private CloudSyncTaskListener mCloudSyncTaskListener = new CloudSyncTaskListener() {
        @Override
        public void onSuccess(int taskId) {
            CommonUtil.log(TAG, "onSuccess() taskId=" + taskId);
            // Success shows the finished state after 300 ms and errors after 1000 ms, while
            // onStart is posted with no delay.
            mHandler.sendMessageDelayed(Message.obtain(mHandler, taskId, TO_OVER_SYNC), 300);
        }

        @Override
        public void onStart(int taskId) {
            CommonUtil.log(TAG, "onStart() taskId=" + taskId);
            Message.obtain(mHandler, taskId, TO_START_SYNC).sendToTarget();
        }

        @Override
        public void onError(int taskId, int errorCode) {
            CommonUtil.log(TAG, "onError() taskId=" + taskId);
            mHandler.sendMessageDelayed(Message.obtain(mHandler, taskId, TO_OVER_SYNC), 1000);
        }

    };

    private ArrayList<OnFragmentVisibleListener> mListeners;

    private SmartisanAccount.DataChanedListener mAccountDataListener = new SmartisanAccount.DataChanedListener() {

        @Override
        public void changed(int taskFlag, String status) {
            // taskFlag and status are ignored; every change only refreshes the avatar and name on
            // the handler's thread.
            mHandler.sendEmptyMessage(TO_DATA_CHANGED);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CommonUtil.log(TAG, "onCreateView()");
        mDbHelper = new CommonDBHelper(mAppContext);
        // Also registered from onHiddenChanged(false), which onResume calls.
        mThreadExecutorManager.registerListener(mCloudSyncTaskListener);
        mRootView = inflater.inflate(R.layout.common_cloud_sync_main, container, false);

        View view = mRootView.findViewById(R.id.sync_main_title_bar);
        mTitle = (TextView) view.findViewById(R.id.title);
        mTitle.setText(getString(R.string.smartisan_mover));
        mBack = (TextView) view.findViewById(R.id.back);
        mBack.setText(mActivity.getBackString());

        mUsername = (TextView) mRootView.findViewById(R.id.username);
        mPhoto = (ImageView) mRootView.findViewById(R.id.header);
        mExitLogin = (Button) mRootView.findViewById(R.id.exitLogin);
        mExitLogin.setOnClickListener(mClickListener);
        // refresh touches only the name and photo views, so it can run before the switches are
        // looked up.
        refresh();

        mSyncCommonWithWifi = (SettingItemSwitch) mRootView.findViewById(R.id.commonSyncWithWifi);
        mSyncCommonView = (SettingItemSwitch) mRootView.findViewById(R.id.commonSyncSwitchView);

        mSyncCommonWithWifi.setTaskId(Constants.TO_SYNC_WITH_WIFI);
        mSyncCommonView.setTaskId(mActivity.getTaskId());


        CommonDBHelper db = new CommonDBHelper(mAppContext);
        // Must be set before getSummString runs at the next step, because getSummString reads
        // mRes.
        mRes = mAppContext.getResources();

        String count = CommonUtil.getCountFromSharedPreference(mAppContext, mActivity.getTaskId());
        String lastSyncTime = CommonUtil.getSettingDisplayTime(mAppContext,
                db.getLastSyncTimeByType(mActivity.getTaskId(), true, mUID));

        // With no stored count, "not synced" text is shown. Otherwise the text comes from
        // getSummString, which gives null for task ids other than calendars and notes.
        String sumtString = TextUtils.isEmpty(count) ? getString(R.string.setting_not_sync) : getSummString(mActivity.getTaskId(), count);

        mSyncCommonView.initUpdateTime(lastSyncTime, sumtString, null);

        // Caps the Wi-Fi switch's title width at a dimension resource and wraps its height.
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                mAppContext.getResources().getDimensionPixelSize(R.dimen.settings_item_title_max_width),
                LinearLayout.LayoutParams.WRAP_CONTENT);

        mSyncCommonWithWifi.initUpdateTime(null, null, layoutParam);

        mSyncCommonWithWifi.setOnSettingItemListener(mActivity, mSettingItemListener);
        mSyncCommonView.setOnSettingItemListener(mActivity, mSettingItemListener);
        // Both switches are told of every hidden or shown change in onHiddenChanged; this compiles
        // only because SettingItemSwitch implements OnFragmentVisibleListener.
        mListeners = new ArrayList<>();
        mListeners.add(mSyncCommonView);
        mListeners.add(mSyncCommonWithWifi);

        // Paired with unregisterDataListener in onDestroyView.
        mAccount.registerDataListener(mAccountDataListener);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CommonUtil.log(TAG, "onActivityCreated()");
        // Switch states come from stored values here. The service is started, and user info is
        // fetched only while the account has not agreed.
        initializaSyncItemsStatus();
        CommonUtil.startorStopService(mAppContext, true);
        if (!mAccount.isAgree()) {
            CommonUtil.getUserInfo(mAppContext);
        }
    }

    /**
     * The parsed count picks the plural form, and the count string is the format argument. For
     * example, "3" gives quantity 3 with "3" in the text.
     */
    protected String getSummString(int taskId, String count) {
        if (taskId == Constants.TO_SYNC_CALENDARS) {
            // count must parse as an integer; a task id other than TO_SYNC_CALENDARS or
            // TO_SYNC_NOTES gives null.
            return mRes.getQuantityString(R.plurals.detail_content_calendars, Integer.parseInt(count), count);
        } else if (taskId == Constants.TO_SYNC_NOTES) {
            return mRes.getQuantityString(R.plurals.detail_content_notes, Integer.parseInt(count), count);
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        initializaSyncItemsStatus();
        // Every resume runs the shown path, so the sync listener is registered again and the
        // switch states are read once more.
        onHiddenChanged(false);
    }

    private void initializaSyncItemsStatus() {
        // Both states are read from storage (preferences and the account manager), not kept from
        // earlier toggles.
        mSyncCommonWithWifi.setChecked(CommonUtil.getAgreeFromSharedPreference(mAppContext, Constants.TO_SYNC_WITH_WIFI));
        mSyncCommonView.setChecked(mAccountManager.isSyncEnable(mActivity.getTaskId()));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        CommonUtil.log(TAG, "onHiddenChanged() hidden=" + hidden);
        if (!hidden) {
            // update login info
            refresh();
            // update current account status
            initializaSyncItemsStatus();
            // add sync listener
            mThreadExecutorManager.registerListener(mCloudSyncTaskListener);
        } else {
            mThreadExecutorManager.unregisterListener(mCloudSyncTaskListener);
        }
        // Runs after the listener change, for both hidden and shown.
        for(OnFragmentVisibleListener l:mListeners){
            l.onFragmentHiddenChanged(hidden);
        }
    }

    private void refresh() {
        updateAvatarDesc(mUsername, mPhoto);
    }

    @Override
    public void onDestroyView() {
        CommonUtil.log(TAG, "onDestroyView()");
        mThreadExecutorManager.unregisterListener(mCloudSyncTaskListener);

        // Only the main sync switch has its item listener removed here.
        mSyncCommonView.removeSettingItemListener();

        if (null != mHandler) {
            // A null token removes every pending message, including the delayed 300 ms and 1000 ms
            // finish messages, so none reach the handler after the view is gone.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (null != mListeners) {
            mListeners.clear();
        }
        mAccount.unregisterDataListener(mAccountDataListener);

        // Drops references to the listeners, the handler and the listener list.
        mClickListener = null;
        mCloudSyncTaskListener = null;
        mSettingItemListener = null;
        mHandler = null;
        mListeners = null;
        mExitLogin.setOnClickListener(null);

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        CommonUtil.log(TAG, "onDetach()");
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        CommonUtil.log(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public String getLocalTag() {
        return TAG;
    }

    @Override
    public int getLocalId() {
        return Constants.ID_FRAGMENT_SETTING;
    }

    @Override
    public int getEnterEnterAnim() {
        return 0;
    }

    @Override
    public int getEnterExitAnim() {
        return 0;
    }


    /**
     * Implemented by the two switches held in mListeners.
     */
    public interface OnFragmentVisibleListener {
        void onFragmentHiddenChanged(boolean hidden);
    }
}

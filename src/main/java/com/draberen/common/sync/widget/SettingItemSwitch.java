/*
 * Settings row that inflates a switch, a summary, a count and a progress bar from one layout, and
 * passes each switch change to a single OnSettingItemListener. The owner sets the task id before
 * initUpdateTime, which picks the title from it and fills in the summary and count. During a sync,
 * displaySyncingDataState swaps the summary for the progress bar, and syncIsOver swaps them back.
 * The hosting fragment's hidden state turns the switch off or on through onFragmentHiddenChanged.
 */
package com.draberen.common.sync.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberen.common.accounts.AccountsActivity;
import com.draberen.common.sync.R;
import com.draberen.common.sync.SettingFragment;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;

public class SettingItemSwitch extends RelativeLayout implements SettingFragment.OnFragmentVisibleListener {

    private final String TAG = "SettingItemSwitch";
    private TextView mCount;
    private TextView mSummary;
    private SmartisanSwitchEx mSwitch;
    private ProgressBar mProgress;
    private Context mContext;
    /**
     * Styled attributes read at construction and kept until initUpdateTime reads the title from
     * them and recycles them.
     */
    private TypedArray mTypedArray;
    private OnSettingItemListener mOnCheckedChangeListener;

    /**
     * Chooses the title in initUpdateTime and stays 0 until setTaskId is called.
     */
    private int mTaskId;

    public SettingItemSwitch(Context context) {
        this(context, null);

    }

    public SettingItemSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflates into this row with attachToRoot true, so the findViewById calls below find the
        // children inside it.
        LayoutInflater.from(context).inflate(R.layout.common_setting_item_switch_layout, this, true);
        mContext = context;
        mSummary = (TextView) findViewById(R.id.item_summary);
        mCount = (TextView) findViewById(R.id.item_count);
        mSwitch = (SmartisanSwitchEx) findViewById(R.id.item_switch);
        mProgress = (ProgressBar) findViewById(R.id.sync_progress_bar);
        mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingItemSwitch, defStyle, 0);
        // The initial checked state comes from the attribute at index 2 of the SettingItemSwitch
        // styleable, and is false when that attribute is absent.
        mSwitch.setChecked(mTypedArray.getBoolean(2, false));
        setClickable(false);
        setFocusable(false);
        // The item itself consumes every touch event
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // OnCheckedChangeListener will callback method onCheckedChanged
        // after android framework call setChecked() in {@link CompoundButton#setChecked}
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                CommonUtil.log(TAG, "mSwitch  onCheckedChanged:" + isChecked);
                // With no listener registered, a change is only logged.
                if (mOnCheckedChangeListener == null) {
                    return;
                }

                // Tags the switch with this row's view id before notifying, so the button carries
                // the id of the row it sits in.
                buttonView.setTag(getId());
                mOnCheckedChangeListener.onCheckedChanged(SettingItemSwitch.this, isChecked);
            }

        });
    }

    /**
     * Call after setTaskId, because the title is chosen from the task id. Non-null params replace
     * the title's layout params, ellipsize it at the end and hide the count, although the count
     * text is still set below.
     */
    public void initUpdateTime(String time, String syncCount, LinearLayout.LayoutParams params) {
        TextView title = (TextView) findViewById(R.id.item_title);

        if (params != null) {
            title.setLayoutParams(params);
            title.setEllipsize(TextUtils.TruncateAt.END); // set ellipize
            mCount.setVisibility(GONE);
        }
        String titleTxt = null;
        // Title depends on the task id
        switch (mTaskId) {
            // Task ids other than TO_SYNC_CALENDARS, TO_SYNC_NOTES and TO_SYNC_WITH_WIFI leave the
            // title null, which clears it.
            case Constants.TO_SYNC_CALENDARS:
                titleTxt = mContext.getString(R.string.calender);
                break;
            case Constants.TO_SYNC_NOTES:
                titleTxt = mContext.getString(R.string.note);
                break;
            case Constants.TO_SYNC_WITH_WIFI:
                // Reads the attribute at index 0, so this needs the typed array not yet recycled.
                titleTxt = mTypedArray.getText(0).toString();
                break;
            default:
                break;
        }
        title.setText(titleTxt);

        // summary use for time alert info
        mSummary.setText(time);
        mCount.setText(syncCount);
        // After this the typed array must not be read again, which makes this a one-time
        // initializer for the TO_SYNC_WITH_WIFI title.
        mTypedArray.recycle();
    }

    // Set switch button drawable
    public void setButtonDrawable(int drawable) {
        mSwitch.setButtonDrawable(drawable);
    }

    /**
     * Both overloads force the summary visible, even while a sync has it hidden.
     */
    public void setSummary(CharSequence text) {
        mSummary.setVisibility(View.VISIBLE);
        mSummary.setText(text);
    }

    public void setSummary(int text) {
        mSummary.setVisibility(View.VISIBLE);
        mSummary.setText(text);
    }

    public void setTaskId(int id) {
        mTaskId = id;
    }

    public int getTaskId() {
        return mTaskId;
    }

    /**
     * Only the listener is stored, and a later call replaces the earlier one.
     */
    public void setOnSettingItemListener(AccountsActivity activity,
            OnSettingItemListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public void removeSettingItemListener() {
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener = null;
        }
    }

    /**
     * CompoundButton calls its change listener only when the state really changes, so a change
     * made here also reaches the OnSettingItemListener.
     */
    public void setChecked(boolean isChecked) {
        mSwitch.setChecked(isChecked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        mSwitch.setEnabled(enabled);
    }

    /**
     * Has the same effect as setChecked, including the listener callback on a change, plus a log
     * line.
     */
    public void moveCheck(boolean isChecked) {
        CommonUtil.log(TAG, "mSwitch MOVE CHECK");
        mSwitch.setChecked(isChecked);
    }

    public boolean isChecked() {
        return mSwitch.isChecked();
    }

    public void setSwitchEnable(boolean enabled) {
        // Goes through the overridden setEnabled, so here too only the switch changes state.
        setEnabled(enabled);
        mSwitch.setEnabled(enabled);
    }

    /* when we start to do the first task ,changes the view to the syncProgress mode */
    public void displaySyncingDataState() {
        // The guard makes repeated calls harmless. Once the progress bar is showing, later calls
        // do nothing, so the count keeps the syncing text.
        if (mProgress.getVisibility() == GONE) {
            mSummary.setVisibility(GONE);
            mProgress.setVisibility(VISIBLE);
            // The count view shows the syncing message while the progress bar is up.
            mCount.setText(mContext.getString(R.string.setting_is_syncing));
        }
    }

    public void syncIsOver(String alertTime, String count) {
        // Returns early unless displaySyncingDataState showed the progress bar, so a finish
        // without a start leaves the summary and count unchanged.
        if (mProgress.getVisibility() != VISIBLE) {
            return;
        }

        mSummary.setVisibility(VISIBLE);
        mSummary.setText(alertTime);
        // The count is made visible again, which also undoes the hiding done by initUpdateTime
        // when it was given layout params.
        mCount.setVisibility(VISIBLE);
        mCount.setText(count);
        mProgress.setVisibility(GONE);
    }

    @Override
    public void onFragmentHiddenChanged(boolean hidden) {
        // A hidden fragment disables the switch, and a shown fragment enables it again.
        if (hidden) {
            setSwitchEnable(false);
        } else {
            setSwitchEnable(true);
        }
    }

    public boolean isProgressVisible() {
        return mProgress.getVisibility() == VISIBLE;
    }

    /**
     * Changes only the text and leaves visibility as it is.
     */
    public void updateCount(String count) {
        mCount.setText(count);
    }


    /**
     * Receives the row, not the CompoundButton, together with the new checked state.
     */
    public interface OnSettingItemListener {
        public void onCheckedChanged(SettingItemSwitch item, boolean isChecked);
    }
}

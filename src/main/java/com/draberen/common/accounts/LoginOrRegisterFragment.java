/*
 * Builds a notice screen with a title, a back label supplied by the hosting activity, and a
 * description filled with a name chosen from the activity's task id. Apart from the view setup, it
 * only logs lifecycle calls and reports its tag, its id and two animations.
 */
package com.draberen.common.accounts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draberen.common.sync.R;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;

/**
 * Notice screen whose description names the app that started the task: task id TO_SYNC_CALENDARS
 * gives the calendar string, TO_SYNC_NOTES gives the note string.
 */
public class LoginOrRegisterFragment extends BaseFragment {
    public static final String TAG = "LoginOrRegisterFragment";

    private TextView mTitle;
    private TextView mBack;
    private TextView mDesc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CommonUtil.log(TAG, "onCreateView()");
        mRootView = inflater.inflate(R.layout.common_accounts_notice, container, false);

        View titleBar = mRootView.findViewById(R.id.notice_title_bar);
        mTitle = (TextView) titleBar.findViewById(R.id.title);
        mTitle.setText(getString(R.string.smartisan_mover));
        mBack = (TextView) titleBar.findViewById(R.id.back);
        mBack.setText(mActivity.getBackString());
        mDesc = (TextView) mRootView.findViewById(R.id.description_content);

        // For a task id that matches neither constant, name stays null, and String.format renders
        // it as the text null.
        int taskId = mActivity.getTaskId();
        String name = null;
        if (taskId == Constants.TO_SYNC_CALENDARS) {
            name = getString(R.string.calender);
        } else if (taskId == Constants.TO_SYNC_NOTES) {
            name = getString(R.string.note);
        }
        mDesc.setText(String.format(getString(R.string.description_content), name));
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // These lifecycle overrides only call super and log.
        super.onActivityCreated(savedInstanceState);
        CommonUtil.log(TAG, "onActivityCreated()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CommonUtil.log(TAG, "onDestroyView()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        CommonUtil.log(TAG, "onDetach()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CommonUtil.log(TAG, "onDestroy()");
    }

    @Override
    public String getLocalTag() {
        return TAG;
    }

    @Override
    public int getLocalId() {
        return Constants.ID_FRAGMENT_LOGINORREGISTER;
    }

    @Override
    public int getEnterEnterAnim() {
        return R.anim.in_from_right;
    }

    @Override
    public int getEnterExitAnim() {
        return R.anim.out_to_left;
    }

}

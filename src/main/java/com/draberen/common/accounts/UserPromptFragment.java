/*
 * Shows a prompt that asks the user to turn a cloud service on or off, and records the answer on
 * the shared account state. Either button stores an agree flag and a sync-enabled flag keyed by
 * the activity's task id. Enabling also sends two service broadcasts. Both paths then open the
 * setting fragment when isShowNext is true, or else set the PROMPT exit action and finish the
 * activity.
 */
package com.draberen.common.accounts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draberen.common.sync.R;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;

/**
 * mAccount, mAccountManager and mActivity come from BaseFragment and are not set here, so they
 * must be ready before either button is clicked.
 */
public class UserPromptFragment extends BaseFragment {
    public static final String TAG = "UserPromptFragment";

    private TextView mBackButton, mTitle;
    private Button mEableButton, mDisableButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CommonUtil.log(TAG, "onCreateView()");

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.common_login_prompt, container, false);

        View titleBar = rootView.findViewById(R.id.prompt_title_bar);
        mBackButton = (TextView) titleBar.findViewById(R.id.back);
        // The title bar includes a back control, which is hidden so this screen shows no back
        // button in its title bar.
        mBackButton.setVisibility(View.GONE);

        mTitle = (TextView) titleBar.findViewById(R.id.title);
        mTitle.setText(getString(R.string.promptTitle));

        mEableButton = (Button) rootView.findViewById(R.id.enableCloudService);
        mDisableButton = (Button) rootView.findViewById(R.id.disableCloudService);
        mEableButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Agree is stored as the string "1" here and as "0" in the disable handler.
                mAccount.setAgree("1");
                mAccountManager.setSyncEnable(mActivity.getTaskId(), true);
                // Two broadcasts go out: one with the fixed value TO_SYNC_ACCOUNT_INFO and one with
                // the activity's task id, which is the same id used for setSyncEnable above.
                sendRunServiceBroadcast(Constants.TO_SYNC_ACCOUNT_INFO);
                sendRunServiceBroadcast(mActivity.getTaskId());
                // Both buttons share this branch: ID_FRAGMENT_SETTING is the id of the next
                // fragment, and ID_FRAGMENT_USERPROPT, returned by getLocalId, is this one.
                if (isShowNext()) {
                    mActivity.switchFragment(getLocalId(), Constants.ID_FRAGMENT_SETTING, null);
                } else {
                    mActivity.setExitAction(Constants.GuideExitAction.PROMPT);
                    mActivity.finish();
                }
            }
        });

        mDisableButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabling records the refusal but sends no broadcasts, then takes the same
                // next-or-finish branch as enabling.
                mAccount.setAgree("0");
                mAccountManager.setSyncEnable(mActivity.getTaskId(), false);
                if (isShowNext()) {
                    mActivity.switchFragment(getLocalId(), Constants.ID_FRAGMENT_SETTING, null);
                } else {
                    mActivity.setExitAction(Constants.GuideExitAction.PROMPT);
                    mActivity.finish();
                }
            }
        });

        return rootView;
    }



    @Override
    public void onResume() {
        CommonUtil.log(TAG, "onResume()");
        super.onResume();
        // Both buttons are enabled again each time the fragment resumes.
        mEableButton.setEnabled(true);
        mDisableButton.setEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        CommonUtil.log(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        CommonUtil.log(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        CommonUtil.log(TAG, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        CommonUtil.log(TAG, "onDetach()");
        super.onDetach();
    }

    @Override
    public String getLocalTag() {
        return TAG;
    }

    @Override
    public int getLocalId() {
        // This id is passed as the source fragment to switchFragment in both click handlers.
        return Constants.ID_FRAGMENT_USERPROPT;
    }

    @Override
    public int getEnterEnterAnim() {
        // The two same-direction cases slide in from and out to the bottom, while both mixed cases
        // return fade_out; the caller decides how each pair is applied.
        return R.anim.in_from_bottom;
    }


    @Override
    public int getEnterExitAnim() {
        return R.anim.fade_out;
    }


    @Override
    public int getExitEnterAnim() {
        return R.anim.fade_out;
    }

    @Override
    public int getExitExitAnim() {
        return R.anim.out_to_bottom;
    }

}

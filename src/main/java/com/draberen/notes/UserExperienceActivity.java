package com.draberen.notes;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mitara.widget.SwitchEx;

/**
 * Settings screen for the experience-plan opt-in. It has a switch bound to the stored plan choice
 * and a row that opens the plan text. The switch writes each change at once through
 * NotesPreference.setUserPlan. onResume reloads the switch from storage, so it reflects choices
 * made elsewhere, such as in the first-launch dialog. The plan text is opened without the
 * from-dialog extra, so ExperiencePlanContentActivity shows its back button and uses the
 * left/right animations.
 */
public class UserExperienceActivity extends Activity {

    private SwitchEx mSwitchBtn = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_experience);
        updateTitleBar();

        RelativeLayout contentItem = (RelativeLayout) findViewById(R.id.user_experience_content);
        contentItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // No from-dialog extra is added here, so the content screen reads false and
                // behaves as a pushed settings page.
                Intent intent = new Intent();
                intent.setClass(UserExperienceActivity.this,
                        ExperiencePlanContentActivity.class);
                UserExperienceActivity.this.startActivity(intent);
                UserExperienceActivity.this.overridePendingTransition(R.anim.right_in,
                        R.anim.left_out);
            }
        });
        mSwitchBtn = (SwitchEx) findViewById(R.id.user_experience_switch);
        // setChecked in updateExperienceState also fires this listener when the state changes. In
        // that case it writes back the value that was just read, so storage stays the same.
        mSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setExperienceState(isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateExperienceState();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void updateTitleBar() {
        Resources res = this.getResources();

        /// Initial back button.
        TextView backBtn = (TextView) this
                .findViewById(R.id.setting_titlebar_back);
        backBtn.setBackgroundResource(R.drawable.setting_back_arrow);
        String backStr = res.getString(R.string.title_activity_setting);
        backBtn.setText(backStr);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        /// Initial activity title.
        TextView titleBtn = (TextView) this
                .findViewById(R.id.setting_titlebar_title);
        String titleStr = res.getString(R.string.user_experience_title_txt);
        titleBtn.setText(titleStr);
    }

    private void setExperienceState(boolean enable) {
        NotesPreference.setUserPlan(this, enable);
    }

    private void updateExperienceState() {
        boolean enable = false;
        // Shows the stored choice only. On devices where checkPlanEnable forces analytics on, the
        // switch can still read off.
        if (NotesPreference.isPlanEnable(this)) {
            enable = true;
        }
        if (mSwitchBtn != null) {
            mSwitchBtn.setChecked(enable);
        }
    }

    @Override
    public void finish() {
        super.finish();

        // The reverse of the right_in/left_out pair used when opening the content page, so back
        // navigation slides the other way.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}

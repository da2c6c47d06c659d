/*
 * Settings screen with two rows that work as a pair of radio choices for the notes footer: the
 * normal footer or no signature. Each tap updates both check marks and writes the choice at once
 * through NotesPreference.setFooterState, so nothing depends on how the screen is closed. The
 * stored value is read twice. initFooter reads it to set the starting marks, and onDestroy reads
 * it to report the final choice through Tracker.
 */
package com.draberen.notes;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitara.notes.utils.Tracker;

public class FooterSwitchActivity extends Activity {

    private RelativeLayout mFooterNormal = null;
    private RelativeLayout mFooterNoSignature = null;
    private ImageView mNormalFlag = null;
    private ImageView mNosignatureFlag = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_footer_switch);
        initFooter();
        updateTitleBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The report is made only once, on destroy, and reflects the last stored choice, not each
        // tap. If the setting was never written, isFooterNormal defaults to true and the normal
        // label is reported.
        if (NotesPreference.isFooterNormal(this)) {
            Tracker.onClick(R.string.setting_notes_footer,
                    getString(R.string.setting_notes_footer_smartisannotes));
        } else {
            Tracker.onClick(R.string.setting_notes_footer,
                    getString(R.string.setting_notes_footer_somenotes));
        }
    }

    private void initFooter() {
        mNormalFlag = (ImageView) findViewById(R.id.footer_switch_normal_flag);
        mFooterNormal = (RelativeLayout) findViewById(R.id.footer_switch_normal);
        // Both listeners hide the other row's mark before the preference is written, so only one
        // mark is ever visible. Tapping the row that is already selected writes the same value
        // again.
        mFooterNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mNormalFlag.setVisibility(View.VISIBLE);
                mNosignatureFlag.setVisibility(View.GONE);
                NotesPreference.setFooterState(FooterSwitchActivity.this, true);
            }
        });

        mNosignatureFlag = (ImageView) findViewById(R.id.footer_switch_nosignature_flag);
        mFooterNoSignature = (RelativeLayout) findViewById(R.id.footer_switch_nosignature);
        mFooterNoSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mNormalFlag.setVisibility(View.GONE);
                mNosignatureFlag.setVisibility(View.VISIBLE);
                NotesPreference.setFooterState(FooterSwitchActivity.this, false);
            }
        });

        // Sets the starting marks from storage. On the first visit nothing is stored yet, so the
        // normal footer is shown as selected.
        if (NotesPreference.isFooterNormal(this)) {
            mNormalFlag.setVisibility(View.VISIBLE);
            mNosignatureFlag.setVisibility(View.GONE);
        } else {
            mNormalFlag.setVisibility(View.GONE);
            mNosignatureFlag.setVisibility(View.VISIBLE);
        }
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
        String titleStr = res.getString(R.string.setting_footer_txt);
        titleBtn.setText(titleStr);
    }

    /**
     * super.finish() runs first and the slide animation is overridden after it, which matches the
     * left_in/right_out pair used by the other settings screens.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}

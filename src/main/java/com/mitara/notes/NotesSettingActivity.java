/*
 * Settings screen whose main control is a markdown switch. initButtons binds the title bar views
 * and hides the more and add buttons. It wires the switch so each toggle writes the markdown
 * preference through NotesUtil at once. onResume reloads that preference into the switch and hides
 * the sync row and its shadow. Leaving by back or finish plays a slide transition, and onDestroy
 * reports the switch's last state to Tracker.
 */
package com.mitara.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.Tracker;

import mitara.widget.SwitchEx;

public class NotesSettingActivity extends Activity {

    private NotesApplication mApplication;
    private TextView mCancelBtn;
    private SwitchEx mSwitchBtn;
    private TextView mSyncNotes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notes_settings_activity);

        initButtons();

        // The cast assumes the manifest's application class is NotesApplication; otherwise it
        // throws ClassCastException.
        mApplication = (NotesApplication) getApplication();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the switch shows the stored value even if it changed while this
        // screen was in the background.
        updateMarkdownStatue();
        updateSyncButtonState();
    }

    /**
     * Both the sync entry and its shadow are hidden on every resume, whatever the sync state.
     */
    private void updateSyncButtonState() {
        mSyncNotes.setVisibility(View.GONE);
        findViewById(R.id.sync_notes_shadow).setVisibility(View.GONE);
    }
    /**
     * The positive button opens an accounts activity in another package by explicit class name,
     * then plays a pop-up transition.
     */
    private void showCloundSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sync_notes_error)
            .setMessage(R.string.sync_notes_error_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.setting_title_txt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setClassName("com.mitara.cloudsync", "com.mitara.accounts.AccountsActivity");
                    // Extras for the target activity; the int array and tag values are passed as
                    // they stand.
                    intent.putExtra("anim_resource_id", new int[] { 0, 1 });
                    intent.putExtra("smartisan_origin_app_tag", "register_login");
                    NotesSettingActivity.this.startActivity(intent);
                    overridePendingTransition(R.anim.pop_up_in, R.anim.fake_anim);
                }
            });
        AlertDialog mSyncNoteSettingsDialog = builder.create();
        mSyncNoteSettingsDialog.show();
    }

    // Initialize the views in the layout into variables
    private void initButtons() {
        RelativeLayout titleBarLayout = (RelativeLayout) findViewById(R.id.relativelayout_title);
        titleBarLayout.setBackgroundResource(R.drawable.setting_titlebar_bg);

        TextView titleBtn = (TextView)findViewById(R.id.app_title);
        titleBtn.setText(R.string.setting_title_rls_txt);

        mCancelBtn = (TextView)findViewById(R.id.back_cancel_button);
        mCancelBtn.setText(R.string.setting_back_title_txt);
        mCancelBtn.setBackgroundResource(R.drawable.setting_titlebar_back_arrow);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSwitchBtn = (SwitchEx)findViewById(R.id.markdown_switch_button);
        mSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Writes on each change, so there is no separate save step when the screen closes.
                NotesUtil.setMarkdownStatus(isChecked);
            }
        });

        ImageView settingBtn = (ImageView)findViewById(R.id.more_button);
        settingBtn.setVisibility(View.GONE);

        ImageView addBtn = (ImageView)findViewById(R.id.add_button);
        addBtn.setVisibility(View.GONE);

        mSyncNotes = (TextView)findViewById(R.id.sync_notes);
    }

    private void updateMarkdownStatue() {
        // Guards against being called before initButtons has looked up the switch.
        if (mSwitchBtn != null) {
            mSwitchBtn.setChecked(NotesUtil.isMarkdownEnabled());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Reports the final switch state as the string "true" or "false"; relies on mSwitchBtn
        // having been set in onCreate.
        Tracker.onClick(R.string.setting_markdown_switch_on_rls, mSwitchBtn.isChecked() + "");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same slide animation as finish, so both exit paths look alike.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}

/*
 * Main notes screen. On the first launch it asks the user to join the experience plan, and it
 * gates the TCAgent lifecycle calls on that choice. userExperienceCheck runs once per onCreate,
 * but the dialog appears only while the first-enter preference is still true. The flag is cleared
 * right after the dialog is shown, whatever the user then picks. Every way out of the dialog
 * writes the plan preference that onResume and onPause later read through
 * NotesPreference.checkPlanEnable.
 */
package com.draberen.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mitara.notes.NotesActivity;
import com.tendcloud.tenddata.TCAgent;

import app.hook.entry.ModuleStarter;

public class NewNotesActivity extends NotesActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ModuleStarter.start(this);
        userExperienceCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // checkPlanEnable returns true when ToolsUtil's device check passes, even if the stored
        // plan choice is false. On other devices it uses the choice made in the dialog or in
        // UserExperienceActivity.
        if (NotesPreference.checkPlanEnable(this)) {
            TCAgent.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (NotesPreference.checkPlanEnable(this)) {
            TCAgent.onPause(this);
        }
    }

    private void userExperienceCheck() {
        if (NotesPreference.isFirstEnter(this)) {
            showPlanDialog();
            // The flag is cleared as soon as the dialog is shown, not when the user answers. If
            // the app is left while the dialog is open, the dialog does not come back, and the
            // plan keeps its stored default of off.
            NotesPreference.clearFirstEnter(this);
        }
    }

    private void showPlanDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.experience_plan_dialog, null);
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this,
                android.R.style.Theme_DeviceDefault_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
        builder.setView(dialogView);
        builder.setCancelable(true);
        // Runs only when the dialog is cancelled, for example with back or a tap outside. The
        // button handlers below call dismiss(), which does not trigger this listener, so each exit
        // path writes the preference once.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                NotesPreference.setUserPlan(NewNotesActivity.this, false);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        /// Set click listeners.
        TextView userPlan = (TextView) dialogView.findViewById(R.id.dialog_click_text);
        // Opens the plan text on top of the dialog, which stays shown underneath. That screen's
        // confirm button only closes itself, and the choice is still made here.
        userPlan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startExperienceContentActivity();
            }
        });
        Button cancelBtn = (Button) dialogView.findViewById(R.id.dialog_button_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The isShowing guard keeps a repeated tap from writing the preference again after
                // the dialog has gone.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    NotesPreference.setUserPlan(NewNotesActivity.this, false);
                }
            }
        });
        Button confirmBtn = (Button) dialogView.findViewById(R.id.dialog_button_confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    NotesPreference.setUserPlan(NewNotesActivity.this, true);
                }
            }
        });
    }

    private void startExperienceContentActivity() {
        Intent intent = new Intent();
        intent.setClass(this, ExperiencePlanContentActivity.class);
        // This extra tells ExperiencePlanContentActivity to show its confirm button and slide down
        // on exit, matching the pop_up_in entry below.
        intent.putExtra(Constants.INTENT_EXTRA_FROM_DIALOG, true);
        startActivity(intent);
        overridePendingTransition(R.anim.pop_up_in, R.anim.fake_anim);
    }
}

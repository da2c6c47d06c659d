/*
 * Note sync task that adds nothing beyond its superclass's context constructor.
 */
package com.draberen.notes.sync;

import android.content.Context;

import com.draberen.common.sync.task.NoteTask;

public class NoteSyncTask extends NoteTask {

	public NoteSyncTask(Context context) {
		super(context);

	}
}

/*
 * Sync progress callback that gives the sync framework a new note sync task on each request and an
 * empty runnable before an account is added or removed.
 */
package com.draberen.notes.sync;

import android.content.Context;

import com.draberen.common.accounts.SmartisanAccount;
import com.draberen.common.sync.AppProgressCallback;
import com.draberen.common.sync.task.CloudSyncBaseTask;

public class Progress implements AppProgressCallback {

	@Override
	public CloudSyncBaseTask getCurrentTask(Context context) {
		return new NoteSyncTask(context);
	}

	/**
	 * The account and delBackups arguments are ignored; each call returns a new no-op runnable.
	 */
	@Override
	public Runnable preRemoveAccount(SmartisanAccount account,
			boolean delBackups) {
		return new NotesRunnable();
	}

	@Override
	public Runnable preAddAccount(SmartisanAccount account) {
		return new NotesRunnable();
	}

}

/*
 * Sync adapter that moves no data itself: the framework calls onPerformSync on the adapter's
 * worker thread, and the method only turns a qualifying request into a broadcast. It maps the
 * requested content authority to a task id and sends that id in an app-specific intent for other
 * components to act on.
 */
package com.draberen.common.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private final AccountManager mAccountManager;
	private final Context mContext;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
		mAccountManager = AccountManager.get(context);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras,
			String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// SYNC_EXTRAS_MANUAL is set for user-requested syncs, while "upload" is a custom extra set
		// by whoever requested the sync.
		boolean forceFlag = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
		boolean isContentChanged = extras.getBoolean("upload", false);

		// Only manual or upload-triggered syncs are forwarded as a broadcast
		if (!forceFlag && !isContentChanged) {
			return;
		}

		// The -1 starting value is never sent, since an unknown authority returns before the
		// broadcast.
		int taskId = -1;
		Intent intent = new Intent("com.draberen.cloudsync.user_data_sync_changed");
		CommonUtil.log("SyncAdapter", "authority is " + authority);
		if ("com.android.calendar".equals(authority)) {
			// Ids TO_SYNC_CALENDARS and TO_SYNC_NOTES match SmartisanAccountManager.getAuthority; contacts
			// is TO_SYNC_CONTACTS.
			taskId = Constants.TO_SYNC_CALENDARS;
		} else if ("com.android.contacts".equals(authority)) {
			taskId = Constants.TO_SYNC_CONTACTS;
		} else if ("com.draberen.notes.notesinfo".equals(authority)) {
			taskId = Constants.TO_SYNC_NOTES;
		} else {
			return;
		}
		intent.putExtra("taskId", taskId);
		mContext.sendBroadcast(intent);
	}
}

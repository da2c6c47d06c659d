package com.draberen.common.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;

import com.draberen.common.accounts.SmartisanAccount;
import com.draberen.common.accounts.SmartisanAccountManager;
import com.draberen.common.accounts.SyncService;
import com.draberen.common.sync.db.SyncDatabaseHelper;
import com.draberen.common.sync.services.CommonSyncService;
import com.draberen.common.sync.task.CloudSyncTaskListener;
import com.draberen.common.sync.task.ThreadExecutorManager;
import com.draberen.common.sync.util.CommonUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of note sync under Robolectric, which records requestSync and startService
 * without running them: it binds the sync service and calls its adapter, runs the started sync
 * service, sets the network, and waits for the note task. Build one per test.
 */
public class SyncHost implements CloudSyncTaskListener {
    public static final String AUTHORITY = "com.draberen.notes.notesinfo";
    public static final int OK = 1;
    public static final int ERROR = 2;

    private final Application mApp;
    private final BlockingQueue<Integer> mResults = new LinkedBlockingQueue<Integer>();
    private CommonSyncService mService;
    private int mStartId;

    /**
     * Order matters. The singletons are cleared first so that getInstance below builds a new
     * manager, and the listener is registered on that one. Leftover starts are then drained so
     * runServices sees only the starts that follow.
     */
    public SyncHost(Application app) throws Exception {
        mApp = app;
        // Each test is a new process start: the library's singletons must not keep the previous
        // test's application.
        reset(SmartisanAccountManager.class, "sInstance");
        reset(SmartisanAccountManager.class, "sSmartisanAccount");
        reset(SyncDatabaseHelper.class, "sInstance");
        reset(ThreadExecutorManager.class, "sThreadExecutorManager");
        reset(SyncService.class, "sSyncAdapter");
        ThreadExecutorManager.getInstance().registerNoHistoryListener(this);
        while (shadowOf(mApp).getNextStartedService() != null) {
        }
    }

    /** Sets a static field to null: a process singleton that keeps the first application it met. */
    public static void reset(Class<?> c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        // The field must be static, because null is passed as the instance. A wrong name throws
        // NoSuchFieldException.
        field.set(null, null);
    }

    /** Signs in as the sign-in screens leave it: the account, its ticket and agreement, note sync on. */
    public void signIn(String uid, String ticket, String agree) throws Exception {
        SmartisanAccount account = new SmartisanAccount(uid);
        account.setEmail(uid + "@mail.example");
        account.setTicket(ticket);
        account.setPhotoURL("");
        account.setAgree(agree);
        SmartisanAccountManager manager = SmartisanAccountManager.getInstance(mApp);
        manager.addAccount(account);
        manager.setSyncEnable(3, true);
        idle();
    }

    public void setWifi(boolean connected) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /** The sync framework's part: each requested notes sync goes to the adapter of the bound SyncService. */
    public void runRequestedSync() throws Exception {
        // This takes the first account of the type and throws if no one has signed in.
        Account account = AccountManager.get(mApp).getAccountsByType("com.draberen.notes.account")[0];
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        assertTrue("no sync requested", status.syncRequests > 0);
        // Clearing the count makes the next call require a new request.
        status.syncRequests = 0;
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class)
                .create().get().onBind(new Intent("android.content.SyncAdapter")));
        // The adapter is called with the system uid, as the framework would call it.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(null, AUTHORITY, account, status.syncExtras);
        // This polls for up to 2000 × 10 ms = 20 s until a service start is recorded. It does not
        // fail on timeout; runServices then finds nothing.
        for (int i = 0; i < 2000 && shadowOf(mApp).peekNextStartedService() == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Runs the sync service for every start recorded since; returns how many there were. */
    public int runServices() {
        int started = 0;
        for (Intent intent = shadowOf(mApp).getNextStartedService(); intent != null;
                intent = shadowOf(mApp).getNextStartedService()) {
            assertEquals(CommonSyncService.class.getName(), intent.getComponent().getClassName());
            // One service instance takes every start, as a live started service would. Start ids
            // run 1, 2, 3 and so on across calls.
            if (mService == null) {
                mService = Robolectric.buildService(CommonSyncService.class).create().get();
            }
            mService.onStartCommand(intent, 0, ++mStartId);
            started++;
        }
        return started;
    }

    /** Waits for the note task to end: OK or ERROR. */
    public int awaitNoteTask() throws Exception {
        // This waits up to 3000 × 10 ms, about 30 s. The main looper is idled between polls so the
        // task's posts to the main thread run.
        for (int i = 0; i < 3000; i++) {
            Integer result = mResults.poll(10, TimeUnit.MILLISECONDS);
            idle();
            if (result != null) {
                // the task still schedules the alarm, under the lock that it holds while it reports
                synchronized (CommonUtil.sGlobalLock) {
                }
                idle();
                return result;
            }
        }
        fail("the note task did not end");
        return 0;
    }

    /**
     * Waits for the sync library's tasks to end: Robolectric resets QueuedWork after each test, and a
     * task still running then would wait for ever on its last preferences write, holding the lock.
     */
    public static void awaitTasksEnd() throws Exception {
        // This waits up to 1000 × 10 ms = 10 s and does not fail on timeout. The empty
        // synchronized block then waits until no task holds the lock.
        for (int i = 0; i < 1000 && ThreadExecutorManager.getInstance().getTaskCount() > 0; i++) {
            Thread.sleep(10);
        }
        synchronized (CommonUtil.sGlobalLock) {
        }
    }

    /** Sync now as the settings hub runs it, through the framework and the service, to its end. */
    public int syncNow() throws Exception {
        ((com.draberen.notes.NewNotesApplication) mApp).syncNotes(null);
        runRequestedSync();
        runServices();
        return awaitNoteTask();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void onStart(int taskId) {
    }

    @Override
    public void onSuccess(int taskId) {
        // Only task id 3 is queued; results of other tasks are ignored.
        if (taskId == 3) {
            mResults.add(OK);
        }
    }

    @Override
    public void onError(int taskId, int code) {
        if (taskId == 3) {
            mResults.add(ERROR);
        }
    }
}

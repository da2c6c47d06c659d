/*
 * Checks the application's start work and its update check against an UpdateServer shared by the
 * whole class. startServer clears the preference singleton and serves version 2, "2.0", before the
 * first application starts. waitForStartCheck then waits until the start's background check has
 * stored that an update is needed. After that it swaps in an executor that runs AsyncTasks inline,
 * so the manual checks in checkManually finish on the test thread. resetServer restores the served
 * version and clears the singleton after tests that change them.
 */
package com.draberen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.draberen.common.sync.services.CommonSyncService;
import com.draberen.common.sync.util.Constants;
import com.draberen.common.testing.SyncHost;
import com.draberen.notes.update.VersionUpdater;
import com.draberen.updater.UpdateSharedPreference;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executor;

import servers.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class NewNotesApplicationTest {
    /**
     * Served as the downloaded package.
     */
    private static final byte[] APK = {'P', 'K'};
    /**
     * Static, so one server answers every test in the class.
     */
    private static UpdateServer sServer;

    private Application mApp;
    private UpdateSharedPreference mPreference;

    @BeforeClass
    public static void startServer() throws Exception {
        // Clears the singleton kept in UpdateSharedPreference's "instance" field, so that
        // getInstance builds one for the application under test.
        SyncHost.reset(UpdateSharedPreference.class, "instance");
        sServer = new UpdateServer();
        sServer.setNewest(2, "2.0", APK);
        sServer.start(80);
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void waitForStartCheck() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPreference = UpdateSharedPreference.getInstance(mApp);
        // The app start's automatic check runs in the background and stores what it fetched.
        for (int i = 0; i < 500 && !mPreference.needUpdate(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Set only after the start's check, which keeps running on its own thread; from here on,
        // each AsyncTask runs inside execute().
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void resetServer() throws Exception {
        // Tests change the served version to 1 or to nothing, and the server outlives them.
        sServer.setNewest(2, "2.0", APK);
        SyncHost.reset(UpdateSharedPreference.class, "instance");
    }

    private Activity checkManually() {
        // A plain Activity is enough as the context for dialogs and toasts. The true argument
        // marks the manual path, and idling lets the posted result show.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VersionUpdater.updateVersion(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void appStartDoesItsStartWork() {
        assertTrue(mApp instanceof NewNotesApplication);
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals("com.draberen.notes.account", Constants.ACCOUNT_TYPE);
        // The sync service is the first service the start launches.
        assertEquals(CommonSyncService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertTrue(mPreference.needUpdate());
        assertEquals(2, mPreference.getVersion());
    }

    @Test
    public void automaticCheckRunsAtMostOnceADay() {
        int requests = sServer.getInfoRequests();
        // Right after the start's check, an automatic check sends no request.
        VersionUpdater.updateVersion(mApp, false);
        assertEquals(requests, sServer.getInfoRequests());

        // Moving the last check one full gap into the past lets the next automatic check fetch
        // exactly once.
        mPreference.setLastCheckTime(System.currentTimeMillis() - com.draberen.updater.Constants.UPDATE_CHECK_GAP);
        VersionUpdater.updateVersion(mApp, false);
        assertEquals(requests + 1, sServer.getInfoRequests());
    }

    @Test
    public void newerVersionShowsTheDialogAndAnEqualOneDoesNot() {
        checkManually();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.check_update_message, "2.0"),
                shadowOf(dialog).getMessage().toString());

        ShadowAlertDialog.reset();
        // Version 1 is not newer than the installed one, so a toast shows instead of a dialog.
        sServer.setNewest(1, "1.0", APK);
        checkManually();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(mApp.getString(R.string.no_updated_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualCheckReportsAFailedFetchAndNoNetwork() {
        // With nothing to serve, the fetch fails.
        sServer.setNewest(0, null, null);
        checkManually();
        assertEquals(mApp.getString(R.string.check_update_fail), ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        int requests = sServer.getInfoRequests();
        checkManually();
        assertEquals(mApp.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // With no network the check stops before any request reaches the server.
        assertEquals(requests, sServer.getInfoRequests());
    }

    @Test
    public void finishedDownloadStartsTheInstallerAndAnotherDownloadDoesNot() {
        checkManually();
        // Agreeing to update enqueues a download whose id is stored in the preference.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long id = mPreference.getDownloadId();
        DownloadManager dm = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("http://downloads.example/notes/notes-2.0.apk", shadowOf(request).getUri().toString());
        // The host's part: the download manager finishes downloads and announces them.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // An unrelated download that also finished; its broadcast must not start the installer.
        long otherId = dm.enqueue(new DownloadManager.Request(Uri.parse("http://downloads.example/other")));
        shadowOf(shadowOf(dm).getRequest(otherId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, otherId));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mApp).getNextStartedActivity());

        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the completion of the stored id opens the package installer view.
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}

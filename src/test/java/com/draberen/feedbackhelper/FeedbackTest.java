/*
 * Drives the feedback screen under Robolectric, from typing a report to the server receiving it.
 * launch() starts FeedbackActivity with the hub's extras, and pick() answers the screen's gallery
 * request with a file Uri. Confirming the submit dialog makes the screen start ReliableUploader,
 * and startedUploader() fishes that intent out of the started-services queue. send() then runs the
 * service until a notification is posted and returns its text, while the ReportServer built in
 * setUp collects the report JSON and the zipped log that the tests unpack. setUp also fakes a
 * connected wifi network, which one test removes to check that nothing leaves the screen.
 */
package com.draberen.feedbackhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.draberen.feedbackhelper.upload.ReliableUploader;
import com.draberen.feedbackhelper.utils.ComplainReport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import servers.ReportServer;
import servers.SnsTls;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private Application mApp;
    /**
     * A new one is made for each test, and tests read what it took in through getReports() and
     * getLog(1).
     */
    private ReportServer mServer;
    /**
     * Set by launch() and kept so that a test can recreate the activity, as a rotation would.
     */
    private ActivityController<FeedbackActivity> mController;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // reports.example is resolved here, on the test's thread, and kept for the run (pom argLine).
        mServer = new ReportServer(new InetSocketAddress("reports.example", 443), SnsTls.serverContext());
        // Without an active connected network the screen refuses to submit, as
        // withoutNetworkNothingIsSent shows by setting this back to null.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    @After
    public void tearDown() {
        // setUp builds a new server every time, so each one is stopped before the next test
        // starts.
        mServer.stop();
    }

    /** Started with the extras the settings hub's feedback row gives (MoreActivity.startFeedback). */
    private FeedbackActivity launch() {
        Intent intent = new Intent(mApp, FeedbackActivity.class).putExtra("theme_style", "deep")
                .putExtra("app_name", "Notes").putExtra("package_name", mApp.getPackageName())
                .putExtra("back_text", "Settings").putExtra("mitara.intent.extra.ANIM_RESOURCE_ID",
                        new int[] {com.draberen.notes.R.anim.left_in, com.draberen.notes.R.anim.right_out});
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be clicked at once.
        mController = Robolectric.buildActivity(FeedbackActivity.class, intent).setup();
        return mController.get();
    }

    /**
     * With exists false no file is written, so the screen is handed a Uri for a file that is not
     * on disk.
     */
    private File file(String name, boolean exists) throws Exception {
        File f = new File(mApp.getCacheDir(), name);
        if (exists) {
            new FileOutputStream(f).close();
        }
        return f;
    }

    /** Taps the add button and hands back the gallery's pick. */
    private void pick(FeedbackActivity activity, File picture) {
        activity.findViewById(R.id.bug2go_addpic).performClick();
        // The add button must have started an activity for result; otherwise this returns null and
        // reading its intent throws.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The pick comes back as RESULT_OK with the file's Uri as data, answering that same
        // request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** Runs the uploader on what it was handed until the user is told how the send ended. */
    private String send(Intent report) throws Exception {
        // The service is built straight from the intent and sent one start command, with flags 0
        // and start id 1.
        Robolectric.buildService(ReliableUploader.class, report).create().startCommand(0, 1);
        NotificationManager nm = mApp.getSystemService(NotificationManager.class);
        // Polls for at most 20 seconds of wall time. Each pass idles the main looper so posted
        // work runs, then sleeps 10 ms so other threads can progress, and the loop stops once any
        // notification exists.
        for (long end = System.currentTimeMillis() + 20000; shadowOf(nm).size() == 0
                && System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If nothing was posted in time, get(0) throws and the test fails here.
        return shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    /** What the screen handed to the uploader (the app's start asks for other services too). */
    private Intent startedUploader() {
        // Drains the started-services queue, dropping the app's other services until the
        // uploader's intent is found; null means the screen never started it. The entries read are
        // used up.
        for (Intent started; (started = shadowOf(mApp).getNextStartedService()) != null;) {
            if (ReliableUploader.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /**
     * A ready report for tests that skip the screen: a description, an empty second text, no
     * pictures, the app name and the package.
     */
    private Intent report() {
        return new Intent(mApp, ReliableUploader.class).putExtra(ReliableUploader.EXTRA_REPORT,
                new ComplainReport("It crashed", "", new ArrayList<String>(), "Notes", mApp.getPackageName()));
    }

    @Test
    public void reportGoesFromTheScreenToTheServer() throws Exception {
        FeedbackActivity activity = launch();
        assertEquals("Settings", ((TextView) activity.findViewById(R.id.feedback_btn_back)).getText().toString());
        ((EditText) activity.findViewById(R.id.et_problem_description)).setText("The list does not scroll");
        ((EditText) activity.findViewById(R.id.feedback_user_info_email)).setText("me@mail.example");
        pick(activity, file("shot.png", true));
        // A long press on the add button opens a dialog explaining image attachments.
        activity.findViewById(R.id.bug2go_addpic).performLongClick();
        assertEquals(mApp.getString(R.string.problem_description_image_introduction),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_info_text)).getText().toString());
        activity.findViewById(R.id.feedback_submit).performClick();
        // Submit first asks for confirmation, and only its positive button hands the report on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the confirmation posted, after which the screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        assertEquals(mApp.getString(R.string.report_success_notification),
                send(startedUploader()));
        JSONObject report = new JSONObject(mServer.getReports().get(0));
        assertEquals("The list does not scroll", report.getString("description"));
        assertEquals("me@mail.example", report.getString("email"));
        assertEquals("Notes", report.getString("app_name"));
        List<String> entries = new ArrayList<String>();
        // The first log is a zip holding the description first and then each picture, named with
        // its index and original file name.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(mServer.getLog(1)));
        for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
            entries.add(e.getName());
        }
        assertEquals("[description.txt, screenshot_0_shot.png]", entries.toString());
        // The cache's feedback folder must exist and be empty after sending; list() on a missing
        // folder gives null, and this line would then throw.
        assertEquals(0, new File(mApp.getCacheDir(), "feedback").list().length);
    }

    @Test
    public void descriptionAndPicturesKeepTheirLimits() throws Exception {
        FeedbackActivity activity = launch();
        EditText description = (EditText) activity.findViewById(R.id.et_problem_description);
        // 600 characters: a fresh char array is all NULs, and each is replaced by 'x'.
        description.setText(new String(new char[600]).replace('\0', 'x'));
        // The field cuts the text to MAX_DESCRIPTION, and a toast names the limit of 500.
        assertEquals(ProblemDescriptionFragment.MAX_DESCRIPTION, description.length());
        assertEquals(mApp.getString(R.string.feedback_description_limit, 500), ShadowToast.getTextOfLatestToast());

        // A file that is not an image by its extension is refused.
        pick(activity, file("notes.txt", true));
        assertEquals(mApp.getString(R.string.feedback_add_pic_err_type), ShadowToast.getTextOfLatestToast());
        // A path with no file behind it is refused with a different toast.
        pick(activity, file("gone.png", false));
        assertEquals(mApp.getString(R.string.feedback_add_err_pic), ShadowToast.getTextOfLatestToast());
        pick(activity, file("a.png", true));
        // Picking the same file again is refused, so a.png still holds only one slot.
        pick(activity, file("a.png", true));
        assertEquals(mApp.getString(R.string.problem_description_select_same_file),
                ShadowToast.getTextOfLatestToast());
        pick(activity, file("b.png", true));
        pick(activity, file("c.jpg", true));
        pick(activity, file("d.png", true));
        GridView grid = (GridView) activity.findViewById(R.id.gd_problem_screen_shots);
        // a, b, c and d fill the four slots, and a .jpg counts as a picture just like a .png.
        assertEquals(4, grid.getAdapter().getCount());
        // At the limit the add button only shows a toast naming 4 and starts no gallery.
        activity.findViewById(R.id.bug2go_addpic).performClick();
        assertEquals(mApp.getString(R.string.feedback_add_pic_limit, 4), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // getView builds a fresh cell for position 0, and its delete button removes that picture,
        // taking the count from 4 down to 3.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_del).performClick();
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void screenshotsPickedBeforeARotationAreKeptAndSent() throws Exception {
        FeedbackActivity activity = launch();
        pick(activity, file("shot.png", true));
        // recreate() destroys the activity and builds a new one from its saved state, so the new
        // instance must be fetched again.
        mController.recreate();
        activity = mController.get();
        assertEquals(1, ((GridView) activity.findViewById(R.id.gd_problem_screen_shots)).getAdapter().getCount());
        activity.findViewById(R.id.feedback_submit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.report_success_notification), send(startedUploader()));
        // ISO-8859-1 maps each byte to one char, so the entry name stored in the zip's headers can
        // be found in the raw bytes.
        assertTrue(new String(mServer.getLog(1), "ISO-8859-1").contains("screenshot_0_shot.png"));
    }

    @Test
    public void withoutNetworkNothingIsSent() {
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        FeedbackActivity activity = launch();
        activity.findViewById(R.id.feedback_submit).performClick();
        assertEquals(mApp.getString(R.string.problem_network_toast), ShadowToast.getTextOfLatestToast());
        // The network check runs before the confirmation dialog, so neither the dialog nor the
        // uploader appears and the screen stays open.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(startedUploader());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFailedSendIsRetriedThreeTimesThenReported() throws Exception {
        // With four log failures set up, the uploader sends the report four times (one try and
        // three retries), ends with the failed notification, and stores no log.
        mServer.failLogs(4);
        assertEquals(mApp.getString(R.string.report_failed_notification), send(report()));
        assertEquals(4, mServer.getReports().size());
        assertNull(mServer.getLog(1));
    }
}

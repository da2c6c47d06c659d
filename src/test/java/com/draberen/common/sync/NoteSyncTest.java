/*
 * Robolectric tests that sign an account in, run note sync against local account and sync servers,
 * and then check both the device and the server. startServer starts both servers once for the
 * class and routes the two host names to their ports through CloudRoutes. setUp adds a new user
 * with a new ticket for each test, and tearDown waits for background sync tasks to end before the
 * next test. Another device's changes are made by uploading straight to the sync server with
 * otherDevice, and this device's changes by writing through NotesProvider. Each test then runs a
 * sync and compares provider rows with the server's notes, positions and pictures.
 */
package com.draberen.common.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.draberen.common.accounts.SmartisanAccount;
import com.draberen.common.accounts.SmartisanAccountManager;
import com.draberen.common.sync.db.CommonDBHelper;
import com.draberen.common.sync.task.NoteTask;
import com.draberen.common.sync.task.ThreadExecutorManager;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;
import com.draberen.common.testing.CloudRoutes;
import com.draberen.common.testing.SyncHost;
import com.draberen.notes.NewNotesApplication;
import com.draberen.notes.R;
import com.draberen.notes.sync.MoreActivity;
import com.mitara.notes.NotesApplication;
import com.mitara.notes.data.NotesProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import servers.AccountServer;
import servers.SyncServer;

/** Note sync between this device, the sync stand-in and another device's data there. */
@RunWith(RobolectricTestRunner.class)
public class NoteSyncTest {
    /**
     * Fixed bytes written as a local picture and compared byte for byte after the round trip;
     * AVATAR is what the account server serves as the profile picture.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    private static final byte[] AVATAR = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 7};
    private static AccountServer sAccounts;
    private static SyncServer sServer;
    private static int sUsers;
    /**
     * Kept so that a test which routes the sync host to another server can route it back
     * afterwards.
     */
    private static int sSyncPort;

    private Application mApp;
    private ContentResolver mResolver;
    private SyncHost mHost;
    private String mUid;
    private String mTicket;

    @BeforeClass
    public static void startServer() throws Exception {
        // The account server's users have a profile picture.
        sAccounts = new AccountServer() {
            // Adds two things to the account server: it serves AVATAR at /avatar.png, and it adds
            // a nickname, AVATAR's MD5 and an avatar_url to the /v2/w/ response, which the profile
            // test reads back.
            @Override
            protected synchronized Response handle(Request request) throws Exception {
                if (request.path.equals("/avatar.png")) {
                    return new Response(200, "image/png", AVATAR);
                }
                Response response = super.handle(request);
                if (request.path.equals("/v2/w/")) {
                    JSONObject json = new JSONObject(new String(response.body, "UTF-8"));
                    json.getJSONObject("data").put("nickname", "Lin").put("avatar", CommonUtil.getPhotoMD5(AVATAR))
                            .put("avatar_url", "https://api-account.example/avatar.png");
                    response = Response.json(200, json);
                }
                return response;
            }
        };
        sServer = new SyncServer(sAccounts);
        // Requests to the host name go to the port that start() returned; the sync host is routed
        // the same way below.
        CloudRoutes.carry(sAccounts.start(), "api-account.example");
        sSyncPort = sServer.start();
        CloudRoutes.carry(sSyncPort, "api-sync-cloud.example");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        sServer.stop();
        sAccounts.stop();
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        mHost = new SyncHost(mApp);
        // The last argument is the current time in seconds.
        mUid = sAccounts.addUser(null, "note" + (++sUsers) + "@mail.example", "secret1",
                String.valueOf(System.currentTimeMillis() / 1000));
        mTicket = sAccounts.newTicket(mUid);
    }

    @After
    public void tearDown() throws Exception {
        // Lets one test's leftover background tasks finish before the next test starts.
        SyncHost.awaitTasksEnd();
    }

    private void signIn() throws Exception {
        mHost.signIn(mUid, mTicket, String.valueOf(System.currentTimeMillis() / 1000));
        // Wi-Fi is turned on because, while the Wi-Fi-only setting stays on, connectivity starts a
        // sync only on Wi-Fi.
        mHost.setWifi(true);
    }

    private long insert(String detail) {
        ContentValues values = new ContentValues();
        values.put("detail", detail);
        values.put("title", detail);
        values.put("modify_time", System.currentTimeMillis());
        return ContentUris.parseId(mResolver.insert(NotesProvider.CONTENT_URI_NOTES, values));
    }

    /** The local row of a sync id: {_id, detail, pos, dirty}, or null. */
    private String[] local(String syncId) {
        // Matches on source_id, which holds the sync id once a note has been synced. Every value
        // comes back as a string, so tests compare dirty with "0".
        try (Cursor c = mResolver.query(NotesProvider.CONTENT_URI_NOTES, new String[] {"_id", "detail", "pos", "dirty"},
                "source_id=?", new String[] {syncId}, null)) {
            return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3)}
                    : null;
        }
    }

    private String syncIdOf(long id) {
        try (Cursor c = mResolver.query(ContentUris.withAppendedId(NotesProvider.CONTENT_URI_NOTES, id),
                new String[] {"source_id"}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Another device uploads these notes (and positions); returns the new sync ids by its local id. */
    private JSONObject otherDevice(String notes, String positions) throws Exception {
        // Uploads as this user without going through the app. Returns the syncid map of the
        // response's note part, keyed by each uploaded "_id" as text, so getString("1") is the
        // sync id of the note sent with "_id":1.
        return sServer.upload(mUid, new JSONObject().put("note", new JSONArray(notes))
                .put("note-extra", new JSONArray(positions))).getJSONObject("note").getJSONObject("syncid");
    }

    /** Each note has one position row and shows once in the list. */
    private void assertEachNoteOnce() {
        // Two tables are checked: the position table's notesId column and the notes table's _id.
        // Set.add returns false on a repeat, which fails with the uri and the id in the message.
        String[][] columns = {{NoteTask.Query.POS_CONTENT_URI.toString(), "notesId"},
                {NotesProvider.CONTENT_URI_NOTES.toString(), "_id"}};
        for (String[] column : columns) {
            Set<String> seen = new HashSet<String>();
            try (Cursor c = mResolver.query(Uri.parse(column[0]), new String[] {column[1]}, null, null, null)) {
                while (c.moveToNext()) {
                    String id = c.getString(c.getColumnIndexOrThrow(column[1]));
                    assertTrue(column[0] + " " + id, seen.add(id));
                }
            }
        }
    }

    private String serverDetail(String syncId) {
        JSONObject note = sServer.getNotes(mUid).get(syncId);
        // Null when the server has no note under that sync id, which lets tests assert deletions.
        return note == null ? null : note.optString("detail");
    }

    private int serverPos(String syncId) {
        // optInt gives 0 when the server's position row has no pos.
        return sServer.getPositions(mUid).get(syncId).optInt("pos");
    }

    /**
     * Merges a note written before sign-in with one from another device. It also follows the sync
     * row's state from the click to the end of the sync.
     */
    @Test
    public void syncNowFromTheHubsRowMergesBothDevicesNotesAndShowsSyncingUntilItEnds() throws Exception {
        long mine = insert("written here before signing in");
        String theirs = otherDevice("[{\"_id\":1,\"detail\":\"written on the other phone\",\"modify_time\":5,"
                + "\"deleted\":0,\"v\":1}]", "[{\"_id\":1,\"pos\":30}]").getString("1");
        signIn();
        MoreActivity hub = Robolectric.buildActivity(MoreActivity.class).setup().get();
        TextView syncRow = (TextView) hub.findViewById(R.id.sync_notes);
        assertTrue(syncRow.isEnabled());
        syncRow.performClick();
        // Right after the click, before any sync runs, the row is disabled, shows the syncing text
        // and the application reports a sync in progress.
        assertFalse(syncRow.isEnabled());
        assertEquals(hub.getString(R.string.syning_notes), syncRow.getText().toString());
        assertTrue(((NewNotesApplication) mApp).isSyncNotes());
        // The click only requests a sync; running the request must start exactly one service,
        // whose note task must end OK.
        mHost.runRequestedSync();
        assertEquals(1, mHost.runServices());
        assertEquals(SyncHost.OK, mHost.awaitNoteTask());
        // Runs the main looper's pending work so the end-of-sync callbacks reset the row before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(syncRow.isEnabled());
        assertEquals(hub.getString(R.string.sync_notes), syncRow.getText().toString());
        assertFalse(((NewNotesApplication) mApp).isSyncNotes());
        String mineId = syncIdOf(mine);
        assertEquals("written here before signing in", serverDetail(mineId));
        assertEquals(2, sServer.getNotes(mUid).size()); // the preset tips stay here
        String[] row = local(theirs);
        assertEquals("written on the other phone", row[1]);
        // Dirty is "0" for the downloaded row, as it is for the uploaded one below.
        assertEquals("0", row[3]);
        assertEquals("0", local(mineId)[3]);
        // The count stored for type 3 is "2", the number of notes on the server after the merge.
        assertEquals("2", CommonUtil.getCountFromSharedPreference(mApp, 3));
        assertEachNoteOnce();
    }

    /**
     * Edits and deletions made on both sides between two syncs, and the stored sync version moving
     * forward.
     */
    @Test
    public void changesAndDeletionsGoBothWaysAndTheVersionDecidesTheNextList() throws Exception {
        long edited = insert("first draft");
        long dropped = insert("to be thrown away");
        JSONObject ids = otherDevice("[{\"_id\":1,\"detail\":\"theirs\",\"deleted\":0,\"v\":1},"
                + "{\"_id\":2,\"detail\":\"theirs, later deleted\",\"deleted\":0,\"v\":1}]", "[]");
        signIn();
        assertEquals(SyncHost.OK, mHost.syncNow());
        String editedId = syncIdOf(edited);
        String droppedId = syncIdOf(dropped);
        CommonDBHelper log = new CommonDBHelper(mApp);
        // The version the first sync stored for type 3 and this user; the second sync must store a
        // greater one.
        String version = log.getLastSyncVerByType(3, mUid);
        assertFalse(version.isEmpty());

        ContentValues values = new ContentValues();
        values.put("detail", "second draft");
        mResolver.update(ContentUris.withAppendedId(NotesProvider.CONTENT_URI_NOTES, edited), values, null, null);
        values = new ContentValues();
        // The row is marked dirty and deleted, not removed, and the next sync takes the deletion
        // up.
        values.put("dirty", 1);
        values.put("deleted", 1);
        mResolver.update(ContentUris.withAppendedId(NotesProvider.CONTENT_URI_NOTES, dropped), values, null, null);
        // The other device deletes its second note and edits its first, both addressed by sync_id.
        otherDevice("[{\"sync_id\":\"" + ids.getString("2") + "\",\"deleted\":1,\"v\":1},"
                + "{\"sync_id\":\"" + ids.getString("1") + "\",\"detail\":\"theirs, edited\",\"deleted\":0,\"v\":1}]",
                "[]");
        long added = insert("written after the first sync");
        assertEquals(SyncHost.OK, mHost.syncNow());

        assertEquals("written after the first sync", serverDetail(syncIdOf(added)));
        assertEquals("second draft", serverDetail(editedId));
        // Deletions reach both sides: the server lost the note dropped here, and this device lost
        // the note the other device deleted.
        assertNull(serverDetail(droppedId));
        assertNull(local(droppedId));
        assertNull(local(ids.getString("2")));
        assertEquals("theirs, edited", local(ids.getString("1"))[1]);
        assertEquals("0", local(editedId)[3]);
        String next = log.getLastSyncVerByType(3, mUid);
        // Versions compare as strings; the new one is greater than the old one and equals the
        // server's current version.
        assertTrue(next.compareTo(version) > 0);
        assertEquals(sServer.getVersion(mUid), next);
        assertEachNoteOnce();
    }

    /**
     * Checks that a local move outranks the server's new positions for the same notes, while a
     * position changed only on the server comes down.
     */
    @Test
    public void positionsChangedOnBothSidesKeepThisDevicesOrder() throws Exception {
        long x = insert("x");
        long y = insert("y");
        long z = insert("z");
        signIn();
        assertEquals(SyncHost.OK, mHost.syncNow());
        String xId = syncIdOf(x);
        String yId = syncIdOf(y);
        String zId = syncIdOf(z);
        int xPos = Integer.parseInt(local(xId)[2]);
        int yPos = Integer.parseInt(local(yId)[2]);

        // The other device moves y and z; x keeps its place on the server.
        otherDevice("[]", "[{\"sync_id\":\"" + yId + "\",\"pos\":40},{\"sync_id\":\"" + zId + "\",\"pos\":50}]");
        ContentValues move = new ContentValues();
        move.put(NotesProvider.FROM_POSITON, xPos);
        move.put(NotesProvider.TO_FOSITION, yPos);
        // Moves x from its position to y's position through the provider's update uri; the asserts
        // below expect x and y to trade positions.
        mResolver.update(NotesProvider.CONTENT_URI_UPDATE_POS, move, null, null);
        assertEquals(SyncHost.OK, mHost.syncNow());

        // x and y keep this device's swap on both sides, although the server had moved y to 40; z,
        // moved only on the server, takes 50 here too.
        assertEquals(yPos, serverPos(xId));
        assertEquals(xPos, serverPos(yId));
        assertEquals(String.valueOf(yPos), local(xId)[2]);
        assertEquals(String.valueOf(xPos), local(yId)[2]);
        assertEquals(50, serverPos(zId));
        assertEquals("50", local(zId)[2]);
        assertEachNoteOnce();
    }

    @Test
    public void picturesGoUpWhenTheServerMissesThemAndComeDownWithTheirNotes() throws Exception {
        // The folder the app keeps note pictures in; the file name matches the name in the note's
        // tag.
        File dir = new File(Constants.NOTE_IMAGE_STORAGE_PATH);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "Notes_here.png"))) {
            out.write(PNG);
        }
        insert("look <image w=10 h=10 describe=a name=Notes_here.png>");
        String theirs = otherDevice("[{\"_id\":1,\"detail\":\"see <image w=10 h=10 describe=b name=Notes_there.png>\","
                + "\"deleted\":0,\"v\":1}]", "[]").getString("1");
        byte[] there = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 9, 9};
        // The other note's picture is on the server before the sync, so it comes down with its
        // note.
        sServer.putImage(mUid, "Notes_there.png", there);
        signIn();
        assertEquals(SyncHost.OK, mHost.syncNow());

        // The local picture was missing on the server, so the sync uploaded its exact bytes.
        assertArrayEquals(PNG, sServer.getImage(mUid, "Notes_here.png"));
        assertNotNull(local(theirs));
        assertArrayEquals(there, Files.readAllBytes(new File(dir, "Notes_there.png").toPath()));
        assertEachNoteOnce();
    }

    @Test
    public void aNoteWhosePictureHeightIsNotAWholeNumberStillComesDown() throws Exception {
        // The height "120.5" has a fraction; the note must still be stored locally with its detail
        // unchanged.
        String detail = "see <image w=10 h=120.5 describe=b name=Notes_odd.png>";
        sServer.putImage(mUid, "Notes_odd.png", PNG);
        String theirs = otherDevice("[{\"_id\":1,\"detail\":\"" + detail + "\",\"deleted\":0,\"v\":1}]", "[]")
                .getString("1");
        signIn();
        assertEquals(SyncHost.OK, mHost.syncNow());
        assertEquals(detail, local(theirs)[1]);
    }

    @Test
    public void aNoteWhoseWeatherCameDownAsNullGoesUpWholeWhenEditedHere() throws Exception {
        // The uploaded note carries "weather": null. After this device edits it, the second sync
        // must still get the edited detail to the server.
        String theirs = otherDevice("[{\"_id\":1,\"detail\":\"theirs\",\"weather\":null,\"deleted\":0,\"v\":1}]",
                "[]").getString("1");
        signIn();
        assertEquals(SyncHost.OK, mHost.syncNow());
        ContentValues values = new ContentValues();
        values.put("detail", "edited here");
        mResolver.update(ContentUris.withAppendedId(NotesProvider.CONTENT_URI_NOTES, Long.parseLong(local(theirs)[0])),
                values, null, null);
        assertEquals(SyncHost.OK, mHost.syncNow());
        assertEquals("edited here", serverDetail(theirs));
    }

    @Test
    public void aFailedPictureCheckEndsTheSyncBeforeTheNoteGoesUp() throws Exception {
        // Answers 500 on the picture status path and hands every other request to the normal sync
        // server.
        SyncServer failing = new SyncServer(sAccounts) {
            @Override
            protected synchronized Response handle(Request request) throws Exception {
                return request.path.endsWith("/f/note/image/status/")
                        ? Response.json(500, new JSONObject().put("code", 500)) : super.handle(request);
            }
        };
        // Routes the sync host to this server for this test only; the finally block stops it and
        // routes the host back to sServer.
        CloudRoutes.carry(failing.start(), "api-sync-cloud.example");
        try {
            File dir = new File(Constants.NOTE_IMAGE_STORAGE_PATH);
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "Notes_here.png"))) {
                out.write(PNG);
            }
            insert("look <image w=10 h=10 describe=a name=Notes_here.png>");
            signIn();
            // The sync ends in ERROR and this server holds no note, so the note with a picture did
            // not go up after the picture check failed.
            assertEquals(SyncHost.ERROR, mHost.syncNow());
            assertTrue(failing.getNotes(mUid).isEmpty());
        } finally {
            failing.stop();
            CloudRoutes.carry(sSyncPort, "api-sync-cloud.example");
        }
    }

    @Test
    public void aTicketTheServerNoLongerTakesSignsTheAccountOut() throws Exception {
        // A ticket the account server never issued, with a timestamp in seconds.
        mHost.signIn(mUid, "revoked-ticket", "1500000000");
        mHost.setWifi(true);
        ((NewNotesApplication) mApp).syncNotes(null);
        mHost.runRequestedSync();
        mHost.runServices();
        SmartisanAccountManager manager = SmartisanAccountManager.getInstance(mApp);
        // Until the task has also emptied the queue, as it does on such an error.
        ThreadExecutorManager pool = ThreadExecutorManager.getInstance();
        // Polls up to 2000 times at 10 ms, about 20 seconds, running main looper work between
        // checks.
        for (int i = 0; i < 2000 && (manager.isLogin() || pool.getTaskCount() > 0); i++) {
            Thread.sleep(10);
            mHost.idle();
        }
        assertFalse(manager.isLogin());
        // A list safe to add to from another thread, since the failed task's report may arrive off
        // the test thread.
        final List<String> heard = new CopyOnWriteArrayList<String>();
        ((NewNotesApplication) mApp).syncNotes(new NotesApplication.SyncNoteListener() {
            @Override
            public void onSyncNotesError(String message) {
                heard.add("error");
            }

            @Override
            public void onSyncNotesSuccesse() {
            }

            @Override
            public void onSyncNotesBegin() {
            }
        });
        // Heard at once, as there is no account; the failed task's own report, if it comes after the
        // listener is set, is heard too.
        assertTrue(heard.contains("error"));
    }

    @Test
    public void connectivityStartsASyncOnlyWithAnAccountAndOnWifiUnlessWifiOnlyIsOff() throws Exception {
        mHost.setWifi(true);
        // No account yet, so even a connectivity change on Wi-Fi starts no sync service.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mHost.idle();
        assertEquals(0, mHost.runServices());

        mHost.signIn(mUid, mTicket, "1500000000");
        // Signed in, but on mobile data while Wi-Fi only is still on, so again no service starts.
        mHost.setWifi(false);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mHost.idle();
        assertEquals(0, mHost.runServices());

        // The sync settings' "Wi-Fi only" switch, turned off: mobile data will do.
        CommonUtil.saveAgreeToSharedPreference(mApp, 8, false);
        // Inserted before the broadcast so that the sync it starts has a note to take up.
        long note = insert("made on mobile data");
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mHost.idle();
        assertEquals(1, mHost.runServices());
        assertEquals(SyncHost.OK, mHost.awaitNoteTask());
        assertEquals("made on mobile data", serverDetail(syncIdOf(note)));
        assertEachNoteOnce();
    }

    @Test
    public void theAlarmSyncsAgainLaterAndClearedDataStartsOverWithTheFullList() throws Exception {
        signIn();
        assertEquals(SyncHost.OK, mHost.syncNow());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // Polls up to 1000 times at 10 ms for the alarm that the finished sync schedules, which
        // may be set from a background thread.
        for (int i = 0; i < 1000 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(10);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // A wakeup alarm on elapsed time, about 15 minutes ahead, with a tolerance of one second.
        assertEquals(15 * 60 * 1000, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);

        String later = otherDevice("[{\"_id\":1,\"detail\":\"later\",\"deleted\":0,\"v\":1}]", "[]").getString("1");
        // Firing the alarm's PendingIntent starts one sync service, which brings down the note the
        // other device added after the first sync.
        alarm.operation.send();
        mHost.idle();
        assertEquals(1, mHost.runServices());
        assertEquals(SyncHost.OK, mHost.awaitNoteTask());
        assertEquals("later", local(later)[1]);

        CommonDBHelper log = new CommonDBHelper(mApp);
        // The system's broadcast (Robolectric does not deliver it): to the receiver the manifest declares for it.
        Intent cleared = new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:com.draberen.newnotes"));
        shadowOf(mApp).getReceiversForIntent(cleared).get(0).onReceive(mApp, cleared);
        // The receiver empties the saved version for type 3 and starts one sync service; that full
        // sync stores a new version and a count equal to the server's number of notes.
        assertEquals("", log.getLastSyncVerByType(3, mUid));
        assertEquals(1, mHost.runServices());
        assertEquals(SyncHost.OK, mHost.awaitNoteTask());
        assertFalse(log.getLastSyncVerByType(3, mUid).isEmpty());
        assertEquals(String.valueOf(sServer.getNotes(mUid).size()), CommonUtil.getCountFromSharedPreference(mApp, 3));
    }

    @Test
    public void profileSyncTakesTheProfileRecordsTheAgreementAndFetchesAChangedAvatar() throws Exception {
        // Sync switched on in the prompt, the agreement not yet recorded on the server.
        mHost.signIn(mUid, mTicket, "1");
        // Signs in with the timestamp "1" before syncing.
        mHost.setWifi(true);
        assertEquals(SyncHost.OK, mHost.syncNow());

        // After the sync the account holds the nickname the account server sent, and the sync
        // agreement is recorded.
        SmartisanAccount account = SmartisanAccountManager.getInstance(mApp).getAccount(true);
        assertEquals("Lin", account.getNickname());
        assertTrue(account.isAgreeSync());
        // The avatar may arrive after the sync ends, so the account is read again up to 1000
        // times, 10 ms apart, until its photo MD5 is AVATAR's.
        for (int i = 0; i < 1000 && !CommonUtil.getPhotoMD5(AVATAR).equals(account.getPhotoMd5()); i++) {
            Thread.sleep(10);
            account = SmartisanAccountManager.getInstance(mApp).getAccount(true);
        }
        assertEquals(CommonUtil.getPhotoMD5(AVATAR), account.getPhotoMd5());
        // The downloaded avatar.png holds exactly the bytes that /avatar.png served.
        assertArrayEquals(AVATAR, Files.readAllBytes(new File(CommonUtil.getDownloadPath(mApp), "avatar.png").toPath()));
    }
}

package com.mitara.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.draberen.notes.NewNotesActivity;
import com.draberen.notes.NotesPreference;
import com.mitara.notes.data.NotesDatabaseUtil;
import com.mitara.notes.state.module.NotesStateMachine.STATES;
import com.mitara.notes.utils.ToolsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Pictures in notes: the editor's insert, edit, describe, delete and drag, and what the host hands back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotePicturesTest {
    private Application mApp;
    private NewNotesActivity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        NotesPreference.clearFirstEnter(mApp);
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    private void launch(Intent intent) {
        mActivity = Robolectric.buildActivity(NewNotesActivity.class, intent).setup().get();
        idle();
    }

    private DetailFragment detail() {
        return (DetailFragment) mActivity.getFragmentManager().findFragmentByTag(FragmentHelper.TAG_DETAIL);
    }

    /** Runs the database queue, the picture decoding and the main looper, a frame at a time. */
    private void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int frame = 0; frame < 120 || detail().isImageLoading(); frame++) {
            final CountDownLatch latch = new CountDownLatch(1);
            NotesDatabaseUtil.updateData(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
            try {
                assertTrue(latch.await(5, TimeUnit.SECONDS));
                Thread.sleep(frame % 10 == 0 ? 5 : 0);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int task = 0; task < 50 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
            assertTrue("pictures still loading", frame < 2000);
        }
    }

    /** A picture file as a gallery or camera would make it: w x h in one colour. */
    private File picture(String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(mApp.getExternalCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private String content() {
        return ((com.mitara.notes.widget.notespic.NotesMixedView) mActivity.findViewById(R.id.notes_mixed_view))
                .getContent();
    }

    /** Taps the insert button and picks the menu's item: 0 camera, 1 gallery; returns the started intent. */
    private Intent choose(int item) {
        assertTrue(mActivity.findViewById(R.id.delete_insert_button).performClick());
        ListView list = menuList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        list.performItemClick(null, item, item);
        return shadowOf(mActivity).getNextStartedActivityForResult().intent;
    }

    private static ListView menuList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = menuList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void galleryInsertsOneOrSeveralPictures() throws Exception {
        launch(new Intent().setData(Uri.parse("NewNotes")));
        assertEquals(STATES.CreateOrEditState, mActivity.getCurrentNoteState());
        Intent pick = choose(1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File red = picture("red.png", 200, 100, Color.RED);
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(red)));
        idle();
        System.out.println("CONTENT " + content());
    }
}

/*
 * Renders the app's first screens under Robolectric's native graphics at a fixed 360x640dp xhdpi
 * size. The choreographer is paused with a 16 ms frame delay, so frames only come when settle()
 * moves the clock. settle() runs the looper and draws every frame after each user step, and only
 * then does save() draw the decor into a PNG. dump() prints the view tree once, right after
 * launch, and between settles the test taps through the list to a note and then to its editor.
 */
package com.draberen.notes;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would, prints the view tree and saves screenshots of the list,
 * a note's preview and its editor under target/screenshots: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        // frames come with the clock, as on a device
        ShadowChoreographer.setPaused(true);
        // Matches the 16 ms step in settle(), so every step brings one frame due.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The same launch intent a launcher gets. The activity class is loaded from its component,
        // so the test follows whatever the manifest marks as the launcher.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        settle(activity);
        System.out.println("Launched " + intent.getComponent().flattenToShortString() + " in "
                + activity.getApplication().getClass().getName());
        dump(activity.getWindow().getDecorView(), "");
        save(activity, "launch_list");

        // a person taps the first note, then its text
        ListView list = (ListView) activity.findViewById(R.id.listview_notes);
        // Positions count header views first, so the first note sits at the header count. Using
        // that number as a child index holds only while the list is scrolled to the top.
        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(first), first, list.getItemIdAtPosition(first));
        settle(activity);
        save(activity, "launch_note");
        activity.findViewById(R.id.detail_note_editor).performClick();
        settle(activity);
        save(activity, "launch_editor");
    }

    /** Lets a second pass by on the clock, frame by frame, drawing each frame as a screen would. */
    private static void settle(Activity activity) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        View decor = activity.getWindow().getDecorView();
        Bitmap frame = null;
        // 60 frames of 16 ms each, giving 960 ms of clock time.
        for (int i = 0; i < 60; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most 50 tasks run per frame, so work that keeps reposting itself cannot hold up
            // the loop.
            for (int task = 0; task < 50 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
            // The bitmap waits for layout, since a zero width or height makes createBitmap throw.
            // It is then reused for every frame, and its pixels are not kept.
            if (frame == null && decor.getWidth() > 0) {
                frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            }
            if (frame != null) {
                // the frame time a screen's renderer would give the views' animations
                ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime",
                        SystemClock.uptimeMillis());
                decor.draw(new Canvas(frame));
            }
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Needs the decor laid out with a nonzero size, which settle() brings about.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates the folder the first
        // time.
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("wrote " + out.getAbsolutePath());
    }

    /**
     * Prints one line per view, such as "FrameLayout id=android:id/content [0,0 720x1280]", then
     * recurses into the children two spaces deeper.
     */
    private static void dump(View v, String indent) {
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" id=").append(v.getResources().getResourceName(v.getId()));
            } catch (Resources.NotFoundException e) {
                // Ids with no resource name, such as ones made at run time, are printed in hex.
                sb.append(" id=0x").append(Integer.toHexString(v.getId()));
            }
        }
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        // Only states other than visible are printed, as their numbers: 4 for INVISIBLE and 8 for
        // GONE.
        if (v.getVisibility() != View.VISIBLE) {
            sb.append(" visibility=").append(v.getVisibility());
        }
        if (v instanceof TextView) {
            sb.append(" text=\"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}

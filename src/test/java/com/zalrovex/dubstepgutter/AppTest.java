/*
 * Gives each test class the same start: the host's media store and player info from AppLauncher,
 * AsyncTasks run inline, and static app state cleared around every test. A test reaches a screen
 * with start(), which goes through MainActivity's sign-in as a launch does. It then drives the
 * screen with the static helpers and reads results once idle() or listen() has run the main
 * thread.
 */
package com.zalrovex.dubstepgutter;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.zalrovex.dubstepgutter.notifications.notificationGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test from the app's start, with the host's part done as AppLauncher does it.
 * Background tasks run at once, so each step's result can be read after the main thread idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        AppLauncher.host();
        // Runs each AsyncTask on the calling thread, so its whole result is in place once idle()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears FirebaseDatabase's static field named instance, and below it
        // notificationGenerator's static contex, so an object one test left there does not reach
        // the next.
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instance", null);
        notificationGenerator.contex = null;
    }

    @After
    public void releaseOfflinePlayer() {
        // The offline player, its position and its looping flag are static, so they are reset
        // after every test.
        if (OfflineActivity.mediaPlayer != null) {
            OfflineActivity.mediaPlayer.release();
            OfflineActivity.mediaPlayer = null;
        }
        OfflineActivity.currentSong = 0;
        ReflectionHelpers.setStaticField(OfflineActivity.class, "looping", false);
    }

    void noNetwork() {
        // With no active network info, sign-in opens OfflineActivity instead of PlayerActivity.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Starts MainActivity and opens the screen that its sign-in starts, with the intent it sent. */
    <T extends Activity> ActivityController<T> start(Class<T> expected) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets sign-in finish and start its next screen; opened is null if none was
        // started.
        idle();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), opened.getComponent().getClassName());
        // Built with the intent MainActivity sent, so any extras it carries arrive as on a device.
        ActivityController<T> screen = Robolectric.buildActivity(expected, opened).setup();
        idle();
        return screen;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given seconds pass on the main thread's clock, running what falls due. */
    static void listen(double seconds) {
        // For example, 3.5 seconds becomes 3500 ms; the cast drops anything below a millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int drawable(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.playlist);
        List<String> names = new ArrayList<>();
        // Rows are built from the adapter rather than read from the ListView's laid-out children,
        // so a row counts even when it is off screen. getCount() covers only the rows shown now,
        // for example after a search filter.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.trackName)).getText().toString());
        }
        return names;
    }

    /** Taps the action bar's artwork item twice: the area hides, then shows, and its icon follows. */
    static void assertArtworkItemToggles(Activity activity, int area) {
        ActionMenuItemView item = activity.findViewById(R.id.allview);
        item.performClick();
        assertEquals(View.GONE, activity.findViewById(area).getVisibility());
        assertEquals(R.drawable.ic_gone, shadowOf(item.getItemData().getIcon()).getCreatedFromResId());
        item.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(area).getVisibility());
        assertEquals(R.drawable.ic_visible, shadowOf(item.getItemData().getIcon()).getCreatedFromResId());
    }

    static void tapRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.playlist);
        // The position doubles as the row id; idling after the tap lets a track that the tap
        // starts get prepared.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }
}

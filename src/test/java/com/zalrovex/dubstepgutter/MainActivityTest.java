/*
 * Checks where sign-in leads: with a network it shows a spinner, hides it once the main thread
 * runs, and starts PlayerActivity; without one, start() expects OfflineActivity.
 */
package com.zalrovex.dubstepgutter;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    @Test
    public void signInShowsTheSpinnerThenOpensTheOnlinePlayer() {
        // Only create() runs and the looper is not idled, so the state before sign-in finishes can
        // be read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.noInternet).getVisibility());
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInWithoutNetworkOpensTheOfflinePlayer() {
        noNetwork();
        start(OfflineActivity.class);
    }
}

/*
 * Drives PlayerActivity, the online player, whose playlist comes from the database node
 * "DubstepGutter". openOn() writes one value per track there, and then start() goes through
 * sign-in with a network to reach the screen. Tests work the controls, search, loop mode, menu
 * items and seek bar, and read rows, title, icons, toasts and the activity's player after idle()
 * or listen() has run the main thread and playback.
 */
package com.zalrovex.dubstepgutter;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerActivityTest extends AppTest {
    PlayerActivity player;

    /** Puts the tracks under "DubstepGutter", each at localhost or at url, and opens the online player. */
    void openOn(String url, String... names) {
        // The tracks are written before start(), so they are in the database when the screen
        // begins listening. A name with no url gets its own localhost address: "Alpha" gets one
        // ending in "/Alpha.mp3".
        DatabaseReference node = FirebaseDatabase.getInstance().getReference().child("DubstepGutter");
        for (String name : names) {
            node.child(name).setValue(url != null ? url : "http://localhost/" + name + ".mp3");
        }
        player = start(PlayerActivity.class).get();
    }

    void openOnThree() {
        openOn(null, "Alpha", "Bravo", "Charlie");
    }

    void click(int id) {
        player.findViewById(id).performClick();
        idle();
    }

    String title() {
        return text(player, R.id.titre);
    }

    @Test
    public void playlistFillsAsTracksArriveAndTheFirstPlays() {
        openOnThree();
        // Rows follow the names in order and the first track starts; the host's 215000 ms shows as
        // "03:35".
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows(player));
        assertEquals("Playing now: Alpha", title());
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause, drawable(player, R.id.playing));
        assertEquals("03:35", text(player, R.id.durationTxt));
        assertEquals(View.GONE, player.findViewById(R.id.loadingMusic).getVisibility());

        // A track added while the screen listens is appended as a row without changing what plays.
        FirebaseDatabase.getInstance().getReference().child("DubstepGutter").child("Delta").setValue("http://localhost/Delta.mp3");
        idle();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta"), rows(player));
        assertEquals("Playing now: Alpha", title());
    }

    @Test
    public void controlsPlayATappedRowPauseResumeAndStop() {
        openOnThree();
        tapRow(player, 1);
        assertEquals("Playing now: Bravo", title());
        // The tapped row's own URL becomes the player's data source.
        assertEquals(DataSource.toDataSource("http://localhost/Bravo.mp3"), shadowOf(player.mediaPlayer).getDataSource());
        player.playAndPause(null);
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, drawable(player, R.id.playing));
        player.playAndPause(null);
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause, drawable(player, R.id.playing));
        player.stop(null);
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, drawable(player, R.id.playing));

        // Each of 30 fresh screens must show one of three artworks; the array marks each artwork
        // seen, and all three must appear, so the choice varies between screens.
        int[] random = new int[3];
        for (int i = 0; i < 30; i++) {
            PlayerActivity another = start(PlayerActivity.class).get();
            int art = drawable(another, R.id.imgArtist);
            assertTrue(art == R.drawable.dub1 || art == R.drawable.dub2 || art == R.drawable.dub3);
            random[art == R.drawable.dub1 ? 0 : art == R.drawable.dub2 ? 1 : 2] = 1;
        }
        assertArrayEquals(new int[]{1, 1, 1}, random);
        // These clicks act on the first screen, not on the last one built in the loop.
        click(R.id.imgArtist);
        assertEquals(View.GONE, player.findViewById(R.id.controlsView).getVisibility());
        click(R.id.imgArtist);
        assertEquals(View.VISIBLE, player.findViewById(R.id.controlsView).getVisibility());
    }

    @Test
    public void nextAndPreviousWrapAroundAtBothEnds() {
        openOnThree();
        // Previous from the first track wraps to the last, and next from the last wraps to the
        // first.
        player.previous(null);
        idle();
        assertEquals("Playing now: Charlie", title());
        player.next(null);
        idle();
        assertEquals("Playing now: Alpha", title());
    }

    @Test
    public void completionReplaysTheTrackInLoopModeElsePlaysTheNextWrapping() {
        openOnThree();
        tapRow(player, 2);
        // Charlie is tapped, and 216 seconds runs past its 215-second length, so completion moves
        // on and wraps to Alpha.
        listen(216);
        assertEquals("Playing now: Alpha", title());
        player.loop(null);
        assertEquals(R.drawable.loop, drawable(player, R.id.loopBtn));
        // In loop mode, completion replays Alpha and keeps playing; a second loop() turns looping
        // off and the icon returns to noloop.
        listen(216);
        assertEquals("Playing now: Alpha", title());
        assertTrue(player.mediaPlayer.isPlaying());
        player.loop(null);
        assertEquals(R.drawable.noloop, drawable(player, R.id.loopBtn));
    }

    @Test
    public void timesShowHoursForEveryTimeOnALongTrack() {
        // 3725000 ms is 1 h 2 min 5 s, shown as "01:02:05". On such a track the current time gets
        // hours too, so 3.5 seconds shows as "00:00:03" with the half second dropped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3725000, 0));
        openOnThree();
        assertEquals("01:02:05", text(player, R.id.durationTxt));
        listen(3.5);
        assertEquals("00:00:03", text(player, R.id.cureentDurationTxt));
    }

    @Test
    public void seekBarKeepsItsPositionOnlyWhilePlaying() {
        openOnThree();
        SeekBar bar = player.findViewById(R.id.timeBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        bar.setProgress(60000);
        listener.onStopTrackingTouch(bar);
        idle();
        assertEquals(60000, bar.getProgress());
        assertEquals(60000, player.mediaPlayer.getCurrentPosition());
        // Once paused, a new drag to 90000 is undone and the bar returns to 60000.
        player.playAndPause(null);
        bar.setProgress(90000);
        listener.onStopTrackingTouch(bar);
        assertEquals(60000, bar.getProgress());
    }

    @Test
    public void emptyListToastsOnControlsAndDownload() {
        openOn(null);
        player.next(null);
        assertEquals("No track to play", ShadowToast.getTextOfLatestToast());
        // The toast record is cleared between calls, so each assertion sees the toast from its own
        // call and not an earlier one.
        ShadowToast.reset();
        player.previous(null);
        assertEquals("No track to play", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        player.playAndPause(null);
        assertEquals("No track to play", ShadowToast.getTextOfLatestToast());
        // Download with nothing loaded also gives a toast instead of starting.
        shadowOf(player).clickMenuItem(R.id.download);
        assertEquals("The list is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFiltersTheShownRowsAndATapPlaysTheShownTrack() {
        openOnThree();
        tapRow(player, 2);
        SearchView search = player.findViewById(R.id.search);
        // "ra" matches only Bravo; next from Charlie, which still plays, goes to the next shown
        // track, Bravo.
        search.setQuery("ra", false);
        assertEquals(Arrays.asList("Bravo"), rows(player));
        player.next(null);
        idle();
        assertEquals("Playing now: Bravo", title());
        // Row 0 of the filtered list is Bravo, so the tap plays Bravo, not Alpha.
        tapRow(player, 0);
        assertEquals("Playing now: Bravo", title());
        // Matching is case-sensitive, so "bravo" shows no rows. A completion while nothing is
        // shown must not throw, and an empty query brings back all three rows.
        search.setQuery("bravo", false);
        assertEquals(Collections.emptyList(), rows(player));
        listen(216);
        search.setQuery("", false);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows(player));
    }

    @Test
    public void searchWithNothingLoadedToastsListEmpty() {
        openOn(null);
        ((SearchView) player.findViewById(R.id.search)).setQuery("a", false);
        assertEquals("The list is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void artworkItemHidesAndShowsTheArtworkArea() throws Exception {
        openOnThree();
        assertArtworkItemToggles(player, R.id.allView);
    }

    @Test
    public void downloadSavesTheCurrentTrackThatTheOfflinePlayerThenLists() throws Exception {
        byte[] body = new byte[5000];
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free loopback port, and the handler answers every path
        // with the same 5000 bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            openOn("http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3", "Alpha");
            // The player is stopped before the download. Because AsyncTasks run inline, the
            // transfer happens before idle() returns, while the server is still up.
            player.stop(null);
            shadowOf(player).clickMenuItem(R.id.download);
            idle();
        } finally {
            // Stopped in finally, so a failing step does not leave the server running.
            server.stop(0);
        }
        // The file is named after the track, not after the URL's "track.mp3", and sits under
        // "Dubstep Gutter" in Downloads, where the offline player looks.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Dubstep Gutter/Alpha.mp3");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The saved file then appears as the offline player's only row and starts playing.
        noNetwork();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        OfflineActivity offline = start(OfflineActivity.class).get();
        assertEquals(Arrays.asList("Alpha.mp3"), rows(offline));
        assertTrue(OfflineActivity.mediaPlayer.isPlaying());
    }

    @Test
    public void failedDownloadToastsNoSpace() {
        openOn("http://127.0.0.1:9/track.mp3", "Alpha");
        shadowOf(player).clickMenuItem(R.id.download);
        idle();
        assertEquals("Download failed: check the connection and free space", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensAChooserWithTheStoreLink() {
        openOnThree();
        shadowOf(player).clickMenuItem(R.id.share);
        // Share starts a chooser around a plain-text send, whose text is the app's store page
        // address followed by the suggestion string.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.zalrovex.dubstepgutter"
                + player.getString(R.string.suggestion), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void messageNeedsANameAndAMessageThenIsWrittenToTheDatabase() {
        openOnThree();
        shadowOf(player).clickMenuItem(R.id.message);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.username);
        EditText message = dialog.findViewById(R.id.message);
        View send = dialog.findViewById(R.id.btnSend);
        // An empty name is refused first, with an error on the name field, then an empty message
        // with an error on its field; the dialog stays open.
        send.performClick();
        assertEquals("Enter your name", name.getError().toString());
        // The slash in the name is stored as an underscore, which is the child read below.
        name.setText("Sam/Lee");
        send.performClick();
        assertEquals("Enter your message", message.getError().toString());
        assertTrue(dialog.isShowing());
        message.setText("More bass");
        send.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());

        List<String> written = new ArrayList<>();
        // The regex strips a trailing run of digits, with an optional minus before it, from each
        // key, so "Message-17" reads as "Message" whatever number the key carries.
        FirebaseDatabase.getInstance().getReference().child("0000-userDubstepGutterMessages").child("Sam_Lee")
                .addChildEventListener(new ChildEventListener() {
                    public void onChildAdded(DataSnapshot snapshot, String previous) {
                        written.add(snapshot.getKey().replaceAll("-?\\d+$", "") + "=" + snapshot.getValue(String.class));
                    }
                    public void onChildChanged(DataSnapshot snapshot, String previous) { }
                    public void onChildRemoved(DataSnapshot snapshot) { }
                    public void onChildMoved(DataSnapshot snapshot, String previous) { }
                    public void onCancelled(DatabaseError error) { }
                });
        idle();
        assertEquals(Arrays.asList("Message=More bass"), written);
    }

    @Test
    public void adsAreRequestedOnTrackTapsAndEvery45SecondsOfPlayback() {
        openOnThree();
        // The tap must replace the interstitialAd object, so a new ad is requested.
        Object interstitial = ReflectionHelpers.getField(player, "interstitialAd");
        tapRow(player, 1);
        assertNotSame(interstitial, ReflectionHelpers.getField(player, "interstitialAd"));
        // 1.5 seconds of playback counts timerAds to 1; set to 44, it wraps to 0 after one more
        // second, so an ad falls due every 45 counts.
        listen(1.5);
        assertEquals(1, player.timerAds);
        player.timerAds = 44;
        listen(1);
        assertEquals(0, player.timerAds);
    }

    @Test
    public void controlsHiddenByTheArtworkShowAgainWhenATrackIsPreparedInTheBackground() {
        openOnThree();
        click(R.id.imgArtist);
        List<Throwable> failures = new ArrayList<>();
        // Here each AsyncTask runs on its own thread and is joined, so its background work leaves
        // the main thread while the steps stay in order. Any exception the worker throws is
        // collected, and none may occur.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.setUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Preparing the next track in the background must bring back the controls that the artwork
        // click hid.
        player.next(null);
        idle();
        assertEquals(Collections.emptyList(), failures);
        assertEquals(View.VISIBLE, player.findViewById(R.id.controlsView).getVisibility());
        assertEquals("Playing now: Bravo", title());
    }

    @Test
    public void aDestroyedScreenReleasesItsPlayerAndStopsListening() {
        openOnThree();
        // A second screen built after the first; destroying it must release its own player.
        ActivityController<PlayerActivity> screen = start(PlayerActivity.class);
        screen.pause().stop().destroy();
        assertNull(screen.get().mediaPlayer);
        // A track added after the destroy leaves that screen's list at three, so its database
        // listener is gone.
        FirebaseDatabase.getInstance().getReference().child("DubstepGutter").child("Delta").setValue("http://localhost/Delta.mp3");
        idle();
        assertEquals(3, screen.get().list_items.size());
    }

    @Test
    public void backReleasesThePlayerAndClosesTheApp() {
        openOnThree();
        // On this screen a single back releases the player and finishes it, with no second press
        // needed.
        player.onBackPressed();
        assertNull(player.mediaPlayer);
        assertTrue(player.isFinishing());
    }
}

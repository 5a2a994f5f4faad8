/*
 * Drives OfflineActivity, which lists music files under the Downloads folder's "Dubstep Gutter"
 * directory and plays them with a static player. Every test starts without a network, so start()
 * lands on this screen; files are made with download(), and read access is granted or refused
 * before the screen opens. Results are read from rows, title, icons, toasts, the notification's
 * views and the static player, after idle() or listen() has let queued work and playback run.
 */
package com.zalrovex.dubstepgutter;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrovex.dubstepgutter.notifications.notificationGenerator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfflineActivityTest extends AppTest {
    ActivityController<OfflineActivity> screen;
    OfflineActivity offline;

    @Before
    public void offline() {
        noNetwork();
    }

    /** Writes a file under the public Downloads folder and tells the media scanner, as a download does. */
    File download(String path) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), path);
        // The files are empty; the shadow player takes each source's length from the host's media
        // info, 215000 ms, not from the file.
        file.getParentFile().mkdirs();
        file.createNewFile();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        // Delivers the scan broadcast before returning, so whatever it triggers has run before the
        // caller goes on.
        idle();
        return file;
    }

    void open() {
        screen = start(OfflineActivity.class);
        offline = screen.get();
    }

    void openOnThree() throws IOException {
        download("Dubstep Gutter/Alpha.mp3");
        download("Dubstep Gutter/Bravo.mp3");
        download("Dubstep Gutter/Charlie.mp3");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open();
    }

    String title() {
        return text(offline, R.id.titre);
    }

    @Test
    public void libraryListsTheMusicFilesUnderDubstepGutterOnly() throws IOException {
        File alpha = download("Dubstep Gutter/Alpha.mp3");
        download("Dubstep Gutter/notes.txt");
        download("Other/Bravo.mp3");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open();
        // Only the .mp3 inside "Dubstep Gutter" is listed: the text file beside it and the mp3
        // under "Other" are left out, and the first track starts on its own.
        assertEquals(Arrays.asList("Alpha.mp3"), rows(offline));
        assertEquals(View.GONE, offline.findViewById(R.id.emptyTxt).getVisibility());
        assertEquals("Alpha.mp3", title());
        assertTrue(OfflineActivity.mediaPlayer.isPlaying());

        // Makes setting Alpha's path as the data source throw IOException, so the tap below meets
        // a failed load; the player is then expected to be stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(alpha.getPath()), new IOException("unreadable"));
        tapRow(offline, 0);
        assertFalse(OfflineActivity.mediaPlayer.isPlaying());
    }

    @Test
    public void refusedAccessIsAskedAgainAndGrantedAccessListsTheTracks() throws IOException {
        download("Dubstep Gutter/Alpha.mp3");
        open();
        ShadowActivity.PermissionsRequest asked = shadowOf(offline).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        assertEquals(Collections.emptyList(), rows(offline));
        // When the system says a rationale should be shown, a denial gives a toast and a fresh
        // request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("Storage access is needed to list your downloads", ShadowToast.getTextOfLatestToast());
        // Java evaluates the first argument before the assignment in the second, so this compares
        // the old request with the new one and leaves asked holding the new one for the next
        // check.
        assertNotSame(asked, asked = shadowOf(offline).getLastRequestedPermission());
        // With no rationale wanted, a denial makes no new request, so the last request stays the
        // same object.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        answer(PackageManager.PERMISSION_DENIED);
        assertSame(asked, shadowOf(offline).getLastRequestedPermission());
        // The grant is in place before the answer, so the screen finds the access once it is told.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("Alpha.mp3"), rows(offline));
        assertEquals(View.GONE, offline.findViewById(R.id.emptyTxt).getVisibility());
    }

    /** Answers the last permission request as the system delivers the user's choice. */
    void answer(int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(offline).getLastRequestedPermission();
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // dispatchRequestPermissionsResult is not public, so it is called by reflection with the
        // request's own code; it reads the names and results from these extras and passes them to
        // the activity's permission callback, as the system does.
        ReflectionHelpers.callInstanceMethod(Activity.class, offline, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void emptyTextShowsWithNoDownloads() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.emptyTxt).getVisibility());
        offline.playAndPause(null);
        assertEquals("No track to play", ShadowToast.getTextOfLatestToast());
        // With the screen stopped and the library empty, a NOTIFY_NEXT broadcast must be handled
        // without throwing; the test asserts nothing after it.
        screen.pause().stop();
        app.sendBroadcast(new Intent(notificationGenerator.NOTIFY_NEXT));
        idle();
    }

    @Test
    public void controlsPlayATappedRowPauseWrapAndStop() throws IOException {
        openOnThree();
        tapRow(offline, 1);
        assertEquals("Bravo.mp3", title());
        offline.playAndPause(null);
        assertFalse(OfflineActivity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, drawable(offline, R.id.playing));
        offline.playAndPause(null);
        assertTrue(OfflineActivity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause, drawable(offline, R.id.playing));
        // From Bravo, two nexts reach Charlie and then wrap to Alpha; one previous from Alpha
        // wraps back to Charlie.
        offline.next(null);
        offline.next(null);
        idle();
        assertEquals("Alpha.mp3", title());
        offline.previous(null);
        idle();
        assertEquals("Charlie.mp3", title());
        offline.stop(null);
        assertFalse(OfflineActivity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, drawable(offline, R.id.playing));
        offline.findViewById(R.id.imgArtist).performClick();
        assertEquals(View.GONE, offline.findViewById(R.id.controlsView).getVisibility());
        offline.previous(null);
        idle();
        assertEquals("Alpha.mp3", title());
        offline.stop(null);
        // Destroying the screen after a stop and then opening it again is expected to go through
        // without throwing.
        screen.pause().stop().destroy();
        open();
    }

    @Test
    public void searchFiltersTheShownTracksAndCompletionWrapsWithinThemOrLoops() throws IOException {
        openOnThree();
        // Expands the search item so that its SearchView can take a query.
        shadowOf(offline).clickMenuItem(R.id.search);
        tapRow(offline, 2);
        ((SearchView) offline.findViewById(R.id.search)).setQuery("Br", false);
        assertEquals(Arrays.asList("Bravo.mp3"), rows(offline));
        offline.next(null);
        idle();
        assertEquals("Bravo.mp3", title());
        // Row 0 of the filtered list is Bravo, not Alpha, so a tap plays the track that is shown.
        tapRow(offline, 0);
        assertEquals("Bravo.mp3", title());
        // 216 seconds passes the 215-second length, so the track completes; since Bravo is the
        // only shown track, completion wraps onto Bravo and keeps playing.
        listen(216);
        assertEquals("Bravo.mp3", title());
        assertTrue(OfflineActivity.mediaPlayer.isPlaying());
        ((SearchView) offline.findViewById(R.id.search)).setQuery("Zulu", false);
        listen(216);
        ((SearchView) offline.findViewById(R.id.search)).setQuery("", false);
        // With looping on and the filter cleared, Charlie replays on completion rather than moving
        // on.
        offline.loop(null);
        assertEquals(R.drawable.loop, drawable(offline, R.id.loopBtn));
        tapRow(offline, 2);
        listen(216);
        assertEquals("Charlie.mp3", title());
    }

    @Test
    public void timesPastAnHourStayInMinutes() throws IOException {
        // 3725000 ms is 62 minutes 5 seconds; this screen keeps counting minutes past 60 and shows
        // "62:05", while the online screen shows hours.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3725000, 0));
        openOnThree();
        assertEquals("62:05", text(offline, R.id.durationTxt));
    }

    @Test
    public void seekBarSeeksWhilePlayingElseSnapsBack() throws IOException {
        openOnThree();
        SeekBar bar = offline.findViewById(R.id.timeBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        bar.setProgress(60000);
        listener.onStopTrackingTouch(bar);
        idle();
        assertEquals(60000, OfflineActivity.mediaPlayer.getCurrentPosition());
        // Once paused, a new drag is undone: the bar snaps back to the player's 60000 and the
        // player does not seek.
        offline.playAndPause(null);
        bar.setProgress(90000);
        listener.onStopTrackingTouch(bar);
        assertEquals(60000, bar.getProgress());
        assertEquals(60000, OfflineActivity.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void artworkItemHidesAndShowsTheArtworkArea() throws Exception {
        openOnThree();
        assertArtworkItemToggles(offline, R.id.allViewOffline);
    }

    @Test
    public void playingPlayerOutlivesTheScreenAndBackTwiceWithinTwoSecondsCloses() throws Exception {
        openOnThree();
        tapRow(offline, 1);
        // mediaPlayer is static, so the track keeps playing after the screen is destroyed, and the
        // next screen picks it up.
        screen.pause().stop().destroy();
        assertTrue(OfflineActivity.mediaPlayer.isPlaying());
        OfflineActivity gone = offline;
        open();
        // The destroyed screen's current-time text must not change over two seconds of playback,
        // so nothing keeps updating it.
        String shown = text(gone, R.id.cureentDurationTxt);
        listen(2);
        assertEquals(shown, text(gone, R.id.cureentDurationTxt));
        assertEquals("Bravo.mp3", title());
        assertEquals(R.drawable.pause, drawable(offline, R.id.playing));

        offline.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Sleeps 2.1 seconds in real time, just past the two-second window, so the next back
        // counts as a first press again.
        Thread.sleep(2100);
        offline.onBackPressed();
        assertFalse(offline.isFinishing());
        // A second back within the window finishes the screen and releases and clears the static
        // player.
        offline.onBackPressed();
        assertTrue(offline.isFinishing());
        assertNull(OfflineActivity.mediaPlayer);
    }

    /** The notification's views, as the notification shade shows them. */
    View shade() {
        // Each call inflates the notification's big view anew, so it reflects the notification as
        // last posted; clicks on its buttons reach the player as they would from the shade.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(notificationGenerator.NOTIFICATION_ID_CUSTOM_BIG);
        return shown.bigContentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void notificationRemoteDrivesThePlayerAndOpensIt() throws IOException {
        openOnThree();
        screen.pause().stop();
        assertEquals("Alpha.mp3", ((TextView) shade().findViewById(R.id.noti_title)).getText().toString());
        // The shade's next and previous buttons move the player and update both the screen's title
        // and the notification's title.
        shade().findViewById(R.id.nextBtn).performClick();
        idle();
        assertEquals("Bravo.mp3", title());
        assertEquals("Bravo.mp3", ((TextView) shade().findViewById(R.id.noti_title)).getText().toString());
        shade().findViewById(R.id.previousBtn).performClick();
        idle();
        assertEquals("Alpha.mp3", title());
        shade().findViewById(R.id.playBtn).performClick();
        idle();
        assertFalse(OfflineActivity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, shadowOf(((ImageView) shade().findViewById(R.id.playBtn)).getDrawable()).getCreatedFromResId());
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(notificationGenerator.NOTIFICATION_ID_CUSTOM_BIG);
        assertEquals(OfflineActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Once the player is released and cleared, a play command from the notification only gives
        // a toast.
        OfflineActivity.mediaPlayer.release();
        OfflineActivity.mediaPlayer = null;
        app.sendBroadcast(new Intent(notificationGenerator.NOTIFY_PLAY));
        idle();
        assertEquals("The player is closed", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Robolectric tests that drive MusicService through its session with PlayPlaylist's helpers. They
 * then read the notification posted under id 103 and check its title, action labels, icons,
 * content intent and the service's foreground state. Each test builds a fresh service. A tap sends
 * the matching action's PendingIntent and then runs the main looper for one second, so the session
 * callbacks and the notification update happen before the assertions.
 */
package com.obvizo.v2.core.common.music;

import static android.os.Looper.getMainLooper;
import static com.obvizo.v2.core.common.music.PlayPlaylist.play;
import static com.obvizo.v2.core.common.music.PlayPlaylist.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;

import com.obvizo.beachguideapp.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {

    private final MusicService mService = Robolectric.setupService(MusicService.class);

    private Notification posted() {
        return shadowOf(mService.getSystemService(NotificationManager.class)).getNotification(103);
    }

    private String shown() {
        Notification n = posted();
        List<CharSequence> labels = new ArrayList<>();
        for (Notification.Action action : n.actions)
            labels.add(action.title);
        // Produces strings such as "First [Pause, Next]": the title, then the action labels in
        // order.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + labels;
    }

    private void tap(String label) throws Exception {
        for (Notification.Action action : posted().actions)
            if (action.title.equals(label))
                action.actionIntent.send();
        idle(1000);
    }

    private void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int largeIconWidth() {
        return posted().getLargeIcon().getBitmap().getWidth();
    }

    private State player() {
        // Reads the private player field by name, so renaming mPlayer in MusicService breaks this
        // helper.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(mService, "mPlayer")).getState();
    }

    private boolean foreground() {
        return !shadowOf(mService).isForegroundStopped();
    }

    @Test
    public void playlistPostsNowPlayingNotification() throws Exception {
        play(mService, "12", track(mService, "12", "34", "First", null), track(mService, "12", "35", "Second", null));
        assertEquals("media_channel", posted().getChannelId());
        assertEquals("First [Pause, Next]", shown());
        assertEquals(103, shadowOf(mService).getLastForegroundNotificationId());
        assertTrue(foreground());
    }

    @Test
    public void buttonsDriveThePlayerAndTheNotificationFollows() throws Exception {
        play(mService, "12", track(mService, "12", "34", "First", null), track(mService, "12", "35", "Second", null));
        tap("Pause");
        assertEquals(State.PAUSED, player());
        assertEquals("First [Play, Next]", shown());
        tap("Play");
        assertEquals(State.STARTED, player());
        assertEquals("First [Pause, Next]", shown());
        tap("Next");
        assertEquals("Second [Previous, Pause]", shown());
        tap("Previous");
        assertEquals("First [Pause, Next]", shown());
        // Each track lasts 180000 ms, so twice that runs the first and then the last track to
        // completion. Completion on the last index stops the service, and it is expected to leave
        // the foreground.
        idle(2 * 180000);
        assertEquals(State.PLAYBACK_COMPLETED, player());
        assertEquals("Second [Previous, Play]", shown());
        assertFalse(foreground());
    }

    @Test
    public void liveStopResetsTheStreamWhenTheSectionSaysSo() throws Exception {
        play(mService, "12", track(mService, "12", "34", "Podcast", null));
        // Sections 12 and 20 follow each other, and the test relies on the settings file giving
        // section 20 the stop icon and a reset on pause. The reset is expected to leave the player
        // IDLE and out of the foreground until Play prepares it again.
        play(mService, "20", track(mService, "20", "35", "Radio", null));
        assertEquals(R.drawable.ic_stop_white_24dp, posted().actions[0].getIcon().getResId());
        tap("Pause");
        assertEquals(State.IDLE, player());
        assertFalse(foreground());
        tap("Play");
        assertEquals(State.STARTED, player());
        assertTrue(foreground());

        // Section 21 is expected to stop without a reset, so its player ends STOPPED rather than
        // IDLE.
        play(mService, "21", track(mService, "21", "36", "Other radio", null));
        tap("Pause");
        assertEquals(State.STOPPED, player());
    }

    @Test
    public void disabledSectionPlaysWithoutNotification() throws Exception {
        // The settings are expected to turn off the notification for section 30, while playback
        // still starts.
        play(mService, "30", track(mService, "30", "34", "Quiet", null));
        assertEquals(State.STARTED, player());
        assertNull(posted());
    }

    @Test
    public void destroyingTheServiceRemovesTheNotification() throws Exception {
        play(mService, "12", track(mService, "12", "34", "First", null));
        mService.onDestroy();
        assertNull(posted());
        assertFalse(foreground());
        // Destroying the service is expected to unregister every receiver that the notification
        // registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void contentIntentOpensTheItemsDeepLink() throws Exception {
        // The second track has no item id, no art and a section that the settings don't know.
        play(mService, "12", track(mService, "12", "34", "First", null), track(mService, "99", null, "Second", null));
        Intent open = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("beachguideapp://#!section=12&item=34", open.getDataString());
        tap("Next");
        assertEquals("Second [Previous, Pause]", shown());
        // A track with no item id and an unknown section is expected to give an empty deep link,
        // and a 48-pixel large icon.
        assertEquals("", shadowOf(posted().contentIntent).getSavedIntent().getDataString());
        assertEquals(48, largeIconWidth());
    }

    @Test
    public void albumArtShowsOnceLoadedAndThePlaceholderOtherwise() throws Exception {
        // Points at the app's own icon as a file URI so that AlbumArtCache's URL load works
        // without a network; the second track's URL names a file that does not exist.
        String art = new File("src/main/res/drawable/icon.png").toURI().toString();
        play(mService, "12", track(mService, "12", "34", "First", art), track(mService, "12", "35", "Second", art + ".missing"));
        // fetch runs on its own thread, so the test polls the cache and then idle(0) runs the
        // callback that fetch posted to the main looper.
        while (AlbumArtCache.getInstance().getBigImage(art) == null)
            Thread.sleep(10);
        idle(0);
        assertEquals(48, largeIconWidth());
        tap("Next");
        // The second track's art cannot load, and its expected icon width is 24.
        assertEquals(24, largeIconWidth());
    }
}

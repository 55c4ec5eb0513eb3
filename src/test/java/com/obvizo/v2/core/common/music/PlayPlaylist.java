/*
 * A runnable example that starts MusicService under Robolectric, plays a two-track playlist and
 * prints the title, text and action labels of the posted notification. It also holds the track and
 * play helpers that MusicNotificationManagerTest imports. track registers each file URI with
 * ShadowMediaPlayer so the shadow player can prepare it. play sends the playlist through a
 * controller built on the service's session token and then runs the main looper, so preparation
 * and the notification finish before the caller reads them.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app in its host: starts MusicService as Android would, plays a two-track playlist and
 * prints the notification. Run with: mvn -q test -Dtest=PlayPlaylist
 */
@RunWith(RobolectricTestRunner.class)
public class PlayPlaylist {

    @Test
    public void start() throws Exception {
        MusicService service = Robolectric.setupService(MusicService.class);
        play(service, "12", track(service, "12", "item1", "Morning Tide", null), track(service, "12", "item2", "Sunset Waves", null));

        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(103);
        System.out.println("title:  " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("text:   " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) {
            System.out.println("action: " + action.title);
        }
    }

    /** A track of a section, its audio registered with Robolectric's MediaPlayer (three minutes long). */
    static MediaMetadataCompat track(MusicService service, String section, String item, String title, String artUrl) {
        String uri = "file:///sdcard/Music/" + title + ".mp3";
        // MediaInfo takes a duration of 180000 ms and a preparation delay of 200 ms, so the
        // one-second idle in play covers preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(180000, 200));
        // The media id is "section/item", such as "12/item1". A later playFromMediaId with only
        // the section id and no extras therefore matches no current track.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "The Lifeguards")
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section + "/" + item)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri)
                .putString("__SECTION_ID__", section)
                .putString("__PLAYLIST_ID__", "summer")
                .putString("__UNFORMATTED_ID__", item)
                .putString("__LARGE_THUMBNAIL__", artUrl)
                .build();
    }

    /** Hands the playlist to the service's session and lets it start. */
    static void play(MusicService service, String section, MediaMetadataCompat... tracks) throws Exception {
        Bundle extras = new Bundle();
        extras.putParcelableArrayList(MusicService.EXTRA_PLAYLIST, new ArrayList<>(Arrays.asList(tracks)));
        // The section id travels as the media id, which MusicService ignores because the extras
        // carry a non-empty playlist.
        new MediaControllerCompat(service, service.getSessionToken()).getTransportControls().playFromMediaId(section, extras);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}

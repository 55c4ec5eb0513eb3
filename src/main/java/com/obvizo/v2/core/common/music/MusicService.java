/*
 * Plays a list of tracks through one MediaPlayer, driven by the commands that reach its
 * MediaSessionCompat. play(index) publishes the track's metadata and prepares the player
 * asynchronously. The prepared listener starts playback and calls onStarted, which posts the
 * notification. The completion listener moves on to the next track. mPlaylist, mCurrent and mState
 * are shared by the listeners and the session callback, and setState works out the allowed
 * transport actions from mCurrent each time it publishes a state.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.beachguideapp.R;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist with MediaPlayer: the session's playFromMediaId(sectionId, extras) hands it the
 * tracks under EXTRA_PLAYLIST, and with no extras and the current media id resumes the current track.
 */
public class MusicService extends MediaBrowserServiceCompat {

    /** The playlist's tracks: an ArrayList of MediaMetadataCompat. */
    public static final String EXTRA_PLAYLIST = "__PLAYLIST__";

    private MediaSessionCompat mSession;
    private MediaPlayer mPlayer;
    private MusicNotificationManager mNotificationManager;

    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    private int mCurrent;
    private int mState = PlaybackStateCompat.STATE_NONE;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new SessionCallback());
        // Publishing the token lets browser clients and controllers find this session.
        setSessionToken(mSession.getSessionToken());

        // On Android O and later a notification needs a channel, so the channel is created here
        // before any notification can be posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "media_channel", getString(R.string.media_channel_name), NotificationManager.IMPORTANCE_LOW));
        }

        mPlayer = new MediaPlayer();
        // prepareAsync in play ends here; playback starts only after preparation.
        mPlayer.setOnPreparedListener(player -> {
            player.start();
            onStarted();
        });
        mPlayer.setOnCompletionListener(player -> {
            // With two tracks, finishing index 0 plays index 1, and finishing index 1 leaves the
            // service STOPPED with no next track.
            if (mCurrent + 1 < mPlaylist.size()) {
                play(mCurrent + 1);
            } else {
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
        });

        // The constructor throws a checked RemoteException, which onCreate cannot declare, so it
        // is rethrown unchecked and creation fails.
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        mNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, whatever its package or uid.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (MediaMetadataCompat track : mPlaylist) {
            items.add(new MediaBrowserCompat.MediaItem(track.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /**
     * index must lie within mPlaylist. mCurrent is set first, so setState's actions and the art
     * callback see the new track.
     */
    private void play(int index) {
        mCurrent = index;
        final MediaMetadataCompat track = mPlaylist.get(index);
        mSession.setActive(true);
        mSession.setMetadata(track);

        String artUrl = track.getString("__LARGE_THUMBNAIL__");
        if (artUrl != null && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            // Published again once the art is in, so the notification is rebuilt with it.
            AlbumArtCache.getInstance().fetch(artUrl, () -> {
                // The art may arrive after a skip or after a new playlist has come in; the
                // identity check republishes only if this track is still current. For example, art
                // for track 0 that lands after skipping to track 1 is ignored.
                if (mPlaylist.get(mCurrent) == track)
                    mSession.setMetadata(track);
            });
        }

        // setDataSource is allowed only on an idle player, and reset returns the player to idle
        // from any state.
        mPlayer.reset();
        try {
            mPlayer.setDataSource(this, Uri.parse(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));
            mPlayer.prepareAsync();
            // BUFFERING lasts until the prepared listener sets PLAYING.
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException e) {
            // prepareAsync is never reached here, so onStarted does not run and no notification is
            // posted for this track.
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    /**
     * Shared by the prepared listener and the resume-from-pause path in onPlayFromMediaId.
     */
    private void onStarted() {
        setState(PlaybackStateCompat.STATE_PLAYING);
        MediaMetadataCompat track = mPlaylist.get(mCurrent);
        mNotificationManager.startNotification(track.getString("__SECTION_ID__"), track.getString("__PLAYLIST_ID__"));
    }

    private void setState(int state) {
        mState = state;
        // With two tracks, mCurrent 0 adds only skip-to-next and mCurrent 1 adds only
        // skip-to-previous.
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        if (mCurrent > 0)
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if (mCurrent + 1 < mPlaylist.size())
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        // A position is reported only while playing or paused; every other state reports 0, at
        // speed 1.
        boolean started = state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, started ? mPlayer.getCurrentPosition() : 0, 1f)
                .build());
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // A non-empty playlist in the extras replaces the current one and starts at index 0,
            // and mediaId is not consulted in that case.
            ArrayList<MediaMetadataCompat> playlist = extras == null ? null : extras.getParcelableArrayList(EXTRA_PLAYLIST);
            if (playlist != null && !playlist.isEmpty()) {
                // A new playlist gets a new notification, whose receiver listens for the buttons
                // of its stream type.
                mNotificationManager.stopNotification();
                mPlaylist = playlist;
                play(0);
            } else if (!mPlaylist.isEmpty() && mPlaylist.get(mCurrent).getDescription().getMediaId().equals(mediaId)) {
                if (mState == PlaybackStateCompat.STATE_PAUSED) {
                    mPlayer.start();
                    onStarted();
                } else if (mState != PlaybackStateCompat.STATE_PLAYING && mState != PlaybackStateCompat.STATE_BUFFERING) {
                    play(mCurrent);
                }
            }
        }

        @Override
        public void onPause() {
            // A pause while still buffering is ignored.
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                mPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onStop() {
            // The player is stopped only when it was playing or paused, but the state becomes
            // STOPPED in every case.
            if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED)
                mPlayer.stop();
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Drops the stream and what was buffered; the next play prepares it afresh.
            if ("ACTION_RESET".equals(action)) {
                // mState becomes STOPPED, so a later play of the current media id goes through
                // play(mCurrent) and sets the data source again.
                mPlayer.reset();
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
        }

        @Override
        public void onSkipToNext() {
            // There is no wraparound: skipping past either end does nothing.
            if (mCurrent + 1 < mPlaylist.size())
                play(mCurrent + 1);
        }

        @Override
        public void onSkipToPrevious() {
            if (mCurrent > 0)
                play(mCurrent - 1);
        }
    }
}

/*
 * Shows and updates the foreground media notification for a music service, and turns taps on its
 * buttons into media-session transport commands. startNotification reads the current metadata and
 * playback state from a MediaControllerCompat, then builds the notification in createNotification.
 * On the first display, or when the playlist differs, it registers a controller callback and this
 * broadcast receiver, and promotes the service to the foreground. The callback rebuilds and
 * re-posts the notification whenever state or metadata changes. onReceive maps the button
 * broadcasts to transport controls. stopNotification undoes the registrations and removes the
 * notification, and mNotificationDisplayed gates these steps throughout.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.beachguideapp.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants.ModuleType;

public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * Every post, cancel and foreground call uses this one id, so each rebuilt notification
     * replaces the previous one instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 103;

    private final MusicService mMusicService;

    /**
     * All five share request code 100 but carry different actions, so each is a separate
     * PendingIntent. Each sends a package-scoped broadcast back to onReceive.
     */
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;

    private NotificationManagerCompat mNotificationManager;

    /**
     * Replaced only by updateSessionToken, which also recreates mController and mTransportControls
     * for the new token.
     */
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * The last snapshot from the controller or callback; createNotification returns null while
     * either of these is null.
     */
    private MediaMetadataCompat mMetadata;
    private PlaybackStateCompat mPlaybackState;

    /**
     * Refreshed by each createNotification from metadata keys; onReceive reads mSectionId to
     * choose how stop behaves.
     */
    private String mPlaylistId;
    private String mSectionId;

    private boolean mIsLiveStream;
    /**
     * Gates callback registration in updateSessionToken, cleanup in stopNotification, and whether
     * setNotificationPlaybackState decorates the notification.
     */
    private boolean mNotificationDisplayed;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        // This runs while mNotificationDisplayed is still false, so a controller is created but no
        // callback is registered yet; the RemoteException comes from here.
        updateSessionToken();
        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);
        String pkg = mMusicService.getPackageName();
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.beachguideapp.pause").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.beachguideapp.play").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.beachguideapp.stop").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.beachguideapp.prev").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.beachguideapp.next").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears any notifications the app left posted before this manager builds its own.
        mNotificationManager.cancelAll();
    }

    /**
     * @param section   : section from where the audio has been launched
     * @param playlist  : playlist from where the audio has been launched
     */
    public void startNotification(String section, String playlist) {
        // Sections configured to disable the notification player get no notification, receiver or
        // foreground promotion.
        if(Settings.getGbsettingsSectionsDisablenotificationplayer(section))
            return;

        // Snapshots that createNotification reads; if either is null it returns null, and nothing
        // below registers or goes foreground.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();

        // createNotification has just refreshed mPlaylistId from the metadata, so the comparison
        // is against the playlist that metadata carries; playlist must be non-null once a
        // notification is displayed.
        if (!mNotificationDisplayed || (mNotificationDisplayed && !playlist.equals(mPlaylistId))) {
            if (notification != null) {
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvizo.beachguideapp.next");
                // Only one of stop or pause is listened for, matching addPlayPauseAction, which
                // gives live streams the stop intent and other media the pause intent.
                filter.addAction(mIsLiveStream ? "com.obvizo.beachguideapp.stop" : "com.obvizo.beachguideapp.pause");
                filter.addAction("com.obvizo.beachguideapp.play");
                filter.addAction("com.obvizo.beachguideapp.prev");
                mMusicService.registerReceiver(this, filter);
            }
        }

        if (notification != null) {
            // The flag is set before going foreground so later rebuilds by the callback pass the
            // check in setNotificationPlaybackState.
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    public void stopNotification() {
        // Calls are ignored unless a notification is shown, so repeated stops do nothing.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);

            // Passing true removes the notification together with the foreground status.
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                // unregisterReceiver throws IllegalArgumentException when this receiver is not
                // registered, which the catch absorbs.
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // receiver not registered
            }
        }
    }

    /**
     * Sets the display flag directly without registering or posting anything; it changes what
     * startNotification, updateSessionToken and setNotificationPlaybackState do next.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null)
            return;

        switch (action) {
            case "com.obvizo.beachguideapp.pause":
                mTransportControls.pause();
                break;
            case "com.obvizo.beachguideapp.stop":
                // if configured for the section, completely reset the stream instead of stopping it
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    // The custom action is handled by the session; the section settings choose it
                    // over a plain stop.
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
                break;
            case "com.obvizo.beachguideapp.play":
                // Play restarts the item by the media id of the last cached metadata, so mMetadata
                // must be non-null here.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case "com.obvizo.beachguideapp.next":
                mTransportControls.skipToNext();
                break;
            case "com.obvizo.beachguideapp.prev":
                mTransportControls.skipToPrevious();
                break;
            default:
                break;
        }
    }

    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // The controller is rebuilt only when the token changes: null to non-null, or non-null to
        // a different value or null. An equal token leaves everything untouched.
        if ((mSessionToken == null && freshToken != null) || (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                // The callback is taken off the old controller before it is replaced, so state
                // changes are not reported twice.
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback is re-registered only while a notification is shown, matching what
                // startNotification would have done.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP lets an existing splash instance at the top of the stack receive the deep
        // link instead of being recreated.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * @param description : the description of the media to be played (item title, section ID, item ID, ...)
     * @return deep-link for the item (section or item deeplink)
     */
    private String createInternalLink(MediaDescriptionCompat description) {
        // Both ids come from mMetadata, not from the description argument.
        String section = mMetadata.getString("__SECTION_ID__");
        String item = mMetadata.getString("__UNFORMATTED_ID__");

        if (!TextUtils.isEmpty(section) && !TextUtils.isEmpty(item)) {
            // For example, section "12" and item "34" give the scheme followed by
            // "#!section=12&item=34".
            return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", section, item);
        }
        // If either id is missing or empty, the content intent carries an empty link.
        return "";
    }

    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null)
            return null;

        // These fields are set as a side effect of every build, and startNotification and
        // onReceive depend on them.
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a null section id into the text "null" before the settings lookup.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == ModuleType.LIVE;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, "media_channel");

        Bitmap art;
        MediaDescriptionCompat description = mMetadata.getDescription();
        String artUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        // Three art cases: a cache hit uses the cached bitmap, a cache miss uses the audiotrack
        // placeholder, and no URL uses the app icon.
        if (artUrl != null && !artUrl.isEmpty()) {
            art = AlbumArtCache.getInstance().getBigImage(artUrl);
            if (art == null)
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp); // use a placeholder art
        } else {
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon); // use a placeholder art
        }

        // Add media control buttons
        int numActions = 0; // index of the play/pause action
        // For example, with previous enabled it becomes action 0 and play/pause becomes action 1,
        // so numActions is 1; without it play/pause is action 0.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp, mMusicService.getString(R.string.label_previous), mPreviousIntent);
            numActions++;
        }

        addPlayPauseAction(notificationBuilder);

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp, mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        // Apply the media style template
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setShowActionsInCompactView(numActions); // the play/pause action is shown on the compact notification
        mediaStyle.setMediaSession(mSessionToken);
        mediaStyle.setShowCancelButton(true);
        // The cancel button fires the stop key event built in createActionIntent.
        mediaStyle.setCancelButtonIntent(createActionIntent());
        notificationBuilder.setStyle(mediaStyle);

        notificationBuilder.setColor(mNotificationColor); // The notification color

        notificationBuilder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC); // The visibility of the notification

        notificationBuilder.setContentIntent(createContentIntent(description));

        notificationBuilder.setContentTitle(description.getTitle());
        notificationBuilder.setContentText(description.getSubtitle());

        notificationBuilder.setLargeIcon(art);

        // A provisional setting; setNotificationPlaybackState, called last, overrides it from the
        // actual playback state.
        if (!mIsLiveStream)
            notificationBuilder.setUsesChronometer(true);

        // This must stay the last builder step because it overwrites the when time, chronometer
        // and ongoing flag set earlier.
        setNotificationPlaybackState(notificationBuilder);

        return notificationBuilder.build();
    }

    /**
     * This is created on every build; with flags 0, an existing matching PendingIntent is returned
     * rather than replaced.
     */
    private PendingIntent createActionIntent() {
        Intent notificationCancelledIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        notificationCancelledIntent.setPackage(mMusicService.getPackageName());
        notificationCancelledIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        // The cancel button sends a media button broadcast carrying an ACTION_DOWN stop key event.
        return PendingIntent.getBroadcast(mMusicService, 0, notificationCancelledIntent, 0);
    }

    /**
     * Add the play or pause action to the notification builder
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // While playing, live streams get the stop icon and stop intent under the pause label; any
        // other state shows play.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // On the first startNotification call the flag is still false, so this branch drops
        // foreground status before startForegroundForMusicService runs, and that notification gets
        // no when time or ongoing flag.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Backdating the when time by the position makes the chronometer show elapsed
            // playback. For example, position 30000 ms sets when to 30 seconds ago, so it reads
            // 0:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if (!mIsLiveStream)
                builder.setUsesChronometer(true);
        } else {
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Registered only while a notification is displayed; each change is posted through notify with
     * the same id, not through startForeground.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // The state is stored first because createNotification and its helpers read the field,
            // not the argument.
            mPlaybackState = state;
            // Stopped or none drops foreground status; the notification is rebuilt as for any
            // other state, no longer ongoing, so it becomes dismissible.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            }
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // New metadata may carry a different section or playlist, which the rebuild copies
            // into the fields.
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // Re-reads the service's token so a replacement session gets a new controller; a
                // RemoteException is ignored.
                updateSessionToken();
            } catch (RemoteException e) {
            }
        }
    };
}

/*
 * Stand-in for the phone's media session service, which Robolectric lacks: it joins each
 * framework MediaController to the MediaSession of its token, so that the controller gets the
 * session's metadata and its transport controls reach the session's callback.
 */
package com.obvizo.stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowTransportControls;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MediaSessionService {

    private static final Map<MediaSession.Token, MediaSession> sSessions = new IdentityHashMap<>();
    private static final List<MediaController> sControllers = new ArrayList<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession mSession;

        @Implementation
        protected MediaSession.Token getSessionToken() {
            MediaSession.Token token = reflector(SessionReflector.class, mSession).getSessionToken();
            // A session is known to its controllers only once its token has been requested here,
            // whereas the real session service knows each session from the moment it is created.
            sSessions.put(token, mSession);
            return token;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            for (MediaController controller : sControllers) {
                if (controller.getSessionToken() == mSession.getSessionToken())
                    shadowOf(controller).executeOnMetadataChanged(metadata);
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController mController;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            sControllers.add(mController);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls extends ShadowTransportControls {

        @Implementation
        protected void play() {
            session().dispatchPlay(caller());
        }

        @Implementation
        protected void pause() {
            session().dispatchPause(caller());
        }

        @Implementation
        protected void stop() {
            session().dispatchStop(caller());
        }

        @Implementation
        protected void skipToNext() {
            session().dispatchNext(caller());
        }

        @Implementation
        protected void skipToPrevious() {
            session().dispatchPrevious(caller());
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            session().dispatchPlayFromMediaId(caller(), mediaId, extras);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            session().dispatchCustomAction(caller(), action, args);
        }

        private MediaController controller() {
            return ReflectionHelpers.getField(realTransportControls, "this$0");
        }

        private SessionReflector session() {
            return reflector(SessionReflector.class, sSessions.get(controller().getSessionToken()));
        }

        private RemoteUserInfo caller() {
            // Every call reports this process's pid and uid, whereas the real service passes those
            // of the process that made the call.
            return new RemoteUserInfo(controller().getPackageName(), Process.myPid(), Process.myUid());
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        MediaSession.Token getSessionToken();

        void dispatchPlay(RemoteUserInfo caller);

        void dispatchPause(RemoteUserInfo caller);

        void dispatchStop(RemoteUserInfo caller);

        void dispatchNext(RemoteUserInfo caller);

        void dispatchPrevious(RemoteUserInfo caller);

        void dispatchPlayFromMediaId(RemoteUserInfo caller, String mediaId, Bundle extras);

        void dispatchCustomAction(RemoteUserInfo caller, String action, Bundle args);
    }
}

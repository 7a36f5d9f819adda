/*
 * Part of the app's host (Robolectric stands in for the device). On a device the system routes
 * a media controller's transport controls to the session's callback; Robolectric's session
 * service drops them. This shadow does that routing for the sessions ServiceHost registers.
 */
package com.garterio.impulser1.host;

import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@Implements(MediaController.TransportControls.class)
public class ShadowTransportControls {

    static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<>();

    @RealObject
    MediaController.TransportControls realControls;

    private MediaSession.Callback callback() {
        MediaController controller = ReflectionHelpers.getField(realControls, "this$0");
        MediaSession session = sessions.get(controller.getSessionToken());
        if (session == null) return new MediaSession.Callback() {
        };
        Object handler = ReflectionHelpers.getField(session, "mCallback");
        return handler == null ? new MediaSession.Callback() {
        } : ReflectionHelpers.<MediaSession.Callback>getField(handler, "mCallback");
    }

    @Implementation
    protected void play() {
        callback().onPlay();
    }

    @Implementation
    protected void pause() {
        callback().onPause();
    }

    @Implementation
    protected void stop() {
        callback().onStop();
    }

    @Implementation
    protected void seekTo(long pos) {
        callback().onSeekTo(pos);
    }

    @Implementation
    protected void skipToNext() {
        callback().onSkipToNext();
    }

    @Implementation
    protected void skipToPrevious() {
        callback().onSkipToPrevious();
    }
}

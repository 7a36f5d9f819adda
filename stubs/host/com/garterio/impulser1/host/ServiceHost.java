/*
 * Part of the app's host (Robolectric stands in for the device): the system's side of service
 * binding, pending intents and audio playback, which Robolectric only records.
 */
package com.garterio.impulser1.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.manager.RequestManagerRetriever;

import com.google.common.util.concurrent.MoreExecutors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

public final class ServiceHost {

    private ServiceHost() {
    }

    /**
     * A device starts each app process afresh; Robolectric keeps library singletons (Glide and
     * its request managers, bound to the previous test's application) and the app's static state
     * (the queue position all Playlists share) across tests.
     */
    public static void freshProcess() {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(ServiceHost.class.getClassLoader(),
                "com.garterio.impulser1.Playlist"), "position", 0);
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
        // Glide's loads run on the caller's thread, so none ends after its test has ended
        Glide.setup(new GlideBuilder(RuntimeEnvironment.getApplication())
                .setDiskCacheService(MoreExecutors.newDirectExecutorService())
                .setResizeService(MoreExecutors.newDirectExecutorService()));
        ShadowTransportControls.sessions.clear();
    }

    /** Every audio file the player opens plays for the given time. */
    public static void playFilesFor(int millis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /**
     * Creates the service that the app last asked to bind, binds it with the app's own intent
     * and hands its binder to every connection the app registered, as the system would.
     */
    public static <T extends Service> T connect(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !serviceClass.getName().equals(intent.getComponent().getClassName()));
        if (intent == null) throw new IllegalStateException(serviceClass.getName() + " was not bound");
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        IBinder binder = service.onBind(intent);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
            connection.onServiceConnected(new ComponentName(app, serviceClass), binder);
        // the service's media sessions get their transport controls routed
        for (Class<?> c = serviceClass; c != Service.class; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields()) {
                field.setAccessible(true);
                try {
                    if (field.get(service) instanceof MediaSessionCompat) {
                        MediaSession session = (MediaSession) ((MediaSessionCompat) field.get(service)).getMediaSession();
                        ShadowTransportControls.sessions.put(session.getSessionToken(), session);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        return service;
    }

    /** Delivers a service pending intent (a notification action) to the running service. */
    public static void send(Service service, PendingIntent pendingIntent) {
        service.onStartCommand(shadowOf(pendingIntent).getSavedIntent(), 0, 1);
    }
}

/*
 * Tests build one of these before opening a screen, so that the broadcast manager is fresh and
 * AudioService binding is in place when the activity starts. After each action that may start
 * services, they call runStarted. decodeEverySourceAs30Seconds and idle are static because they
 * change Robolectric's global media and main-looper state, not anything held by an instance.
 */
package com.lormelin.korayavcinewsong;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for services under Robolectric, which records service starts but runs
 * none: one AudioService is created and handed to every bindService, and started intents are run
 * (AudioService's on that instance, an IntentService's onHandleIntent on the calling thread).
 * It also drops the support library's LocalBroadcastManager, a singleton Robolectric does not reset,
 * so that receivers of an earlier test's screens hear nothing of this one.
 */
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private int startId;

    ServiceHost() throws ReflectiveOperationException {
        // Setting the static field to null makes the next getInstance build a new manager;
        // getDeclaredField throws NoSuchFieldException if the field is not there.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // create() runs onCreate once, and this single instance serves both bindService and every
        // start, so state set by a start is seen by bound clients.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // The binder is taken once from onBind with an empty intent and handed back for every
        // bindService to this component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    /** Runs started intents, and those they start in turn, until none is left; returns how many. */
    int runStarted() throws ClassNotFoundException {
        int count = 0;
        // Idling first lets main-looper work posted earlier, such as an activity's start-up, queue
        // its service starts before the first poll.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // startId is shared by every service run through this host, so start ids keep
                // rising: 1, then 2, and so on.
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> serviceType = (Class<? extends IntentService>) type;
                // A new IntentService is built for each intent, and handleIntent runs
                // onHandleIntent synchronously on this thread.
                Robolectric.buildIntentService(serviceType, intent).create().handleIntent();
            } else {
                @SuppressWarnings("unchecked")
                Class<? extends Service> serviceType = (Class<? extends Service>) type;
                // Other services, unlike AudioService, get a fresh instance for each start.
                Robolectric.buildService(serviceType, intent).create().startCommand(0, ++startId);
            }
            count++;
            // Work posted by the service just run may start more services, so the looper is idled
            // before the next poll.
            idle();
        }
        return count;
    }

    /** Plays the device decoder's part: every media source lasts 30 s and prepares at once. */
    static void decodeEverySourceAs30Seconds() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // The provider answers for every DataSource, including sources never registered
                // with the shadow.
                return new ShadowMediaPlayer.MediaInfo(30000, 0);
            }
        });
    }

    static void idle() {
        // Runs only the main-looper tasks that are due now; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

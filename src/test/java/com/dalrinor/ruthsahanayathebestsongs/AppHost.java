/*
 * Stands in for the Android system under Robolectric in tests. The constructor makes every shadow
 * media player report a length of TRACK_MILLIS, creates one AudioService and registers its binder
 * so that bindService calls reach it. runStartedServices then drains the queue of started-service
 * intents. It records each action and dispatches by service class, idling the main looper before
 * and after each one so that posted work and broadcasts run before the next intent.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the screens under Robolectric: binds them to a running AudioService
 * and runs the services they start, an IntentService's work on the calling thread.
 */
final class AppHost {
    /**
     * The length in milliseconds that every media data source reports.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /** The actions of the services run, in order. */
    final List<String> started = new ArrayList<>();

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Every bind to AudioService's component receives this one binder, taken once from
        // onBind(null).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Runs the services started so far, and those they start, delivering their broadcasts. */
    void runStartedServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getAction());
            // Only explicit intents work here; an intent without a component throws
            // NullPointerException.
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (serviceClass == AudioService.class) {
                // Intents for AudioService go to the one shared instance, so its state carries
                // over between calls.
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(serviceClass)) {
                @SuppressWarnings("unchecked")
                IntentService service = Robolectric.buildService((Class<? extends IntentService>) serviceClass, intent).create().get();
                // onHandleIntent is protected, so it is called by reflection; getDeclaredMethod
                // finds it only when the service class itself declares it.
                Method work = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                @SuppressWarnings("unchecked")
                Service service = Robolectric.buildService((Class<? extends Service>) serviceClass, intent).create().get();
                // Other services get a new instance for each intent, with startId 1 every time.
                service.onStartCommand(intent, 0, 1);
            }
            // Idling lets this service's broadcasts and posted work run, and any services it
            // started are picked up by the same loop.
            idle();
        }
    }

    static void idle() {
        // Runs every task that is due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

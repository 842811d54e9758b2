package com.lanlevan.dev502387.turque2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the device's part under Robolectric, where startService only records the intent: runs the
 * services that the app started, in the order it started them, and delivers what they post to the
 * main thread. A started service that is not an IntentService is kept, as a device keeps it running,
 * and takes each later intent in the same instance.
 */
final class Device {
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private Device() {
    }

    /**
     * Mounts external storage and runs AsyncTasks' background work where they are executed.
     */
    static void boot() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every started service until none is left, idling the main looper after each.
     */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
            idle();
        }
    }

    /**
     * The running instance of a started service that is not an IntentService, or null.
     */
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        return controller != null ? type.cast(controller.get()) : null;
    }

    /**
     * Stops the services kept running, as a device does when the app's process ends.
     */
    static void shutdown() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        running.clear();
    }

    @SuppressWarnings("unchecked")
    private static void run(Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
        } else {
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }
}

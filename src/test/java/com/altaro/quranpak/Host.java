package com.altaro.quranpak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the host's part in running the app's services, which Robolectric leaves to the test: it
 * creates the real services, hands their own binders to bindService, and delivers every
 * startService intent to its service's onStartCommand.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** The actions the app binds each service with. */
    private static final Map<Class<?>, String[]> BIND_ACTIONS = Map.of(
            AudioService.class, new String[] {"com.altaro.quranpak.audio.action.START", "com.altaro.quranpak.audio.action.PLAY"},
            AudioCacheService.class, new String[] {"com.altaro.quranpak.AudioCache.action.START"});

    /** The named services are created now, so that binding to them connects. */
    @SafeVarargs
    Host(Class<? extends Service>... bound) {
        for (Class<? extends Service> type : bound) {
            Service service = service(type);
            ComponentName component = new ComponentName(app, type);
            IBinder binder = service.onBind(new Intent().setComponent(component));
            for (String action : BIND_ACTIONS.getOrDefault(type, new String[0])) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action).setComponent(component), component, binder);
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Delivers the started intents and runs the main looper until nothing is left to do. */
    void run() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while ((intent = shadowOf(app).peekNextStartedService()) != null);
    }

    private void deliver(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(type);
            ServiceController<? extends Service> controller = services.get(type.getName());
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Runs the app, background threads included, until the condition holds; fails after 10 s. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
            run();
        }
    }

    /** The broadcasts sent with this action, oldest first. */
    List<Intent> broadcasts(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        List<Intent> found = new ArrayList<>();
        synchronized (sent) {
            for (Intent intent : sent) {
                if (action.equals(intent.getAction())) {
                    found.add(intent);
                }
            }
        }
        return found;
    }

    /** The latest broadcast with this action, or null. */
    Intent broadcast(String action) {
        List<Intent> found = broadcasts(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Waits for a broadcast with this action and returns it. */
    Intent await(String action) {
        until(() -> broadcast(action) != null);
        return broadcast(action);
    }
}

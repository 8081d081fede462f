package com.dranelix.LaguNoahMP3Offline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part in the tests: starts the services the app asks for, runs the main looper
 * and records the local broadcasts the app sends.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    /** Listens for the given broadcast actions, with category DEFAULT as the app sends them. */
    Host(String... actions) {
        // The manager is a process-wide singleton; a fresh one keeps receivers of earlier tests out.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // As Android does when it starts the app, so the audio cache is this test's own.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    static <T extends Service> T start(Class<T> serviceClass, Intent intent) {
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    /** Waits for the app to start a service, then starts it with the intent it was given. */
    Service startNext() throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
    }

    /** Runs the main looper until the broadcast arrives, and takes it. */
    Intent await(String action) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    return received.remove(intent);
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper while worker threads go on, until the condition holds (5 s at most). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        assertTrue("timed out", false);
    }
}

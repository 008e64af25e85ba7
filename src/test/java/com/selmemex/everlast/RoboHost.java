package com.selmemex.everlast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.selmemex.everlast.service.EverlastBLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: the service's binder for bindService, and waiting for the
 * app's timers, which run on their own threads.
 */
public final class RoboHost {

    private RoboHost() {
    }

    public static EverlastBLEService registerBleService() {
        Application app = RuntimeEnvironment.getApplication();
        EverlastBLEService service = Robolectric.setupService(EverlastBLEService.class);
        Intent intent = new Intent(app, EverlastBLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, EverlastBLEService.class), service.onBind(intent));
        return service;
    }

    /**
     * Runs the main looper, its clock kept in step with real time, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper for the given time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end, millis + 1000);
    }
}

/*
 * Implements Timer on a scheduler shared by every instance. Each instance holds at most one
 * pending schedule, which every start replaces. Listener calls from all timers run one after
 * another on that single daemon thread.
 */
package com.bugfender.sdk.internal.logging.timer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DefaultTimer implements Timer {

    /**
     * The delay used by the one-shot start().
     */
    private static final long STARTUP_DELAY_MILLIS = 10000;

    // One daemon thread runs the listeners of all timers, so a timer never keeps the app alive.
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Bugfender timer");
        thread.setDaemon(true);
        return thread;
    });

    private volatile Listener listener;
    private ScheduledFuture<?> scheduled;

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        // Cancelling first keeps at most one schedule per timer, so calling start again replaces
        // the earlier schedule instead of adding a second one.
        stop();
        scheduled = SCHEDULER.schedule(this::fire, STARTUP_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void start(long periodMillis) {
        stop();
        // scheduleAtFixedRate rejects a period of 0 or less with an IllegalArgumentException; if
        // the listener throws, later runs of this schedule are suppressed.
        scheduled = SCHEDULER.scheduleAtFixedRate(this::fire, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stop() {
        if (scheduled != null) {
            // false lets a listener call that is already running finish instead of interrupting
            // it.
            scheduled.cancel(false);
            scheduled = null;
        }
    }

    private void fire() {
        // Read once, so a setListener call between the check and the call cannot turn it into
        // null.
        Listener current = listener;
        if (current != null) {
            current.onTimeout();
        }
    }

}

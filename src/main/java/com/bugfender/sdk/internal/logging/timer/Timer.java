/*
 * Contract for a one-shot or repeating callback to a Listener, which DefaultTimer runs on a shared
 * daemon thread.
 */
package com.bugfender.sdk.internal.logging.timer;

public interface Timer {

    void setListener(Listener listener);

    /**
     * Calls the listener once, after a start-up delay.
     */
    void start();

    /**
     * Calls the listener every periodMillis, the first time after one period.
     */
    void start(long periodMillis);

    /**
     * Cancels the calls still to come.
     */
    void stop();

    interface Listener {

        void onTimeout();

    }

}

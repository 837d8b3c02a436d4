/*
 * A one-method interface whose implementations decide, on each call, the sending switch described
 * on isEnabled.
 */
package com.bugfender.sdk.internal.logging.platform.settings;

public interface Settings {

    /**
     * Whether stored logs and issues may be sent to the log server. With it false they stay on the device; the
     * device-status request and the device key-values still go to the log server.
     */
    boolean isEnabled();

}

package com.bugfender.sdk.internal.logging.platform.settings;

public interface Settings {

    /**
     * Whether logs, issues and device key-values may leave the device.
     */
    boolean isEnabled();

}

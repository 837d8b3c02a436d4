/*
 * Wraps the app key text, and toString returns it unchanged, which is how AppInfo serializes it.
 */
package com.bugfender.sdk.internal.logging.model;

public class AppKey {

    private final String value;

    public AppKey(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

}

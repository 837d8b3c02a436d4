/*
 * Immutable answer to the device-status request; NetworkSender fills a Builder from the server's
 * reply, and a Builder can also copy an existing status and change single fields.
 */
package com.bugfender.sdk.internal.logging.model;

/**
 * What the log server allows this device: whether logs may be sent, and the newest SDK version.
 */
public class DeviceStatus {

    /**
     * Built from a null status, so it holds false and 0; NetworkSender starts its Builder from
     * this value.
     */
    public static final DeviceStatus DEFAULT = new Builder(null).build();

    private final boolean sendEnabled;
    private final int latestSdkVersion;

    /**
     * Copies the builder's values, so changes made to the Builder later do not reach a status that
     * is already built.
     */
    private DeviceStatus(Builder builder) {
        this.sendEnabled = builder.sendEnabled;
        this.latestSdkVersion = builder.latestSdkVersion;
    }

    public boolean isSendEnabled() {
        return sendEnabled;
    }

    public int getLatestSdkVersion() {
        return latestSdkVersion;
    }

    public static class Builder {

        private boolean sendEnabled;
        private int latestSdkVersion;

        /**
         * Starts from the given status; null starts from the default (no sending, version 0).
         */
        public Builder(DeviceStatus status) {
            if (status != null) {
                sendEnabled = status.sendEnabled;
                latestSdkVersion = status.latestSdkVersion;
            }
        }

        public Builder setSendEnabled(boolean sendEnabled) {
            this.sendEnabled = sendEnabled;
            return this;
        }

        public Builder setLatestSdkVersion(int latestSdkVersion) {
            this.latestSdkVersion = latestSdkVersion;
            return this;
        }

        public DeviceStatus build() {
            return new DeviceStatus(this);
        }

    }

}

/*
 * Captures the app, device and environment a session runs in. FileTaskHandler writes toJson once
 * into the session's session.json and names the session folder after getTimestamp. NetworkSender
 * reads that file back and sends it as "session" with every batch. Like LogEntry, the object reads
 * its values from the Builder it was built from, so later changes to that Builder show through.
 */
package com.bugfender.sdk.internal.logging.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The app and device a session's logs and issues come from; stored with them and sent along.
 */
public class SessionInfo {

    private final Builder values;

    private SessionInfo(Builder builder) {
        this.values = builder;
    }

    /**
     * FileTaskHandler formats this value as thirteen zero-padded digits for the session folder
     * name, so folders sort by it; for example, 42 becomes 0000000000042.
     */
    public long getTimestamp() {
        return values.timestamp;
    }

    /**
     * The app and device parts are nested objects produced by their own toJson. A null part,
     * string or date is left out, since org.json's put removes a key given null. Timestamp,
     * totalStorage and totalRam are always written, as 0 when unset.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("timestamp", values.timestamp)
                .put("app", values.appInfo == null ? null : values.appInfo.toJson())
                .put("device", values.deviceInfo == null ? null : values.deviceInfo.toJson())
                .put("model", values.model)
                .put("language", values.language)
                .put("brand", values.brand)
                .put("manufacturer", values.manufacturer)
                .put("locale", values.locale)
                .put("screenSize", values.screenSize)
                .put("totalStorage", values.totalStorage)
                .put("totalRam", values.totalRam)
                .put("country", values.country)
                .put("date", values.date == null ? null : values.date.toInstant().toString());
    }

    public static class Builder {

        private long timestamp;
        private AppInfo appInfo;
        private DeviceInfo deviceInfo;
        private String model;
        private String language;
        private String brand;
        private String manufacturer;
        private String locale;
        private String screenSize;
        private long totalStorage;
        private long totalRam;
        private String country;
        private Date date;

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setAppInfo(AppInfo appInfo) {
            this.appInfo = appInfo;
            return this;
        }

        public Builder setDeviceInfo(DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
            return this;
        }

        public Builder setModel(String model) {
            this.model = model;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setBrand(String brand) {
            this.brand = brand;
            return this;
        }

        public Builder setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        public Builder setLocale(String locale) {
            this.locale = locale;
            return this;
        }

        public Builder setScreenSize(String screenSize) {
            this.screenSize = screenSize;
            return this;
        }

        public Builder setTotalStorage(long totalStorage) {
            this.totalStorage = totalStorage;
            return this;
        }

        public Builder setTotalRam(long totalRam) {
            this.totalRam = totalRam;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setDate(Date date) {
            this.date = date;
            return this;
        }

        /**
         * No field is required; anything never set stays null or 0, and the result stays backed by
         * this Builder.
         */
        public SessionInfo build() {
            return new SessionInfo(this);
        }

    }

}

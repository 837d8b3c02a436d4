/*
 * Builds request URLs by plainly joining a base URL with one of the relative paths below;
 * NetworkSender posts to these.
 */
package com.bugfender.sdk.internal.logging.resources;

public class Resources {

    public static final String DEVICE_STATUS = "device/status";
    public static final String LOGS = "logs";
    public static final String ISSUES = "issues";
    public static final String KEY_VALUES = "device/keyvalues";
    public static final String KEY_VALUES_REMOVE = "device/keyvalues/remove";

    private final String baseUrl;

    /**
     * @param baseUrl the log server's address, ending with "/"
     */
    public Resources(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * No separator is added, so a base without its trailing slash runs straight into the path; for
     * example, "api" plus "logs" gives "apilogs".
     */
    public String getUrl(String path) {
        return baseUrl + path;
    }

}

/*
 * Holds a device's identifiers together with the app key, and writes them as the JSON object
 * NetworkSender posts for device status and puts under "device" in key-value requests.
 */
package com.bugfender.sdk.internal.logging.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    private final String deviceId;
    private final String serialNumber;
    private final String installId;
    private final String appKey;

    public DeviceInfo(String deviceId, String serialNumber, String installId, String appKey) {
        this.deviceId = deviceId;
        this.serialNumber = serialNumber;
        this.installId = installId;
        this.appKey = appKey;
    }

    /**
     * Fields that are null are omitted from the result, because org.json's put removes the key
     * when it is given a null value.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("deviceId", deviceId)
                .put("serialNumber", serialNumber)
                .put("installId", installId)
                .put("appKey", appKey);
    }

}

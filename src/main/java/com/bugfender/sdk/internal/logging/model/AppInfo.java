/*
 * Groups the app key with the platform and OS version and turns them into the "app" object of a
 * session's JSON.
 */
package com.bugfender.sdk.internal.logging.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {

    private final AppKey appKey;
    private final String platform;
    private final String osVersion;

    public AppInfo(AppKey appKey, String platform, String osVersion) {
        this.appKey = appKey;
        this.platform = platform;
        this.osVersion = osVersion;
    }

    /**
     * The key is written through String.valueOf, so a null AppKey becomes the text "null"; a null
     * platform or osVersion is left out, because org.json's put removes a key given null.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("appKey", String.valueOf(appKey))
                .put("platform", platform)
                .put("osVersion", osVersion);
    }

}

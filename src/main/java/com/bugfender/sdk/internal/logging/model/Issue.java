/*
 * A mutable issue with a title and a description, which toJson turns into the JSON line
 * FileTaskHandler appends to a session's issues file.
 */
package com.bugfender.sdk.internal.logging.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Issue {

    private String title;
    private String description;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * An unset title or description is left out of the result, because org.json's put drops the
     * key when the value is null.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("title", title)
                .put("description", description);
    }

}

/*
 * Describes one log line and serializes it to the JSON object FileTaskHandler appends to a
 * session's logs file. The entry keeps a reference to its Builder instead of copying the values,
 * so toJson reads whatever the Builder holds when it is called. A Builder changed after build()
 * therefore changes every entry built from it.
 */
package com.bugfender.sdk.internal.logging.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class LogEntry {

    /**
     * Each constant carries a fixed int code from 0 to 2, returned by getCode; an entry stores its
     * level as the plain int passed to setLevel.
     */
    public enum Level {
        D(0), W(1), E(2);

        private final int code;

        Level(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final Builder values;

    private LogEntry(Builder builder) {
        this.values = builder;
    }

    /**
     * Unset strings and a null date are left out, because org.json's put drops null values. Line,
     * level and time are primitives, so they are always written, as 0 when unset. The date is
     * written as ISO-8601 Instant text in UTC.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("tag", values.tag)
                .put("message", values.message)
                .put("method", values.methodName)
                .put("file", values.fileName)
                .put("line", values.line)
                .put("level", values.level)
                .put("date", values.date == null ? null : values.date.toInstant().toString())
                .put("time", values.timeMillis);
    }

    public static class Builder {

        private String tag;
        private String message;
        private String methodName;
        private String fileName;
        private Date date;
        private long timeMillis;
        private int level;
        private int line;

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMethodName(String methodName) {
            this.methodName = methodName;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setDate(Date date) {
            this.date = date;
            return this;
        }

        public Builder setTimeMillis(long timeMillis) {
            this.timeMillis = timeMillis;
            return this;
        }

        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        public Builder setLine(int line) {
            this.line = line;
            return this;
        }

        public LogEntry build() {
            return new LogEntry(this);
        }

    }

}

/*
 * An immutable key and value pair; NetworkSender stores it in its key-value map and posts it as
 * one JSON member.
 */
package com.bugfender.sdk.internal.logging.model;

public class KeyValueEntry<T> {

    private final String key;
    private final T value;

    public KeyValueEntry(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }

}

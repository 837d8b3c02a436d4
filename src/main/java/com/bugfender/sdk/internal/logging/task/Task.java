/*
 * Pairs a Type with a payload. FileTaskHandler handles the storage types and NetworkSender the
 * sending ones. Each of them casts getValue to what that type needs, such as a SessionInfo,
 * LogEntry, DeviceInfo, a Long byte limit or a String key.
 */
package com.bugfender.sdk.internal.logging.task;

/**
 * One piece of work for a TaskHandler or a TaskHandler.Sender: what to do and what with.
 */
public class Task<T> {

    public enum Type {
        APPEND_LOG_ENTRY,
        APPEND_ISSUE,
        INITIALIZE_PERSISTENCE,
        CREATE_TEMP_LOGS_ENTRY,
        CREATE_TEMP_ISSUE,
        DEVICE_STATUS,
        SEND_LOGS,
        SEND_ISSUES,
        SEND_OLD_INFORMATION,
        CHECK_MAX_STORAGE_SIZE,
        SET_DEVICE_KEY_VALUE,
        REMOVE_DEVICE_KEY_VALUE,
        SEND_ALL_DEVICE_KEY_VALUE
    }

    private final Type type;
    private final Payload<T> payload;

    public Task(Type type, Payload<T> payload) {
        this.type = type;
        this.payload = payload;
    }

    public Type getType() {
        return type;
    }

    /**
     * Returns the value without any check; a payload of the wrong class fails only when the
     * handler casts it.
     */
    public T getValue() {
        return payload.value;
    }

    public static class Payload<T> {

        /**
         * A shared payload holding null, for types that need no value; because it is a raw type,
         * it fits a Task of any type parameter.
         */
        public static final Payload EMPTY = new Payload<>(null);

        private final T value;

        public Payload(T value) {
            this.value = value;
        }

    }

}

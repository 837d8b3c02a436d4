/*
 * Wraps an error of any type so a callback can receive it; NetworkSender passes the exception it
 * caught.
 */
package com.bugfender.sdk.internal.logging.error;

/**
 * What went wrong with a task, handed to ResultCallback.onFailure.
 */
public class Failure<T> {

    private final T error;

    public Failure(T error) {
        this.error = error;
    }

    public T getError() {
        return error;
    }

}

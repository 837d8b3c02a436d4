/*
 * Receives a task's outcome: the result on success, or a Failure otherwise.
 */
package com.bugfender.sdk.logging;

import com.bugfender.sdk.internal.logging.error.Failure;

public interface ResultCallback<T> {

    void onSuccess(T result);

    void onFailure(Failure<?> error);

}

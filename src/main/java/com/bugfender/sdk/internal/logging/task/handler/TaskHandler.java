/*
 * Two contracts: handle for the storage tasks, which FileTaskHandler answers at once, and Sender
 * for network tasks, which return a Future, report through a ResultCallback, or set the device
 * first.
 */
package com.bugfender.sdk.internal.logging.task.handler;

import com.bugfender.sdk.internal.logging.model.DeviceInfo;
import com.bugfender.sdk.internal.logging.task.Task;
import com.bugfender.sdk.logging.ResultCallback;

import java.util.concurrent.Future;

public interface TaskHandler {

    <T> Future<T> handle(Task<?> task);

    interface Sender {

        <T> Future<T> send(Task<?> task);

        <T> void send(Task<?> task, ResultCallback<T> callback);

        <T> Future<T> send(Task<?> task, DeviceInfo deviceInfo);

    }

}

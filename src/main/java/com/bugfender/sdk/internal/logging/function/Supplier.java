/*
 * A no-argument source of values; NetworkSender calls it once per request to get the token.
 */
package com.bugfender.sdk.internal.logging.function;

public interface Supplier<T> {

    T get();

}

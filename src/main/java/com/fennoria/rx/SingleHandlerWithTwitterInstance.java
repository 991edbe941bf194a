/*
 * Callback that runs one request given an emitter and a ready Twitter client; it may throw any
 * Throwable.
 */
package com.fennoria.rx;

import io.b.m;

import twitter4a.Twitter;

public interface SingleHandlerWithTwitterInstance<T> {
    void handle(m<T> emitter, Twitter twitter) throws Throwable;
}

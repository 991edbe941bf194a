/*
 * Declares two queries: an elapsed time that may be null and a rate-limit text.
 */
package com.fennoria.shared_core;

public interface LastRequestDelegate {
    Long elapsedTime();
    String getRateLimitText();
}

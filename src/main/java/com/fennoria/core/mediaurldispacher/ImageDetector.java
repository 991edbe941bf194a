/*
 * Contract for detectors: test a URL, then map it to a direct image address.
 */
package com.fennoria.core.mediaurldispacher;

public interface ImageDetector {
    boolean isSupportedUrl(String url);

    String toActualUrl(String url, boolean large);
}

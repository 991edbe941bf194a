/*
 * The contract each site detector keeps: a quick URL check, and a conversion that returns null for
 * URLs the detector does not handle.
 */
package com.fennoria.mediaurldispacher_impl;

import androidx.annotation.Nullable;

public interface ImageDetector {
    boolean isSupportedUrl(@androidx.annotation.NonNull String url);
    @Nullable
    String toActualUrl(@androidx.annotation.NonNull String originalUrl, boolean standardResolution);
}

/*
 * Lets each media host recognise its URLs and map them to direct URLs.
 */
package com.fennoria.mediaurldispacher;

public interface ImageDetector {

    boolean isSupportedUrl(String url);

    String toActualUrl(String url, boolean isLargeImage);

}

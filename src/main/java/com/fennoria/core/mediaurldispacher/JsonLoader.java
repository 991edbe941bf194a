/*
 * Callback for extractors: signal slow work, and fetch page text through a cache.
 */
package com.fennoria.core.mediaurldispacher;

public interface JsonLoader {
    void showProgressDialog();

    String loadCacheFileOrDownload(String urlCacheFileName, String url);
}

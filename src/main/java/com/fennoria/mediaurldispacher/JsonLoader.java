/*
 * Supplies cached-or-downloaded text for a URL, plus progress-dialog display.
 */
package com.fennoria.mediaurldispacher;

public interface JsonLoader {
    String loadCacheFileOrDownload(String cacheFileName, String jsonUrl);
    void showProgressDialog();
}

/*
 * The two callbacks getMovieUrl receives: a progress display, and a text load keyed by file name
 * and URL.
 */
package com.fennoria.mediaurldispacher_impl;

public interface JsonLoader {
    void showProgressDialog();

    String loadCacheFileOrDownload(String fileName, String url);
}

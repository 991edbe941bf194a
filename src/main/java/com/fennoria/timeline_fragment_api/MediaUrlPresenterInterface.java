package com.fennoria.timeline_fragment_api;

import android.app.Activity;

import com.fennoria.db_api.listdata.ListData;

import twitter4j.EntitySupport;

/**
 * Opens the media URLs of a status: in the image viewer, the movie player or a browser, as the
 * type of each URL requires.
 */
public interface MediaUrlPresenterInterface {
    void openMediaUrl(Activity activity, EntitySupport entitySupport, String url);

    void openMoviePlayer(Activity activity, String url, String movieUrl, String httpString);

    /**
     * Shows the pictures of the row, starting at indexToShow.
     */
    void showPicture(Activity activity, ListData data, int indexToShow);
}

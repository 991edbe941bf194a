/*
 * Immutable value passed to MediaUrlCheckResultReceiver. It holds the checked URL, how to open it,
 * and the page HTML when the official-GIF path downloaded one, otherwise null.
 */
package com.fennoria.mediaurldispatcher_api;

public final class MediaUrlCheckResult {
    private final String url;
    private final MovieUrlWithType movieUrlWithType;
    private final String movieHtml;

    public MediaUrlCheckResult(String url, MovieUrlWithType movieUrlWithType, String movieHtml) {
        this.url = url;
        this.movieUrlWithType = movieUrlWithType;
        this.movieHtml = movieHtml;
    }

    public final String getMovieHtml() {
        return this.movieHtml;
    }

    public final MovieUrlWithType getMovieUrlWithType() {
        return this.movieUrlWithType;
    }

    public final String getUrl() {
        return this.url;
    }
}

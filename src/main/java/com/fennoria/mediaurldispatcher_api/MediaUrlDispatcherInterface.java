/*
 * Declares the operations other modules use on media URLs taken from twitter4j entities: finding
 * GIF or video entities, classifying a URL without blocking, resolving its actual form, spotting
 * YouTube or media links, and starting an asynchronous URL check that reports to a receiver.
 */
package com.fennoria.mediaurldispatcher_api;

import android.content.Context;

import java.util.ArrayList;

import twitter4j.EntitySupport;
import twitter4j.MediaEntity;

public interface MediaUrlDispatcherInterface {
    MediaEntity getMediaEntityIfAnimatedGifOrVideo(String mediaUrl, MediaEntity[] mediaEntities);

    MediaUrlType getMediaUrlType_NonBlocking(String mediaUrl);

    String getActualMediaUrl(String mediaUrl, boolean originalUrl);

    String getTwitterMediaURLOrHttps(MediaEntity mediaEntity);

    void startMediaUrlCheckTask(Context context, String mediaUrl, MediaUrlCheckResultReceiver resultListener);

    boolean hasMediaUrl(EntitySupport status);

    ArrayList<MediaUrlWithEntity> getMediaUrls(EntitySupport status);

    boolean isYoutubeUrl(String url);

    boolean isMediaUrl(String originalUrl);
}

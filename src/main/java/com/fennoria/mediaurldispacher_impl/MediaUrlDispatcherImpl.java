/*
 * Implements MediaUrlDispatcherInterface by forwarding each call to the MediaUrlDispatcher
 * singleton, so the two classes share one set of detectors and the same settings. The exception is
 * isYoutubeUrl, which asks YoutubeDetector directly. The class keeps no state of its own.
 */
package com.fennoria.mediaurldispacher_impl;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResultReceiver;
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;
import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MediaUrlWithEntity;

import java.util.ArrayList;

import twitter4j.EntitySupport;
import twitter4j.MediaEntity;

/**
 * MediaUrlDispatcher の実装
 */
public final class MediaUrlDispatcherImpl
        implements MediaUrlDispatcherInterface {
    /**
     * The callback may run before this returns for simple types; otherwise it runs later, from
     * MediaUrlCheckTask.
     */
    @Override
    public void startMediaUrlCheckTask(Context context, String url, MediaUrlCheckResultReceiver callback) {
        MediaUrlDispatcher.INSTANCE.startMediaUrlCheckTask(context, url, callback);
    }

    @Override
    public ArrayList<MediaUrlWithEntity> getMediaUrls(EntitySupport statusEntity) {
        return MediaUrlDispatcher.INSTANCE.getMediaUrls(statusEntity);
    }

    @Override
    public String getTwitterMediaURLOrHttps(MediaEntity mediaEntity) {
        return MediaUrlDispatcher.INSTANCE.getTwitterMediaURLOrHttps(mediaEntity);
    }

    /**
     * A null entity would fail inside the dispatcher, which reads its media entities without a
     * null check.
     */
    @Override
    public boolean hasMediaUrl(@NonNull EntitySupport entity) {
        return MediaUrlDispatcher.INSTANCE.hasMediaUrl(entity);
    }

    @Override
    public MediaUrlType getMediaUrlType_NonBlocking(String pageUrl) {
        return MediaUrlDispatcher.INSTANCE.getMediaUrlType_NonBlocking(pageUrl);
    }

    @Override
    public MediaEntity getMediaEntityIfAnimatedGifOrVideo(String mediaThumbUrl, MediaEntity[] mediaEntities) {
        return MediaUrlDispatcher.INSTANCE.getMediaEntityIfAnimatedGifOrVideo(mediaThumbUrl, mediaEntities);
    }

    @Override
    public String getActualMediaUrl(String url, boolean isStandardResolution) {
        return MediaUrlDispatcher.INSTANCE.getActualMediaUrl(url, isStandardResolution);
    }

    /**
     * This is only YoutubeDetector's URL check, independent of the type table, where YouTube maps
     * to EX_BROWSER.
     */
    @Override
    public boolean isYoutubeUrl(@NonNull String url) {
        return YoutubeDetector.INSTANCE.isSupportedUrl(url);
    }

    @Override
    public boolean isMediaUrl(String url) {
        return MediaUrlDispatcher.INSTANCE.isMediaUrl(url);
    }
}

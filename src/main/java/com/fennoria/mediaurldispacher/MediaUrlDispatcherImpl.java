/*
 * Implements the dispatcher interface as a thin pass-through: every call except isYoutubeUrl goes
 * to the shared MediaUrlDispatcher.INSTANCE, so all instances of this class share its detector
 * lists and configuration reads. isYoutubeUrl skips the dispatcher and asks YoutubeDetector
 * directly.
 */
package com.fennoria.mediaurldispacher;

import android.content.Context;

import com.fennoria.mediaurldispatcher_api.MediaUrlCheckResultReceiver;
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;
import com.fennoria.mediaurldispatcher_api.MediaUrlType;
import com.fennoria.mediaurldispatcher_api.MediaUrlWithEntity;

import i.f.b.g_2;

import java.util.ArrayList;

import twitter4j.EntitySupport;
import twitter4j.MediaEntity;

public final class MediaUrlDispatcherImpl implements MediaUrlDispatcherInterface {
    @Override
    public String getActualMediaUrl(String unwoundUrl, boolean isLarge) {
        return MediaUrlDispatcher.INSTANCE.getActualMediaUrl(unwoundUrl, isLarge);
    }

    @Override
    public MediaEntity getMediaEntityIfAnimatedGifOrVideo(String url, MediaEntity[] allMediaEntities) {
        return MediaUrlDispatcher.INSTANCE.getMediaEntityIfAnimatedGifOrVideo(url, allMediaEntities);
    }

    @Override
    public MediaUrlType getMediaUrlType_NonBlocking(String unwoundUrlString) {
        return MediaUrlDispatcher.INSTANCE.getMediaUrlType_NonBlocking(unwoundUrlString);
    }

    /**
     * Returns the dispatcher's list, which is empty rather than null when status has no media.
     */
    @Override
    public ArrayList<MediaUrlWithEntity> getMediaUrls(EntitySupport status) {
        return MediaUrlDispatcher.INSTANCE.getMediaUrls(status);
    }

    @Override
    public String getTwitterMediaURLOrHttps(MediaEntity mediaEntity) {
        g_2.b(mediaEntity, "mediaEntity");
        return MediaUrlDispatcher.INSTANCE.getTwitterMediaURLOrHttps(mediaEntity);
    }

    @Override
    public boolean hasMediaUrl(EntitySupport status) {
        g_2.b(status, "entity");
        return MediaUrlDispatcher.INSTANCE.hasMediaUrl(status);
    }

    @Override
    public boolean isMediaUrl(String url) {
        return MediaUrlDispatcher.INSTANCE.isMediaUrl(url);
    }

    /**
     * This is the pattern check alone; a URL it accepts is one getMediaUrlType_NonBlocking reports
     * as EX_BROWSER unless VineDetector accepts it first.
     */
    @Override
    public boolean isYoutubeUrl(String url) {
        g_2.b(url, "url");
        return YoutubeDetector.INSTANCE.isSupportedUrl(url);
    }

    /**
     * Context may be null here; the dispatcher then answers only the cases it settles without a
     * task.
     */
    @Override
    public void startMediaUrlCheckTask(Context context, String unwoundUrl, MediaUrlCheckResultReceiver listener) {
        g_2.b(unwoundUrl, "url");
        g_2.b(listener, "callback");
        MediaUrlDispatcher.INSTANCE.startMediaUrlCheckTask(context, unwoundUrl, listener);
    }
}

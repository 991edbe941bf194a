/*
 * Sets the mediaUrlDispatcher field of a MediaDownloadSaveTask from the a_2 given at construction.
 * injectMembers calls get on it for each injection and passes the result to the static
 * injectMediaUrlDispatcher, which can also be called directly with a ready value.
 */
package com.fennoria.core.util;

import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;

import d.b_2;

import g.a.a_2;

public final class MediaDownloadSaveTask_MembersInjector implements b_2<MediaDownloadSaveTask> {
    public final a_2<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider;

    public MediaDownloadSaveTask_MembersInjector(
            a_2<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider) {
        this.mediaUrlDispatcherProvider = mediaUrlDispatcherProvider;
    }

    public static b_2<MediaDownloadSaveTask> create(
            a_2<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider) {
        return new MediaDownloadSaveTask_MembersInjector(mediaUrlDispatcherProvider);
    }

    @Override
    public void injectMembers(MediaDownloadSaveTask instance) {
        injectMediaUrlDispatcher(instance, mediaUrlDispatcherProvider.get());
    }

    public static void injectMediaUrlDispatcher(MediaDownloadSaveTask instance,
            MediaUrlDispatcherInterface mediaUrlDispatcher) {
        // The field is written directly, so it must stay non-private and visible from this
        // package.
        instance.mediaUrlDispatcher = mediaUrlDispatcher;
    }
}

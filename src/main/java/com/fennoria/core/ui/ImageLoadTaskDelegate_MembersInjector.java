/*
 * Injects a MediaUrlDispatcherInterface into an ImageLoadTaskDelegate's mediaUrlDispatcher field.
 * create wraps a provider in a new injector, and injectMembers asks that provider for an instance
 * on each call and assigns it. The static injectMediaUrlDispatcher assigns a given instance
 * directly, without a provider.
 */
package com.fennoria.core.ui;

import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;

import d.MembersInjector;

import g.a.Provider;

public final class ImageLoadTaskDelegate_MembersInjector implements MembersInjector<ImageLoadTaskDelegate> {
    public final Provider<MediaUrlDispatcherInterface> mediaUrlDispatcherProvider;

    public ImageLoadTaskDelegate_MembersInjector(Provider<MediaUrlDispatcherInterface> provider) {
        this.mediaUrlDispatcherProvider = provider;
    }

    public static MembersInjector<ImageLoadTaskDelegate> create(Provider<MediaUrlDispatcherInterface> provider) {
        return new ImageLoadTaskDelegate_MembersInjector(provider);
    }

    public static void injectMediaUrlDispatcher(ImageLoadTaskDelegate imageLoadTaskDelegate, MediaUrlDispatcherInterface mediaUrlDispatcherInterface) {
        imageLoadTaskDelegate.mediaUrlDispatcher = mediaUrlDispatcherInterface;
    }

    @Override // d.MembersInjector
    public void injectMembers(ImageLoadTaskDelegate imageLoadTaskDelegate) {
        injectMediaUrlDispatcher(imageLoadTaskDelegate, this.mediaUrlDispatcherProvider.get());
    }
}

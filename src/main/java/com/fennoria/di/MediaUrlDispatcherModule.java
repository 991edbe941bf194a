package com.fennoria.di;

import com.fennoria.mediaurldispacher_impl.MediaUrlDispatcherImpl;
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;

/**
 * Holds no state. Every call returns a new MediaUrlDispatcherImpl.
 */
public final class MediaUrlDispatcherModule {

    public final MediaUrlDispatcherInterface provideMediaUrlDispatcher() {
        return new MediaUrlDispatcherImpl();
    }
}

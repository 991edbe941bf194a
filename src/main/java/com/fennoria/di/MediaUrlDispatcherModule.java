package com.fennoria.di;

// Comes with mediaurldispatcher_impl: import com.fennoria.mediaurldispacher_impl.MediaUrlDispatcherImpl;
// Comes with mediaurldispatcher_impl: import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;

/**
 * Holds no state. Every call returns a new MediaUrlDispatcherImpl.
 */
public final class MediaUrlDispatcherModule {

    // Comes with mediaurldispatcher_impl:
    // public final MediaUrlDispatcherInterface provideMediaUrlDispatcher() {
    //     return new MediaUrlDispatcherImpl();
    // }
}

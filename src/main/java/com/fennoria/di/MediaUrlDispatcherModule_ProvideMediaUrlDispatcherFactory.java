/*
 * Adapts MediaUrlDispatcherModule to Dagger's Factory interface so the component can obtain a
 * MediaUrlDispatcherInterface on demand. The create method wraps one module instance, and get
 * forwards to the static provider on every call, keeping no cached result here.
 */
package com.fennoria.di;

import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcherInterface;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MediaUrlDispatcherModule_ProvideMediaUrlDispatcherFactory implements Factory<MediaUrlDispatcherInterface> {
  public final MediaUrlDispatcherModule module;

  public MediaUrlDispatcherModule_ProvideMediaUrlDispatcherFactory(
      MediaUrlDispatcherModule module) {
    this.module = module;
  }

  @Override
  public MediaUrlDispatcherInterface get() {
    return provideMediaUrlDispatcher(module);
  }

  public static MediaUrlDispatcherModule_ProvideMediaUrlDispatcherFactory create(
      MediaUrlDispatcherModule module) {
    return new MediaUrlDispatcherModule_ProvideMediaUrlDispatcherFactory(module);
  }

  public static MediaUrlDispatcherInterface provideMediaUrlDispatcher(
      MediaUrlDispatcherModule instance) {
    // If the module returns null, this throws a NullPointerException with this message instead of
    // injecting null.
    return Preconditions.checkNotNull(instance.provideMediaUrlDispatcher(), "Cannot return null from a non-@Nullable @Provides method");
  }
}

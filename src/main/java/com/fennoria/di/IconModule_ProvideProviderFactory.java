/*
 * Wraps IconModule.provideProvider as a Dagger Factory. get forwards the stored module to the
 * static helper, which calls it and checks for null.
 */
package com.fennoria.di;

import com.fennoria.icon_api.di.IconProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class IconModule_ProvideProviderFactory implements Factory<IconProvider> {
  public final IconModule module;

  public IconModule_ProvideProviderFactory(IconModule module) {
    this.module = module;
  }

  @Override
  public IconProvider get() {
    return provideProvider(module);
  }

  public static IconModule_ProvideProviderFactory create(IconModule module) {
    return new IconModule_ProvideProviderFactory(module);
  }

  public static IconProvider provideProvider(IconModule instance) {
    // A null from the module throws with this message. Each call constructs a new
    // IconProviderImpl, so gets never share one.
    return Preconditions.checkNotNull(instance.provideProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}

/*
 * Wraps MainModule's analytics provide method as a Dagger Factory. get forwards the stored module
 * to the static helper, which returns whatever the module gives back and throws if that is null.
 */
package com.fennoria.di;

import com.fennoria.common.FirebaseAnalyticsCompat;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MainModule_ProvideFirebaseAnalyticsCompatFactory implements Factory<FirebaseAnalyticsCompat> {
  public final MainModule module;

  public MainModule_ProvideFirebaseAnalyticsCompatFactory(MainModule module) {
    this.module = module;
  }

  @Override
  public FirebaseAnalyticsCompat get() {
    return provideFirebaseAnalyticsCompat(module);
  }

  public static MainModule_ProvideFirebaseAnalyticsCompatFactory create(MainModule module) {
    return new MainModule_ProvideFirebaseAnalyticsCompatFactory(module);
  }

  public static FirebaseAnalyticsCompat provideFirebaseAnalyticsCompat(MainModule instance) {
    // No object is constructed here, so whether repeated gets share one analytics instance depends
    // entirely on what the module returns. A null result throws with this message.
    return Preconditions.checkNotNull(instance.provideFirebaseAnalyticsCompat(), "Cannot return null from a non-@Nullable @Provides method");
  }
}

/*
 * Wraps MainUseCaseModule.provideTweetComplementaryDataFetcher as a Dagger Factory. get hands the
 * stored module to the static helper, which calls it and rejects a null result.
 */
package com.fennoria.di;

import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MainUseCaseModule_ProvideTweetComplementaryDataFetcherFactory implements Factory<TweetComplementaryDataFetcher> {
  public final MainUseCaseModule module;

  public MainUseCaseModule_ProvideTweetComplementaryDataFetcherFactory(MainUseCaseModule module) {
    this.module = module;
  }

  @Override
  public TweetComplementaryDataFetcher get() {
    return provideTweetComplementaryDataFetcher(module);
  }

  /**
   * Only stores the module; nothing is provided until get is called, and each get then calls the
   * module again.
   */
  public static MainUseCaseModule_ProvideTweetComplementaryDataFetcherFactory create(
      MainUseCaseModule module) {
    return new MainUseCaseModule_ProvideTweetComplementaryDataFetcherFactory(module);
  }

  public static TweetComplementaryDataFetcher provideTweetComplementaryDataFetcher(
      MainUseCaseModule instance) {
    // Throws with this message on a null result. Because the module constructs a new
    // TweetComplementaryDataFetcherImpl each call, two gets return two different fetchers.
    return Preconditions.checkNotNull(instance.provideTweetComplementaryDataFetcher(), "Cannot return null from a non-@Nullable @Provides method");
  }
}

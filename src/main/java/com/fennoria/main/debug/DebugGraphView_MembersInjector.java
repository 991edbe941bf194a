/*
 * Fills the tweetComplementaryDataFetcher field of an already constructed DebugGraphView through
 * Dagger's MembersInjector contract. The Provider is kept from construction, and each
 * injectMembers call takes one value from it and passes it to the static setter, which writes the
 * field directly.
 */
package com.fennoria.main.debug;

import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DebugGraphView_MembersInjector implements MembersInjector<DebugGraphView> {
  public final Provider<TweetComplementaryDataFetcher> tweetComplementaryDataFetcherProvider;

  public DebugGraphView_MembersInjector(
      Provider<TweetComplementaryDataFetcher> tweetComplementaryDataFetcherProvider) {
    this.tweetComplementaryDataFetcherProvider = tweetComplementaryDataFetcherProvider;
  }

  public static MembersInjector<DebugGraphView> create(
      Provider<TweetComplementaryDataFetcher> tweetComplementaryDataFetcherProvider) {
    return new DebugGraphView_MembersInjector(tweetComplementaryDataFetcherProvider);
  }

  @Override
  public void injectMembers(DebugGraphView instance) {
    // get is called on every injection, so injecting two views makes two separate requests to the
    // same Provider.
    injectTweetComplementaryDataFetcher(instance, tweetComplementaryDataFetcherProvider.get());
  }

  public static void injectTweetComplementaryDataFetcher(DebugGraphView instance,
      TweetComplementaryDataFetcher tweetComplementaryDataFetcher) {
    // Plain field write with no null check, so a null argument leaves the field null.
    instance.tweetComplementaryDataFetcher = tweetComplementaryDataFetcher;
  }
}

/*
 * Supplies the main use-case provider and the tweet complementary data fetcher. Both methods
 * construct a new no-argument implementation on each call and share no state, so they can be
 * called in any order.
 */
package com.fennoria.di;

import com.fennoria.main_usecase_api.MainUseCaseProvider;
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher;
import com.fennoria.main_usecase_impl.MainUseCaseProviderImpl;
import com.fennoria.main_usecase_impl.TweetComplementaryDataFetcherImpl;

public final class MainUseCaseModule {

    public final MainUseCaseProvider provideMainUseCaseProvider() {
        return new MainUseCaseProviderImpl();
    }

    public final TweetComplementaryDataFetcher provideTweetComplementaryDataFetcher() {
        return new TweetComplementaryDataFetcherImpl();
    }
}

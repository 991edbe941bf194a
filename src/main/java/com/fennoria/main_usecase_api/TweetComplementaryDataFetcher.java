package com.fennoria.main_usecase_api;

import android.app.Activity;

import java.util.List;

/**
 * Queues tweet ids whose complementary data (edit history, media, link cards) is to be fetched,
 * and fetches them in batches.
 */
public interface TweetComplementaryDataFetcher {
    void reserve(Activity activity, List<Long> tweetIds);

    void reserve(Activity activity, long tweetId);

    /**
     * Number of ids now waiting to be fetched.
     */
    int getTargetIdsCount();
}

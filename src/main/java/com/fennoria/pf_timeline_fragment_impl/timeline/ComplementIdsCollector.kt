/*
 * Receives lists of tweet ids and, when the config flag allows, hands them to the fragment's
 * complementary data fetcher to reserve; otherwise it only logs how many arrived.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import com.fennoria.shared_core.TPConfig
import kotlinx.coroutines.flow.FlowCollector

internal class ComplementIdsCollector(
        private val fragment: TimelineFragment
): FlowCollector<List<Long>> {
    override suspend fun emit(value: List<Long>) {
        if (TPConfig.useTweetComplementaryFetcherAndNotCustomConsumerKey) {
            val activity = fragment.activity
            // A detached fragment has no activity for reserve, so the ids are dropped here rather
            // than kept for later.
            if (activity != null) {
                val newComplementTweetIdsSize = value.size
                fragment.logger.dd("newComplementTweetIds: $newComplementTweetIdsSize, reserve")
                fragment.tweetComplementaryDataFetcher.reserve(activity, value)
            }
        } else {
            fragment.logger.dd("newComplementTweetIds: " + value.size + ", not reserve")
        }
    }
}

/*
 * Queues fediverse relation lookups and fetches them in batches through AbstractAsyncFetcher,
 * configured here with its tag and a capacity of 20. Each batch goes to a fresh
 * FediverseRelationOneTimeFetcher.
 */
package com.fennoria.main_usecase_impl

import android.app.Activity
import com.fennoria.core.FennoRiaInterface
import com.fennoria.main_usecase_api.FediverseRelationAsyncFetcher
import org.koin.core.component.KoinComponent

class FediverseRelationAsyncFetcherImpl :
        AbstractAsyncFetcher<FediverseRelationAsyncFetcher.ReserveInfo>(tag = "FediverseRelationAsyncFetcher", capacity = 20),
        FediverseRelationAsyncFetcher, KoinComponent {


    override fun getTargetIdsCount(): Int {
        // ids is held by the base class; this reports how many are currently queued.
        return ids.size;
    }

    override suspend fun oneFetcher(
        tpi: FennoRiaInterface,
        list: List<FediverseRelationAsyncFetcher.ReserveInfo>
    ) {
        // A new one-time fetcher is built for every batch, so no fetch state carries over between
        // batches.
        FediverseRelationOneTimeFetcher(tpi).fetchOneTime(list)
    }

    override fun reserve(activity: Activity, targetUsers: List<FediverseRelationAsyncFetcher.ReserveInfo>) {
        reserveIn(activity, targetUsers)
    }

    companion object {
        const val DELAY_MS= 500L
    }
}

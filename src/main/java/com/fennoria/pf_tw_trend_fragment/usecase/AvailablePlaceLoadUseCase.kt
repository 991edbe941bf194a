/*
 * Runs the disk-or-API load of available trend places inside FragmentCoroutineRunner with a
 * Twitter instance, passing "Loading..." as the label for the run.
 */
package com.fennoria.pf_tw_trend_fragment.usecase

import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_tw_trend_fragment.TwTrendFragment
import com.fennoria.pf_tw_trend_fragment.repository.AvailablePlaceRepository
import twitter4j.Location

class AvailablePlaceLoadUseCase(private val f: TwTrendFragment) {
    suspend fun loadAsync(): List<Location> {
        return FragmentCoroutineRunner.runWithTwitterInstance(f, "Loading...") {
            AvailablePlaceRepository(f).loadFromDiskOrAPI(it)
        }
    }
}

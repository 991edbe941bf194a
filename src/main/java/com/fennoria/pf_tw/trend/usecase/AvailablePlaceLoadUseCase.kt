/*
 * Loads the places that have trends through a new AvailablePlaceRepository on each call, passing
 * false to loadAsyncOrNull and returning its list or null.
 */
package com.fennoria.pf_tw.trend.usecase

import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_tw.trend.repository.AvailablePlaceRepository
import twitter4j.Location

class AvailablePlaceLoadUseCase(private val pagerFragmentViewModel: PagerFragmentViewModelImpl) {
    suspend fun loadAsync(): List<Location>? {
        val job = AvailablePlaceRepository(pagerFragmentViewModel)
        return job.loadAsyncOrNull(false)
    }
}

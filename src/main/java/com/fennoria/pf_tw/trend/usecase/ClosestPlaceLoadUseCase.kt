package com.fennoria.pf_tw.trend.usecase

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.getV1
import com.fennoria.pf_core.util.FragmentCoroutineRunner
import com.fennoria.pf_legacy_timeline.util.runWithTwitterInstance
import com.fennoria.pf_tw.trend.TwTrendFragment
import com.fennoria.pf_tw.trend.repository.AvailablePlaceRepository
import org.koin.core.component.KoinComponent
import twitter4j.GeoLocation
import twitter4j.Location
import twitter4j.ResponseList
import twitter4j.Twitter

class ClosestPlaceLoadUseCase(
    private val f: TwTrendFragment,
    private val mLatitude: Double,
    private val mLongitude: Double,
) : KoinComponent {
    private val logger = f.logger

    suspend fun loadAsync(): ResponseList<Location>? {
        return FragmentCoroutineRunner(
            f.pagerFragmentViewModel
        ).runWithTwitterInstance(null) { twitter ->
            doInBackgroundWithInstanceFragment(twitter, f)
        }
    }

    private suspend fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        fragment: TwTrendFragment
    ): ResponseList<Location> {
        // The closest-place request goes through the same rate-limit tracking as the trend
        // requests.
        val result =
            fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                "/twitter/closest",
                "getClosestTrends",
            ) {
                TPTwitterAPIGate(logger).call("v1.getClosestTrends") {
                    twitter.getV1().getClosestTrends(GeoLocation(mLatitude, mLongitude))
                }
            }
        // Load the list of available places once, if not loaded yet
        if (fragment.viewModel.availablePlaces == null) {
            fragment.viewModel.availablePlaces =
                AvailablePlaceRepository(fragment.pagerFragmentViewModel).loadAsync(false)
        }
        return result
    }
}

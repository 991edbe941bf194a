/*
 * Looks up the trend places closest to the given latitude and longitude. On its first run it also
 * fills the fragment's shared availablePlaces list.
 */
package com.fennoria.pf_tw_trend_fragment.usecase

import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_tw_trend_fragment.TwTrendFragment
import com.fennoria.pf_tw_trend_fragment.repository.AvailablePlaceRepository
import org.koin.core.component.KoinComponent
import twitter4j.GeoLocation
import twitter4j.Location
import twitter4j.ResponseList
import twitter4j.Twitter

class ClosestPlaceLoadUseCase(
    private val f: TwTrendFragment,
    val mLatitude: Double,
    val mLongitude: Double
) : KoinComponent {

    suspend fun loadAsync(): ResponseList<Location> {
        // The runner gets null as its label here, where the available-place use case passes
        // "Loading...".
        return FragmentCoroutineRunner.runWithTwitterInstance(f, null) {
            doInBackgroundWithInstanceFragment(it, f)
        }
    }
    fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: TwTrendFragment): ResponseList<Location> {
        // Rate-limit tracking for this call is keyed by "/twitter/closest" and "getClosestTrends".
        val closestPlaceList =
                f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                        "/twitter/closest",
                        "getClosestTrends") {
                    twitter.getClosestTrends(GeoLocation(mLatitude, mLongitude))
                }

        // 国情報の取得(1度だけ)
        if (f.availablePlaces == null) {
            f.availablePlaces = AvailablePlaceRepository(f).loadFromDiskOrAPI(twitter)
        }
        // Only the closest-place result is returned. availablePlaces is updated as a side effect
        // on the fragment.
        return closestPlaceList
    }
}

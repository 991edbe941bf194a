package com.fennoria.pf_tw.trend.usecase

import com.fennoria.core_tw.util.TPTwitterAPIGate
import com.fennoria.core_tw.util.getV1
import com.fennoria.domain.Stats
import com.fennoria.pf_core.PagerFragmentViewModelImpl
import com.fennoria.pf_tw.trend.TwTrendFragment
import com.fennoria.pf_tw.trend.TwTrendFragmentViewModel
import com.fennoria.pf_tw.trend.repository.AvailablePlaceRepository
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.GeoLocation
import twitter4j.Location
import twitter4j.ResponseList

class ClosestPlaceLoadUseCase(
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val mLatitude: Double,
    private val mLongitude: Double,
) {
    private val logger = pagerFragmentViewModel.logger

    /**
     * The places closest to the position (GET trends/closest); null when the request fails.
     */
    suspend fun loadAsync(): ResponseList<Location>? {
        return try {
            withContext(Dispatchers.IO) {
                // The closest-place request goes through the same rate-limit tracking as the
                // trend requests.
                pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                    "/twitter/closest",
                    "getClosestTrends",
                ) {
                    Stats.useNetworkConnection {
                        val twitter = Twitter4JUtil.getTwitterInstance(pagerFragmentViewModel.tabAccountIdWIN.accountId)
                        TPTwitterAPIGate(logger).call("v1.getClosestTrends") {
                            twitter.getV1().getClosestTrends(GeoLocation(mLatitude, mLongitude))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.ee(e)
            null
        }
    }
}

/**
 * Selects the place closest to the position: the places of its country are listed (the available
 * places are loaded once if missing) and the closest one is selected; without the available
 * places the list holds the closest place and "other" only.
 */
internal suspend fun loadClosestPlaces(
    f: TwTrendFragment,
    latitude: Double,
    longitude: Double,
    viewModel: TwTrendFragmentViewModel,
) {
    val pagerFragmentViewModel = f.pagerFragmentViewModel
    val closestPlaces = ClosestPlaceLoadUseCase(pagerFragmentViewModel, latitude, longitude).loadAsync()
    viewModel.logger.dd { "$closestPlaces" }
    if (closestPlaces.isNullOrEmpty()) {
        CoroutineUtil.showCommonErrorMessageToastOrDialog(f.context, null)
        return
    }
    // Load the list of available places once, if not loaded yet
    if (viewModel.availablePlaces == null) {
        viewModel.availablePlaces = AvailablePlaceRepository(pagerFragmentViewModel).loadAsyncOrNull(false)
    }
    val firstPlace = closestPlaces[0]
    if (viewModel.availablePlaces.isNullOrEmpty()) {
        viewModel.logger.dd { "availableが取れないので現在の地域だけ追加する" }
        viewModel.updatePlacesToSpinner(listOf(firstPlace, null), 0)
    } else {
        viewModel.logger.dd { "同一国のPlace一覧ロード" }
        viewModel.selectedCountryCode = firstPlace.countryCode
        viewModel.loadPlacesForCountryCode()

        // 現在地の地域を選択状態にする
        val index = viewModel.uiState.value.placeSpinnerItems.indexOfFirst { it.woeid == firstPlace.woeid }
        if (index >= 0) {
            viewModel.onPlaceSelected(index, viewModel.uiState.value.placeSpinnerItems[index])
        }
    }
}

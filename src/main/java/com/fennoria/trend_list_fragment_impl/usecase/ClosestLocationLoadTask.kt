/*
 * Finds Twitter's closest trend locations for a latitude and longitude. In the same background
 * run, it also fetches the full list of available locations if the fragment does not have it yet.
 * On the main thread, the first closest entry is taken as the current location. If the full list
 * is missing or empty, the spinner gets a new adapter built from only that location. Otherwise,
 * the fragment switches to that location's country code, reloads its locations, and the spinner
 * selects the entry with the same woeid.
 */
package com.fennoria.trend_list_fragment_impl.usecase

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.trend_list_fragment_impl.R
import com.fennoria.trend_list_fragment_impl.TrendFragment
import com.fennoria.trend_list_fragment_impl.repository.AvailableLocationRepository

import jp.quasatro.util.MyLog

import twitter4j.GeoLocation
import twitter4j.Location
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException

class ClosestLocationLoadTask(
        trendFragment: TrendFragment,
        private val mLatitude: Double,
        private val mLongitude: Double,
        private val firebaseAnalytics: FirebaseAnalyticsCompat
)
    : MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<Location>, TrendFragment>(trendFragment) {

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: TrendFragment, vararg strings: String): ResponseList<Location> {
        firebaseAnalytics.selectItem("/twitter/closest", f.requireContext())
        @Suppress("UNCHECKED_CAST")
        val closestLocations = f.lastTwitterRequestDelegate.withProfile("getClosestTrends") { // function name
            // The list's first element is later used as the current location.
            twitter.getClosestTrends(GeoLocation(mLatitude, mLongitude))
        } as ResponseList<Location>

        // 全地域情報がなければ取得しておく。
        if (f.availableLocations == null) {
            // This runs on the background thread before onPostExecute, so the branch chosen there
            // sees this value.
            f.availableLocations = AvailableLocationRepository.loadAndDump(f, twitter)
        }

        return closestLocations
    }

    override fun onPostExecuteWithContextFragment(
            locations: ResponseList<Location>?,
            context: Context,
            f: TrendFragment
    ) {
        MyLog.d("ClosestLocationLoadTask.onPostExecute: $locations")

        myCloseProgressDialog()

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        if (locations == null) {
            showCommonTwitterErrorMessageToast()
            return
        }

        // The fragment's activity is needed to build the adapter; without it nothing is shown.
        val activity = f.activity ?: return

        // Location情報をセットする
        val current = locations[0]

        // A null list and an empty list both take the single-location path.
        if (f.availableLocations == null || f.availableLocations!!.isEmpty()) {
            MyLog.d("ClosestLocationLoadTask.onPostExecute: availableが取れないので現在の地域だけ追加する")
            // アダプタを新規作成して現在の地域だけ追加する
            f.currentLocations.clear()
            f.currentLocations.add(current)
            // After this, currentLocations holds exactly two entries: the current location
            // followed by null.
            f.currentLocations.add(null)

            val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // The adapter is filled from currentLocations, so the two adds above must come first.
            f.addCurrentLocations(adapter)

            // スピナーにセットする
            val fragmentView = f.view
            if (fragmentView != null) {
                val spinner = fragmentView.findViewById<View>(R.id.location_spinner) as Spinner
                spinner.adapter = adapter
            }

        } else {
            MyLog.d("ClosestLocationLoadTask.onPostExecute: 同一国のLocation一覧ロード")
            f.selectedCountryCode = current.countryCode
            // currentLocations is rebuilt here, so the search below runs on the list for the new
            // country code.
            f.loadLocationsForCountryCode()

            // 一致する地域をさがす
            var index = 0
            // Null entries are skipped, and the last match wins; with no match, index stays 0.
            // Example: with entries [woeid 1, null, woeid 7] and current woeid 7, index becomes 2.
            for (i in f.currentLocations.indices) {
                val l = f.currentLocations[i] ?: continue
                if (l.woeid == current.woeid) {
                    index = i
                }
            }

            val fragmentView = f.view
            if (fragmentView != null) {
                val spinner = fragmentView.findViewById<View>(R.id.location_spinner) as Spinner
                spinner.setSelection(index)
            }
        }
    }

    /**
     * The dialog is opened with the context held by the task's reference, before the base class's
     * own pre-execute step.
     */
    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...")
        super.onPreExecute()
    }
}

/*
 * Asks the API for the trend locations closest to a latitude and longitude, and fetches the
 * available-locations list as well if the fragment has none yet. On the UI thread it takes the
 * first result as the current place. If no available list exists, the spinner is filled with that
 * single place. Otherwise the country's locations are reloaded and the spinner selects the entry
 * whose WOEID matches.
 */
package com.fennoria.timeline_fragment_impl.trend.usecase

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.trend.TrendListFragment

import jp.quasatro.util.MyLog

import twitter4j.GeoLocation
import twitter4j.Location
import twitter4j.ResponseList
import twitter4j.Twitter

class ClosestLocationLoadTask(
    trendListFragment: TrendListFragment,
    private val mLatitude: Double,
    private val mLongitude: Double,
    private val firebaseAnalytics: FirebaseAnalyticsCompat
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<Location>, TrendListFragment>(trendListFragment) {

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: TrendListFragment,
        vararg params: String
    ): ResponseList<Location> {
        firebaseAnalytics.selectContent("/twitter/closest")
        // withLastTwitterRequestProfile wraps the call under the given name; it returns what the
        // lambda returns.
        val closestTrends = f.withLastTwitterRequestProfile("getClosestTrends") {
            twitter.getClosestTrends(GeoLocation(mLatitude, mLongitude))
        }
        // 同一地域の取得
        if (f.getAvailableLocations() == null) {
            f.setAvailableLocations(f.loadAndDumpAvailableLocations(twitter))
        }
        return closestTrends
    }

    override fun onPostExecuteWithContextFragment(
        locationList: ResponseList<Location>?,
        context: Context,
        f: TrendListFragment
    ) {
        MyLog.d("ClosestLocationLoadTask.onPostExecute: $locationList")
        myCloseProgressDialog()

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        if (locationList == null) {
            showCommonTwitterErrorMessageToast()
            return
        }

        // Without a host activity there is no context to build the spinner adapter, so the result
        // is dropped.
        val fragmentActivity = f.activity ?: return

        // 現在地のLocationを取得
        val closestLocation = locationList[0]

        // Fallback used when no available list exists: the current-locations list becomes the
        // closest place followed by a null entry, and a fresh adapter filled from it replaces the
        // spinner's adapter.
        fun updateSpinnerWithOneItemWithClosestLocation() {
            MyLog.d("ClosestLocationLoadTask.onPostExecute: available\u304c\u53d6\u308c\u306a\u3044\u306e\u3067\u73fe\u5728\u306e\u5730\u57df\u3060\u3051\u8ffd\u52a0\u3059\u308b")
            f.getCurrentLocations().clear()
            f.getCurrentLocations().add(closestLocation)
            f.getCurrentLocations().add(null)

            val adapter = ArrayAdapter<String>(fragmentActivity, android.R.layout.simple_spinner_item).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            f.addCurrentLocations(adapter)

            val view = f.view
            if (view != null) {
                val spinnerLocation = view.findViewById<View>(R.id.location_spinner) as Spinner
                spinnerLocation.adapter = adapter
            }
        }

        // 同一地域のLocationリストが取れているなら同一地域のLocationリストをそのまま表示
        val availableLocations = f.getAvailableLocations()
        if (availableLocations == null || availableLocations.isEmpty()) {
            updateSpinnerWithOneItemWithClosestLocation()
        } else {
            MyLog.d("ClosestLocationLoadTask.onPostExecute: \u540c\u4e00\u56fd\u306eLocation\u4e00\u89a7\u30ed\u30fc\u30c9")
            // 同一地域のLocationリストを表示
            f.selectedCountryCode = closestLocation.countryCode
            f.loadLocationsForCountryCode()

            // 現在地のWOEIDで同一地域のリストを検索
            var selectionIndex = 0
            run {
                for (i in f.getCurrentLocations().indices) {
                    val location = f.getCurrentLocations()[i]
                    if (location != null && location.woeid == closestLocation.woeid) {
                        selectionIndex = i
                    }
                }
            }

            // スピナに適用
            val view = f.view
            // A fragment with no view has no spinner, so the selection is skipped.
            if (view != null) {
                val spinnerLocation = view.findViewById<View>(R.id.location_spinner) as Spinner
                spinnerLocation.setSelection(selectionIndex)
            }
        }
    }

    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...")
        super.onPreExecute()
    }
}

/*
 * Finds the trend location closest to the given coordinates and, in the same background pass,
 * loads the available-locations list if the fragment has none yet. On completion, when no
 * available list exists, the location spinner gets just the closest location plus a default row.
 * Otherwise the closest location's country is selected, that country's location list is rebuilt,
 * and the spinner moves to the entry with the same WOEID. A progress dialog covers the whole task.
 */
package com.fennoria.timeline_fragment.trend.usecase

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.trend.TrendListFragment

import jp.quasatro.util.MyLog

import twitter4j.GeoLocation
import twitter4j.Location
import twitter4j.ResponseList
import twitter4j.Twitter

/**
 * 現在地近傍地域の取得
 *
 * 1. 現在地に近いトレンド情報を読み込む
 * 2. 同じ国の地域名一覧を読み込む (必要であれば)
 * 3. ロケーション選択スピナーを作成する
 *   （地域名のみのリスト）
 *
 * @param trendListFragment fragment instance
 */
class ClosestLocationLoadTask(
    trendListFragment: TrendListFragment,
    val mLatitude: Double,
    val mLongitude: Double,
    val firebaseAnalytics: FirebaseAnalyticsCompat,
) :
    MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<Location>, TrendListFragment>(trendListFragment) {

    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...", false)
        super.onPreExecute()
    }

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: TrendListFragment,
        vararg params: String
    ): ResponseList<Location> {
        // Sent before the network call, so the event is recorded even when the request fails.
        firebaseAnalytics.selectContent("/twitter/closest")

        // 現在地に近いトレンド情報を読み込む
        val startMs = System.currentTimeMillis()
        val closestTrends = twitter.getClosestTrends(GeoLocation(mLatitude, mLongitude))
        // startMs is taken just before the request, so the stored timing covers only
        // getClosestTrends.
        f.setLastTwitterRequestProfile("getClosestTrends", startMs)

        // 利用可能国名リストを作成する
        if (f.availableLocations == null) {
            // Loaded only once; later runs reuse the fragment's list and skip this second request.
            f.availableLocations = f.loadAndDumpAvailableLocations(twitter)
        }

        return closestTrends
    }

    override fun onPostExecuteWithContextFragment(
        list: ResponseList<Location>?,
        context: Context,
        f: TrendListFragment
    ) {
        MyLog.d("ClosestLocationLoadTask.onPostExecute: $list")

        myCloseProgressDialog()

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        val activity = f.activity ?: return

        // Only the first entry, the closest location, is used; a null result returns after the
        // dialog is closed and leaves the spinner as it was.
        val closest = list?.get(0) ?: return

        // 近傍地域を含む場合は選択肢に追加する

        val availableLocations = f.availableLocations
        // An empty list is handled like a missing one, so the spinner then offers only the closest
        // location and the default row.
        if (availableLocations == null || availableLocations.isEmpty()) {
            MyLog.d("ClosestLocationLoadTask.onPostExecute: available が取れないので現在の地域だけ追加する")
            // 利用可能地域情報がないので、現在の地域だけ追加する
            f.currentLocations.clear()
            f.currentLocations.add(closest)
            // デフォルト行を追加する
            f.currentLocations.add(null)
            val closestLocationAdapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
            closestLocationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // The adapter's labels come from currentLocations, so the two adds above must happen
            // before this call.
            f.addCurrentLocations(closestLocationAdapter)

            val rootView = f.view
            // If the view is already gone, the adapter is built but never attached.
            if (rootView != null) {
                val locationSpinner = rootView.findViewById<View>(R.id.location_spinner) as Spinner
                locationSpinner.adapter = closestLocationAdapter
            }
            return
        }

        MyLog.d("ClosestLocationLoadTask.onPostExecute: 同一国のLocation一覧ロード")

        // 現在地と同じ国を選択する
        f.setSelectedCountryCode(closest.countryCode)
        // Runs after setSelectedCountryCode, so the list it builds follows the closest location's
        // country; the loop below searches that list.
        f.loadLocationsForCountryCode()

        // 現在地を選択する
        var currentLocationIndex = 0
        // Null rows are skipped and the last WOEID match wins; with no match index 0 stays.
        // Example: [A(woeid 10), B(woeid 20), null] with closest woeid 20 gives index 1.
        for (i in 0 until f.currentLocations.size) {
            val location = f.currentLocations[i]
            if (location != null && location.woeid == closest.woeid) {
                currentLocationIndex = i
            }
        }

        val rootView = f.view
        if (rootView != null) {
            val locationSpinner = rootView.findViewById<View>(R.id.location_spinner) as Spinner
            locationSpinner.setSelection(currentLocationIndex)
        }
    }
}

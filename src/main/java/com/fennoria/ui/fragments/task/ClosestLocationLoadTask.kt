/*
 * Fetches the trend locations nearest to a latitude/longitude for a TrendListFragment and then
 * sets its location spinner from the result. The background step times the request and loads the
 * available-location list too, but only when the fragment has none yet. The post-execute step
 * reads that shared fragment state to choose its branch. With available locations, it selects the
 * nearest location inside its country's list; without them, it builds a spinner from that location
 * alone. The progress dialog opened in onPreExecute is closed at the start of onPostExecute.
 */
package com.fennoria.ui.fragments.task

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.fennoria.R
import com.fennoria.ui.fragments.TrendListFragment
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment

import jp.quasatro.a.h

import twitter4a.GeoLocation
import twitter4a.TwitterException
import twitter4a.ad
import twitter4a.at
import twitter4a.r

class ClosestLocationLoadTask(
        fragment: TrendListFragment,
        private val mLatitude: Double,
        private val mLongitude: Double
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, ad<r>?, TrendListFragment>(fragment) {

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(twitter: at, fragment: TrendListFragment, vararg params: String): ad<r>? {
        // Returns null when the fragment has no activity, which onPostExecute treats like an empty
        // result and stops early.
        val fennoRiaActivity = fragment.fennoRiaActivity ?: return null
        fennoRiaActivity.firebaseAnalytics.selectContent("/twitter/closest")

        // Get closest trend locations
        val startTime = System.currentTimeMillis()
        val result = twitter.getClosestTrends(GeoLocation(mLatitude, mLongitude))
        fragment.setLastTwitterRequestProfile("getClosestTrends", startTime)

        // 一覧の取得（null の場合だけこちらで取得する）
        if (fragment.availableLocations == null) {
            // Stored on the fragment, so later runs skip this second request; whether it is empty
            // decides which branch onPostExecute takes.
            fragment.availableLocations = fragment.loadAndDumpAvailableLocations(twitter)
        }
        return result
    }

    override fun onPostExecuteWithContextFragment(closestLocations: ad<r>?, context: Context, fragment: TrendListFragment) {
        h.a("ClosestLocationLoadTask.onPostExecute: $closestLocations")

        // Closed before any early return, so the dialog is closed on every path through this
        // method.
        myCloseProgressDialog()

        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        val activity = fragment.activity ?: return

        // Only the element at index 0 is used; a null result or a null first element leaves the
        // spinner untouched.
        val closestCurrentLocation = closestLocations?.get(0) ?: return
        var spinnerSelectionIndex = 0

        val availableLocations = fragment.availableLocations
        if (availableLocations != null && !availableLocations.isEmpty()) {
            // 同一国のLocationだったらその国の一覧をすぐにロードする
            h.a("ClosestLocationLoadTask.onPostExecute: 同一国のLocation一覧ロード")
            // The country code is set before loadLocationsForCountryCode is called, and
            // currentLocations is scanned right after.
            fragment.selectedCountryCode = closestCurrentLocation.countryCode

            fragment.loadLocationsForCountryCode()
            // There is no break, so the last entry with a matching woeid wins; with no match the
            // selection stays at 0.
            for (i in fragment.currentLocations.indices) {
                if (fragment.currentLocations[i] != null && fragment.currentLocations[i]!!.woeid == closestCurrentLocation.woeid) {
                    spinnerSelectionIndex = i
                }
            }
            val fragmentView = fragment.view
            if (fragmentView != null) {
                (fragmentView.findViewById<View>(R.id.location_spinner) as Spinner).setSelection(spinnerSelectionIndex)
            }
        } else {
            h.a("ClosestLocationLoadTask.onPostExecute: availableが取れないので現在の地域だけ追加する")
            // available リストが取れない場合は「現在の位置情報」のみ追加する
            fragment.currentLocations.clear()
            fragment.currentLocations.add(closestCurrentLocation)
            // The list ends up with exactly two entries: the nearest location followed by a null
            // entry.
            fragment.currentLocations.add(null)

            // 現在の位置情報選択時のスピナーを作成
            val spinnerAdapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            fragment.addCurrentLocations(spinnerAdapter)

            val fragmentView = fragment.view
            if (fragmentView != null) {
                (fragmentView.findViewById<View>(R.id.location_spinner) as Spinner).adapter = spinnerAdapter
            }
        }
    }

    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...")
        super.onPreExecute()
    }
}

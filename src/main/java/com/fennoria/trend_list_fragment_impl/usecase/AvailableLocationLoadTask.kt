/*
 * Runs the available-location load in the background and, on the main thread, hands the list to
 * the fragment and asks it to load locations for its country code. The progress dialog shown in
 * onPreExecute is closed first thing in onPostExecute, before any early return.
 */
package com.fennoria.trend_list_fragment_impl.usecase

import android.content.Context

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.trend_list_fragment_impl.TrendFragment
import com.fennoria.trend_list_fragment_impl.repository.AvailableLocationRepository

import twitter4j.Location
import twitter4j.Twitter
import twitter4j.TwitterException

internal class AvailableLocationLoadTask(
        trendFragment: TrendFragment
)
    : MyTwitterAsyncTaskWithInstanceFragment<String, Void, List<Location>, TrendFragment>(trendFragment) {

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(twitter: Twitter, f: TrendFragment, vararg strings: String): List<Location> {
        return AvailableLocationRepository.loadAndDump(f, twitter)
    }

    override fun onPostExecuteWithContextFragment(
            result: List<Location>?,
            context: Context,
            f: TrendFragment
    ) {
        myCloseProgressDialog()
        // This comes after the dialog is closed, so a stale task still removes its dialog but
        // leaves the fragment untouched.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        // A null result gets the generic error toast and leaves availableLocations as it was.
        if (result == null) {
            showCommonTwitterErrorMessageToast()
        } else {
            f.availableLocations = result
            // availableLocations must be set before this call.
            f.loadLocationsForCountryCode()
        }
    }

    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...")
        super.onPreExecute()
    }
}

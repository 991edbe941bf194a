/*
 * Loads the account's available trend locations on a background thread while a progress dialog
 * shows. The dialog is then closed, and nothing more happens if the fragment is dead or the
 * account has changed. Otherwise a list is stored on the fragment and the country's locations are
 * reloaded from it, while a null result gives the common error toast.
 */
package com.fennoria.timeline_fragment_impl.trend.usecase

import android.content.Context

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment_impl.trend.TrendListFragment

import twitter4j.Location
import twitter4j.Twitter

class AvailableLocationLoadTask(
    trendListFragment: TrendListFragment
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, List<Location>, TrendListFragment>(trendListFragment) {

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: TrendListFragment,
        vararg params: String
    ): List<Location>? {
        return f.loadAndDumpAvailableLocations(twitter)
    }

    override fun onPostExecuteWithContextFragment(
        locationList: List<Location>?,
        context: Context,
        f: TrendListFragment
    ) {
        myCloseProgressDialog()

        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        if (locationList != null) {
            f.setAvailableLocations(locationList)
            f.loadLocationsForCountryCode()
        } else {
            showCommonTwitterErrorMessageToast()
        }
    }

    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...")
        super.onPreExecute()
    }
}

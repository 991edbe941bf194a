/*
 * Loads the list of locations that have trends in the background through the fragment's
 * loadAndDumpAvailableLocations, with a progress dialog shown meanwhile. On completion it closes
 * the dialog and stores the list on the fragment. It then rebuilds the per-country location list
 * from that stored list.
 */
package com.fennoria.timeline_fragment.trend.usecase

import android.content.Context

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment
import com.fennoria.timeline_fragment.trend.TrendListFragment

import twitter4j.Location
import twitter4j.Twitter

/**
 * 利用可能な地域名リストを取得するタスク
 *
 * WOEIDの対応国名も出力する
 *
 * @param trendListFragment fragment instance
 */
class AvailableLocationLoadTask(trendListFragment: TrendListFragment) :
    MyTwitterAsyncTaskWithInstanceFragment<String, Void, List<Location>, TrendListFragment>(trendListFragment) {

    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...", false)
        super.onPreExecute()
    }

    override fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: TrendListFragment,
        vararg params: String
    ): List<Location> {
        // WOEIDを読み込んで出力しておく
        return f.loadAndDumpAvailableLocations(twitter)
    }

    override fun onPostExecuteWithContextFragment(list: List<Location>?, context: Context, f: TrendListFragment) {
        myCloseProgressDialog()

        // Checked first, so that a late result never writes into a detached fragment or into one
        // now showing another account.
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        // A null result shows only the common error toast and leaves the fragment's previous
        // availableLocations untouched.
        if (list == null) {
            showCommonTwitterErrorMessageToast()
            return
        }

        // 利用可能国名リストとして使用
        f.availableLocations = list

        // 現在の国名と同じ地域のロケーションリストを生成する
        f.loadLocationsForCountryCode()
    }
}

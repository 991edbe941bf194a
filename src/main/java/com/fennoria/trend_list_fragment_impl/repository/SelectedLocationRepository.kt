/*
 * Keeps the user's chosen trend location in shared preferences and reads it back. save writes the
 * name, woeid and country code under three fixed keys. load rebuilds a MyLocation from those keys,
 * using null and -1 for missing values, and TrendLoadTask treats those values as "no location
 * chosen".
 */
package com.fennoria.trend_list_fragment_impl.repository

import androidx.fragment.app.FragmentActivity

import com.fennoria.common.util.PrefUtil

import twitter4j.Location

class SelectedLocationRepository(private val activity: FragmentActivity?) {
    fun load(): MyLocation? {
        val sp = PrefUtil.getSharedPreferences(activity)
        // Returns null when no preferences object is available for the activity.
        return sp?.let {
            val name = sp.getString("SelectedLocationName", null)
            val woeid = sp.getInt("SelectedLocationWoeid", -1)
            val countryCode = sp.getString("SelectedLocationCountryCode", null)
            MyLocation(name, woeid, countryCode)
        }
    }

    fun save(location: Location) {
        val sp = PrefUtil.getSharedPreferences(activity)
        sp?.let {
            val editor = sp.edit()
            editor.putString("SelectedLocationName", location.name)
            editor.putInt("SelectedLocationWoeid", location.woeid)

            // A null country code removes the key, so load cannot return a country code left over
            // from an earlier selection.
            location.countryCode?.let {
                editor.putString("SelectedLocationCountryCode", location.countryCode)
            } ?: editor.remove("SelectedLocationCountryCode")

            editor.apply()
        }
    }

    data class MyLocation(
        val name: String?,
        val woeid: Int,
        val countryCode: String?
    )
}

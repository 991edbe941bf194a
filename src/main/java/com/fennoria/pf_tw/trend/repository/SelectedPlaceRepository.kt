/*
 * Stores the user's chosen trend location in shared preferences under three keys and reads it back
 * as a UserSelectedPlace. save and load must use the same key strings.
 */
package com.fennoria.pf_tw.trend.repository

import androidx.core.content.edit
import com.fennoria.common.util.PrefUtil
import com.fennoria.pf_tw.trend.domain.UserSelectedPlace
import twitter4j.Location

class SelectedPlaceRepository {
    fun load(): UserSelectedPlace {
        val sp = PrefUtil.sharedPreferences
        val selectedLocationName = sp.getString("SelectedLocationName", null)
        // A WOEID of -1 means none has been saved yet. The name and country code come back null
        // when unset.
        val selectedLocationWoeid = sp.getInt("SelectedLocationWoeid", -1)
        val selectedLocationCountryCode = sp.getString("SelectedLocationCountryCode", null)
        return UserSelectedPlace(selectedLocationName, selectedLocationWoeid, selectedLocationCountryCode)
    }

    fun save(e: Location) {
        PrefUtil.sharedPreferences.edit {
            putString("SelectedLocationName", e.name)
            putInt("SelectedLocationWoeid", e.woeid)
            // The key is removed when the location has no country code. Otherwise a previous
            // location's code would be loaded alongside the new name and WOEID.
            if (e.countryCode != null) {
                putString("SelectedLocationCountryCode", e.countryCode)
            } else {
                remove("SelectedLocationCountryCode")
            }
        }
    }

}

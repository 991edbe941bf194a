/*
 * Colors of the menu icons by function (tweet actions, deleting, viewing, sharing, settings,
 * streaming). Each can be changed in the settings, which store it as an int under its own key;
 * load reads them back, falling back to the defaults.
 */
package com.fennoria.domain

import android.content.SharedPreferences

object FuncColor {
    val DEFAULT_TWITTER_ACTION: TPColor = TPColor.COLOR_SKYBLUE
    val DEFAULT_TWITTER_ACTION_DELETE: TPColor = TPColor.COLOR_RED1
    val DEFAULT_VIEW: TPColor = TPColor.COLOR_GREEN
    val DEFAULT_SHARE: TPColor = TPColor.COLOR_ORANGE
    val DEFAULT_CONFIG: TPColor = TPColor.COLOR_GRAY2
    val DEFAULT_STREAMING: TPColor = TPColor.COLOR_PURPLE1

    var twitterAction: TPColor = DEFAULT_TWITTER_ACTION
    var twitterActionDelete: TPColor = DEFAULT_TWITTER_ACTION_DELETE
    var view: TPColor = DEFAULT_VIEW
    var share: TPColor = DEFAULT_SHARE
    var config: TPColor = DEFAULT_CONFIG
    var streaming: TPColor = DEFAULT_STREAMING

    /**
     * Debug-only menus; not configurable.
     */
    val twiccaDebug: TPColor = TPColor.COLOR_DEEP_PINK

    fun load(pref: SharedPreferences) {
        twitterAction = loadColor(pref, "FuncColorTwact", DEFAULT_TWITTER_ACTION)
        twitterActionDelete = loadColor(pref, "FuncColorTwactDelete", DEFAULT_TWITTER_ACTION_DELETE)
        view = loadColor(pref, "FuncColorView", DEFAULT_VIEW)
        share = loadColor(pref, "FuncColorShare", DEFAULT_SHARE)
        config = loadColor(pref, "FuncColorConfig", DEFAULT_CONFIG)
        streaming = loadColor(pref, "FuncColorStreaming", DEFAULT_STREAMING)
    }

    private fun loadColor(pref: SharedPreferences, key: String, defaultColor: TPColor): TPColor {
        return TPColor(pref.getInt(key, defaultColor.value))
    }
}

/*
 * Holds one entry of a JSON node list, mapping each snake_case or lowercase JSON key to a
 * camelCase property through Gson's SerializedName. Dates, coordinates, uptime and SSL expiry stay
 * raw strings with no parsing, counts are Long and latency is Double. Callers reach these objects
 * through MkyServersList, then MkyServerNodes.
 */
package com.fennoria.login_fediverse.misskey

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and a key
 * missing from the JSON keeps its empty, zero or false default. Properties are var, so callers can
 * change them after parsing.
 */
data class MkyServerNode (
        @SerializedName("domain")
        var domain: String = "",
        @SerializedName("name")
        var name: String = "",
        @SerializedName("metatitle")
        var metaTitle: String? = "",
        @SerializedName("detectedlanguage")
        var detectedLanguage: String? = "",
        @SerializedName("metadescription")
        var metaDescription: String? = "",
        @SerializedName("metaimage")
        var metaImage: String? = "",
        @SerializedName("onion")
        var onion: String? = "",
        @SerializedName("terms")
        var terms: String? = "",
        @SerializedName("pp")
        var pp: String? = "",
        @SerializedName("softwarename")
        var softwareName: String = "",
        @SerializedName("daysmonitored")
        var daysMonitored: Long = 0L,
        @SerializedName("monthsmonitored")
        var monthsMonitored: Long = 0L,
        @SerializedName("date_updated")
        var dateUpdated: String? = "",
        @SerializedName("date_laststats")
        var dateLastStats: String = "",
        @SerializedName("date_created")
        var dateCreated: String = "",
        @SerializedName("countryname")
        var countryName: String? = "",
        @SerializedName("lat")
        var lat: String? = "",
        @SerializedName("long")
        var long: String? = "",
        @SerializedName("uptime_alltime")
        var uptimeAllTime: String? = "",
        @SerializedName("latency")
        var latency: Double = 0.0,
        @SerializedName("sslexpire")
        var sslExpire: String? = "",
        @SerializedName("total_users")
        var totalUsers: Long = 0L,
        @SerializedName("active_users_monthly")
        var activeUsersMonthly: Long = 0L,
        @SerializedName("active_users_halfyear")
        var activeUsersHalfYear: Long = 0L,
        @SerializedName("score")
        var score: Long = 0L,
        @SerializedName("status")
        var status: Long = 0L,
        @SerializedName("signup")
        var signup: Boolean = false,
)

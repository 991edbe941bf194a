/*
 * Value for a user-chosen place: nullable name and country code, plus woeid.
 */
package com.fennoria.pf_tw.trend.domain

data class UserSelectedPlace(
    val name: String?,
    val woeid: Int,
    val countryCode: String?,
)

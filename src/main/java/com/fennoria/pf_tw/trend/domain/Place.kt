/*
 * Null-safe checks that classify a twitter4j Location by its placeName string.
 */
package com.fennoria.pf_tw.trend.domain

import twitter4j.Location

fun Location?.isCountry() = this != null && placeName == "Country"

fun Location?.isSupername() = this != null && placeName == "Supername"

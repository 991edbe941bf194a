// Part of the stand-in for the app's twitter4j fork: copies a twitter4j.Query field by field, for its Query helpers.
package twitter4j

private val geocodePattern = Regex("""^(-?[0-9.]+(?:E-?[0-9]+)?),(-?[0-9.]+(?:E-?[0-9]+)?),([0-9.]+(?:E-?[0-9]+)?)(mi|km)$""")

/**
 * A new Query with every search parameter of this one and its cursor, but without the raw
 * next-page string that twitter4j sends in place of the parameters when it is set.
 */
internal fun Query.copyParameters(): Query {
    val copy = Query(query)
    copy.lang = lang
    copy.locale = locale
    copy.maxId = maxId
    copy.count = count
    copy.since = since
    copy.sinceId = sinceId
    copy.until = until
    copy.resultType = resultType
    geocode?.let { copy.setGeocodeText(it) }
    copy.cursor = cursor
    return copy
}

/**
 * Takes the "latitude,longitude,radius unit" text that Query.getGeocode gives; other text is
 * ignored.
 */
internal fun Query.setGeocodeText(text: String) {
    val match = geocodePattern.matchEntire(text) ?: return
    val (latitude, longitude, radius, unit) = match.destructured
    setGeoCode(GeoLocation(latitude.toDouble(), longitude.toDouble()), radius.toDouble(), unit)
}

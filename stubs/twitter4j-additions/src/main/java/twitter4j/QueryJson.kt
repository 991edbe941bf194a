// Stand-in for Query.toJson() and createQueryFromJson() of the app's twitter4j fork: a Query kept as JSON in a tab record.
package twitter4j

import org.json.JSONObject

/**
 * Every search parameter that is set, and the cursor. createQueryFromJson reads the same keys.
 */
fun Query.toJson(): JSONObject {
    val json = JSONObject()
    query?.let { json.put("query", it) }
    lang?.let { json.put("lang", it) }
    locale?.let { json.put("locale", it) }
    json.put("maxId", maxId)
    json.put("count", count)
    since?.let { json.put("since", it) }
    json.put("sinceId", sinceId)
    geocode?.let { json.put("geocode", it) }
    until?.let { json.put("until", it) }
    resultType?.let { json.put("resultType", it.name) }
    cursor?.let { json.put("cursor", it) }
    return json
}

/**
 * Absent keys leave the Query defaults; an unknown resultType is ignored.
 */
fun createQueryFromJson(json: JSONObject): Query {
    val query = Query()
    if (json.has("query")) query.query = json.getString("query")
    if (json.has("lang")) query.lang = json.getString("lang")
    if (json.has("locale")) query.locale = json.getString("locale")
    if (json.has("maxId")) query.maxId = json.getLong("maxId")
    if (json.has("count")) query.count = json.getInt("count")
    if (json.has("since")) query.since = json.getString("since")
    if (json.has("sinceId")) query.sinceId = json.getLong("sinceId")
    if (json.has("geocode")) query.setGeocodeText(json.getString("geocode"))
    if (json.has("until")) query.until = json.getString("until")
    if (json.has("resultType")) {
        val name = json.getString("resultType")
        Query.ResultType.values().firstOrNull { it.name == name }?.let { query.resultType = it }
    }
    if (json.has("cursor")) query.cursor = json.getString("cursor")
    return query
}

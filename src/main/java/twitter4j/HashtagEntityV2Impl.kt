/*
 * Hashtag entity read from a JSON object. Its start, end and tag fields back the three
 * HashtagEntity getters, and a missing field throws.
 */
package twitter4j

internal data class HashtagEntityV2Impl(
        val start_: Int,
        val end_: Int,
        val text_: String) : HashtagEntity {

    constructor(json: JSONObject) : this(
            json.getInt("start"),
            json.getInt("end"),
            json.getString("tag")
    )

    override fun getStart() = start_

    override fun getEnd() = end_

    override fun getText() = text_
}

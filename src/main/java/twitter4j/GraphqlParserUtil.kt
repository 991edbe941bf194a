/*
 * Turns parts of a GraphQL response into client objects. parseCard builds a Card from a card's
 * legacy binding values. parseDate reads a timestamp field with one shared formatter. Neither
 * method throws on missing input: a card falls back to null and a date falls back to the current
 * time.
 */
package twitter4j

import jp.quasatro.util.MyLog
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("FunctionName", "unused", "FunctionNaming", "UnusedPrivateMember", "LongMethod")
object GraphqlParserUtil {

    /**
     * Pattern is weekday, month, day, time, numeric zone, then year. Locale.US keeps the day and
     * month names English whatever the device locale. The formatter is created on first use and
     * reused by every parseDate call.
     */
    private val sdf by lazy { SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US) }

    /**
     * Returns null unless the card is a summary_large_image that has binding values and yields at
     * least a URL or a title. Missing pieces become empty strings, a null image URL, or 0 for each
     * dimension.
     */
    fun parseCard(card: JSONObject): Card? {
        val legacy = card.optJSONObject("legacy") ?: return null
        val cardName = legacy.optString("name")
        if (cardName != "summary_large_image") {
            MyLog.dd("invalid card name: $cardName")
            return null
        }

        val bindingValues = legacy.optJSONArray("binding_values") ?: return null
        var url: String? = null
        var imageUrl: String? = null
        var imageWidth = 0
        var imageHeight = 0
        var title: String? = null
        // Every binding is scanned, so a later entry with the same key overwrites an earlier one.
        // Unknown keys are ignored.
        for (i in 0 until bindingValues.length()) {
            val item = bindingValues.getJSONObject(i)
            when (item.optString("key")) {
                "card_url" -> {
                    item.optJSONObject("value")?.optString("string_value")?.let {
                        url = it
                    }
                }
                "title" -> {
                    item.optJSONObject("value")?.optString("string_value")?.let {
                        title = it
                    }
                }
                "photo_image_full_size_large" -> {
                    item.optJSONObject("value")?.optJSONObject("image_value")?.let { imageValue ->
                        imageUrl = imageValue.optString("url")
                        imageWidth = imageValue.optInt("width")
                        imageHeight = imageValue.optInt("height")
                    }
                }
            }
        }

        // url + title
        if (url == null) {
            // The legacy url is used only when no card_url binding set one. An empty fallback
            // stays null, so it still counts as missing in the check below.
            url = legacy.optString("url").takeIf { it.isNotEmpty() }
        }

        if (url == null && title == null) {
            return null
        }

        return Card(url.orEmpty(), imageUrl, imageWidth, imageHeight, title.orEmpty())
    }

    /**
     * Returns the current time when the object is null, when the field is absent (optString gives
     * an empty string), or when the text does not match the pattern, so callers never get null.
     */
    fun parseDate(json: JSONObject?, fieldName: String): Date {
        if (json == null) {
            return Date()
        }
        val str = json.optString(fieldName)
        val date = try { sdf.parse(str) } catch (e: ParseException) { null }
        return date ?: Date()
    }
}

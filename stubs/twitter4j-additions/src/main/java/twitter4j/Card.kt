// Stand-in for twitter4j.Card of the app's twitter4j fork: the link card shown in a tweet's link area.
package twitter4j

import java.io.Serializable

/**
 * A link card: the linked url, its preview image (null when the card has none, with 0 for an
 * unknown size) and its title.
 */
data class Card(
    val url: String,
    val imageUrl: String?,
    val imageWidth: Int,
    val imageHeight: Int,
    val title: String,
) : Serializable

// Stand-in for twitter4j.LinkComplementaryData of the app's twitter4j fork: link-area data cached per url.
package twitter4j

import java.io.Serializable

/**
 * The card found for one url, with the times (epoch ms) the entry was made and last refreshed.
 * imageUrl and title read through to the card: without a card there is no image and the title is
 * empty.
 */
data class LinkComplementaryData(
    val card: Card?,
    val createdAt: Long,
    val updatedAt: Long,
) : Serializable {

    val imageUrl: String?
        get() = card?.imageUrl

    val title: String
        get() = card?.title.orEmpty()
}

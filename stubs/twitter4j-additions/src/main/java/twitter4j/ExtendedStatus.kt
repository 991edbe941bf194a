// Stand-in for the members the app's twitter4j fork adds to twitter4j.Status (card, isPromoted, editControl, initialTweetId).
package twitter4j

/**
 * twitter4j.Status cannot take new members here, so a status that knows these values (one parsed
 * from a GraphQL timeline) implements this interface, and the extension properties below read them
 * for any Status. A plain REST status has no card, is not promoted and carries no edit data.
 */
interface ExtendedStatus : Status {
    val card: Card?
    val isPromoted: Boolean
    val editControl: EditControl?

    /**
     * Id of the first version of an edited tweet, -1 when unknown.
     */
    val initialTweetId: Long
}

/**
 * Ids of every version of a tweet, as the API lists them.
 */
class EditControl(val editTweetIds: LongArray)

val Status.card: Card?
    get() = (this as? ExtendedStatus)?.card

val Status.isPromoted: Boolean
    get() = (this as? ExtendedStatus)?.isPromoted ?: false

val Status.editControl: EditControl?
    get() = (this as? ExtendedStatus)?.editControl

val Status.initialTweetId: Long
    get() = (this as? ExtendedStatus)?.initialTweetId ?: -1L

// Stand-in for twitter4j.Poll2 of the app's twitter4j fork: a tweet's poll as the timeline renders it.
package twitter4j

import java.io.Serializable
import java.util.Date

/**
 * votingStatus and endDatetime are null when the API leaves them out. selectedChoice is the
 * 1-based position the signed-in user voted for, or null when unknown or not voted; the v2 API
 * does not report it.
 */
data class Poll2(
    val options: List<Option>,
    val votingStatus: VotingStatus?,
    val endDatetime: Date?,
    val durationMinutes: Int,
    val selectedChoice: Int? = null,
) : Serializable {

    data class Option(
        val position: Int,
        val label: String,
        val votes: Int,
    ) : Serializable

    enum class VotingStatus {
        OPEN,
        CLOSED,
    }

    companion object {
        /**
         * Options keep the order of the API's list.
         */
        fun from(poll: Poll): Poll2 {
            return Poll2(
                options = poll.options.map { Option(it.position, it.label, it.votes) },
                votingStatus = when (poll.votingStatus) {
                    Poll.VotingStatus.OPEN -> VotingStatus.OPEN
                    Poll.VotingStatus.CLOSED -> VotingStatus.CLOSED
                    null -> null
                },
                endDatetime = poll.endDatetime,
                durationMinutes = poll.durationMinutes,
            )
        }
    }
}

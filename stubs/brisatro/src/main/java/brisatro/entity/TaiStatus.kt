// Stand-in for brisatro.entity.TaiStatus of the Taittsuu client library: a post (taiitsu).
package brisatro.entity

import java.time.OffsetDateTime
import java.util.Date

class TaiStatus(
    val id: Long = 0,
    val userId: Long = 0,
    val userName: String = "",
    val userScreenname: String = "",
    val userImagePath: String? = null,
    val content: String = "",
    /**
     * ISO 8601 with offset, e.g. 2024-01-02T03:04:05+09:00.
     */
    val createdAt: String = "",
    val media: List<TaiMedia> = emptyList(),
    /**
     * The author is one the account ignores (mutes).
     */
    val isIgnored: Boolean = false,
    /**
     * The warning shown over a sensitive post; null when there is none.
     */
    val sensitiveWarning: String? = null,
) {
    val imagePathOrDefaultIconUrl: String
        get() = userImagePath.orDefaultIconUrl()

    /**
     * The time of the post; an unreadable createdAt gives the epoch.
     */
    val createdAtAsDate: Date
        get() = try {
            Date.from(OffsetDateTime.parse(createdAt).toInstant())
        } catch (e: Exception) {
            Date(0)
        }
}

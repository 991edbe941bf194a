/*
 * Wraps a twitter4j Status parsed from a small JSON object holding only id, text and an empty
 * source, and passes every Status call to it except creation date, author, quoted tweet, media,
 * reply target, mentions and source. Those are answered from the fields below, which the setters
 * change after construction, so one instance can be filled in step by step.
 */
package com.fennoria.domain_tw

import twitter4j.MediaEntity
import twitter4j.Status
import twitter4j.TwitterObjectFactory
import twitter4j.User
import twitter4j.UserMentionEntity
import org.json.JSONObject
import java.util.Date

/**
 * A tweet made up for the compose previews: id and text, with the given author and quoted tweet;
 * dated at its making, everything else as a tweet without them.
 */
class FakeStatusImpl private constructor(
    private val status: Status,
    private val fakeUser: User?,
    fakeQuotedStatus: Status?,
) : Status by status {
    constructor(id: Long, text: String, user: User?, quotedStatus: Status?) : this(
        TwitterObjectFactory.createStatus(JSONObject().put("id", id).put("text", text).put("source", "").toString()),
        user,
        quotedStatus,
    )

    /**
     * The tweet being written, as the compose preview fills it in: quote, media, reply target,
     * mentions and source are set afterwards.
     */
    constructor(id: Long, text: String, user: User?) : this(id, text, user, null)

    /**
     * Initializers run in declaration order after the constructor properties, so the reply fields
     * and source can copy the parsed status's values as their starting point.
     */
    private var fakeQuoted: Status? = fakeQuotedStatus
    private var fakeMediaEntities: Array<MediaEntity>? = null
    private var fakeInReplyToStatusId: Long = status.inReplyToStatusId
    private var fakeInReplyToUserId: Long = status.inReplyToUserId
    private var fakeInReplyToScreenName: String? = status.inReplyToScreenName
    private var fakeUserMentionEntities: Array<UserMentionEntity>? = null
    private var fakeSource: String? = status.source

    /**
     * Fixed once at construction, so every getCreatedAt call returns the same Date.
     */
    private val createdAt = Date()

    override fun getCreatedAt(): Date = createdAt

    override fun getUser(): User? = fakeUser

    override fun getQuotedStatus(): Status? = fakeQuoted

    fun setQuotedStatus(value: Status?) {
        fakeQuoted = value
    }

    /**
     * Derived from the quote set, not stored; with no quote it gives -1, and setting or clearing
     * the quote changes it too.
     */
    override fun getQuotedStatusId(): Long = fakeQuoted?.id ?: -1L

    /**
     * Until setMediaEntities is called this falls back to the parsed status's entities; the setter
     * takes no null, so that fallback cannot be restored.
     */
    override fun getMediaEntities(): Array<MediaEntity> = fakeMediaEntities ?: status.mediaEntities

    fun setMediaEntities(value: Array<MediaEntity>) {
        fakeMediaEntities = value
    }

    override fun getInReplyToStatusId(): Long = fakeInReplyToStatusId

    fun setInReplyToStatusId(value: Long) {
        fakeInReplyToStatusId = value
    }

    override fun getInReplyToUserId(): Long = fakeInReplyToUserId

    fun setInReplyToUserId(value: Long) {
        fakeInReplyToUserId = value
    }

    override fun getInReplyToScreenName(): String? = fakeInReplyToScreenName

    fun setInReplyToScreenName(value: String?) {
        fakeInReplyToScreenName = value
    }

    /**
     * Like media, falls back to the parsed status until a value is set.
     */
    override fun getUserMentionEntities(): Array<UserMentionEntity> = fakeUserMentionEntities ?: status.userMentionEntities

    fun setUserMentionEntities(value: Array<UserMentionEntity>) {
        fakeUserMentionEntities = value
    }

    override fun getSource(): String? = fakeSource

    fun setSource(value: String?) {
        fakeSource = value
    }
}

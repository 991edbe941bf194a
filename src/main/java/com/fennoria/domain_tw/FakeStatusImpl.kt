package com.fennoria.domain_tw

import twitter4j.Status
import twitter4j.TwitterObjectFactory
import twitter4j.User
import org.json.JSONObject

/**
 * A tweet made up for the compose previews: id and text, with the given author and quoted tweet;
 * everything else as a tweet without them.
 */
class FakeStatusImpl private constructor(
    private val status: Status,
    private val fakeUser: User?,
    private val fakeQuotedStatus: Status?,
) : Status by status {
    constructor(id: Long, text: String, user: User?, quotedStatus: Status?) : this(
        TwitterObjectFactory.createStatus(JSONObject().put("id", id).put("text", text).put("created_at", "Mon Jan 01 00:00:00 +0000 2024").toString()),
        user,
        quotedStatus,
    )

    override fun getUser(): User? = fakeUser

    override fun getQuotedStatus(): Status? = fakeQuotedStatus

    override fun getQuotedStatusId(): Long = fakeQuotedStatus?.id ?: -1L
}

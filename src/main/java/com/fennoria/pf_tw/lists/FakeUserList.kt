package com.fennoria.pf_tw.lists

import twitter4j.RateLimitStatus
import twitter4j.User
import twitter4j.UserList
import java.net.URI
import java.util.Date

/**
 * A list of the screen's previews: id, name, description, member count and whether it is public.
 * It has no owner (user is null) and no subscribers.
 */
class FakeUserList(
    private val id: Long,
    private val name: String,
    private val description: String,
    private val memberCount: Int,
    private val isPublic: Boolean,
) : UserList {
    override fun getId(): Long = id
    override fun getName(): String = name
    override fun getFullName(): String = name
    override fun getSlug(): String = name
    override fun getDescription(): String = description
    override fun getSubscriberCount(): Int = 0
    override fun getMemberCount(): Int = memberCount
    override fun getURI(): URI? = null
    override fun isPublic(): Boolean = isPublic
    override fun getUser(): User? = null
    override fun isFollowing(): Boolean = false
    override fun getCreatedAt(): Date? = null
    override fun compareTo(other: UserList): Int = id.compareTo(other.id)
    override fun getRateLimitStatus(): RateLimitStatus? = null
    override fun getAccessLevel(): Int = 0
}

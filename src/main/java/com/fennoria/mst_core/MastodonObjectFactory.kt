/*
 * Turns Mastodon JSON text into mastodon4j entities through the shared MstConstants.sGson. Two
 * failure policies sit side by side. Single-object methods log any Throwable and rethrow it, so a
 * parse error reaches the caller. List methods log it and return null, so their callers must treat
 * null as a failed parse. No method keeps state beyond the injected logger.
 */
package com.fennoria.mst_core

import com.google.gson.reflect.TypeToken
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Announcement
import mastodon4j.api.entity.Conversation
import mastodon4j.api.entity.DomainBlock
import mastodon4j.api.entity.Emoji
import mastodon4j.api.entity.Instance
import mastodon4j.api.entity.MstList
import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Relationship
import mastodon4j.api.entity.Status
import mastodon4j.api.entity.Tag

class MastodonObjectFactory(private val logger: MyLogger) {
    fun createUser(json: String): Account {
        // Catching Throwable means even Errors are logged before being rethrown unchanged.
        try {
            return MstConstants.sGson.fromJson(json, Account::class.java)
        } catch (e: Throwable) {
            logger.ee(e)
            throw e
        }
    }

    fun createStatus(json: String): Status {
        try {
            return MstConstants.sGson.fromJson(json, Status::class.java)
        } catch (e: Throwable) {
            logger.ee(e)
            throw e
        }
    }

    fun createConversation(json: String): Conversation {
        try {
            return MstConstants.sGson.fromJson(json, Conversation::class.java)
        } catch (e: Throwable) {
            logger.ee(e)
            throw e
        }
    }

    fun createAnnouncements(jsonText: String): List<Announcement>? {
        // Starts as null so that a caught failure falls through to returning null.
        var objectList: List<Announcement>? = null
        try {
            // An anonymous TypeToken subclass keeps the ArrayList<Announcement> element type at
            // runtime, which a plain Class object cannot express.
            val listType = object : TypeToken<ArrayList<Announcement>>() {}.type
            objectList = MstConstants.sGson.fromJson(jsonText, listType)
        } catch (e: Throwable) {
            logger.ee(e)
        }
        return objectList
    }

    fun createCustomEmojis(jsonText: String): List<Emoji>? {
        var objectList: List<Emoji>? = null
        try {
            // Same TypeToken pattern as createAnnouncements, here for lists of Emoji.
            val listType = object : TypeToken<ArrayList<Emoji>>() {}.type
            objectList = MstConstants.sGson.fromJson(jsonText, listType)
        } catch (e: Throwable) {
            logger.ee(e)
        }
        return objectList
    }

    fun createDomainBlocks(jsonText: String): List<DomainBlock>? {
        var objectList: List<DomainBlock>? = null
        try {
            val listType = object : TypeToken<ArrayList<DomainBlock>>() {}.type
            objectList = MstConstants.sGson.fromJson(jsonText, listType)
        } catch (e: Throwable) {
            logger.ee(e)
        }
        return objectList
    }

    /**
     * Like the other single-object parsers, a malformed instance document is logged and then
     * rethrown.
     */
    fun createInstance(jsonText: String): Instance {
        try {
            return MstConstants.sGson.fromJson(jsonText, Instance::class.java)
        } catch (e: Throwable) {
            logger.ee(e)
            throw e
        }
    }

    fun createMstList(json: String): MstList {
        try {
            return MstConstants.sGson.fromJson(json, MstList::class.java)
        } catch (e: Throwable) {
            logger.ee(e)
            throw e
        }
    }

    fun createNotification(json: String): Notification {
        try {
            return MstConstants.sGson.fromJson(json, Notification::class.java)
        } catch (e: Throwable) {
            logger.ee(e)
            throw e
        }
    }

    fun createRelationship(json: String): Relationship {
        try {
            return MstConstants.sGson.fromJson(json, Relationship::class.java)
        } catch (e: Throwable) {
            logger.ee(e)
            throw e
        }
    }

    /**
     * Tag lists follow the null-on-failure policy, so an unparsable response yields null rather
     * than an exception.
     */
    fun createTags(jsonText: String): List<Tag>? {
        var objectList: List<Tag>? = null
        try {
            val listType = object : TypeToken<ArrayList<Tag>>() {}.type
            objectList = MstConstants.sGson.fromJson(jsonText, listType)
        } catch (e: Throwable) {
            logger.ee(e)
        }
        return objectList
    }
}

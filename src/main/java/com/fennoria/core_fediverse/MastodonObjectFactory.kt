/*
 * Turns JSON text from a Mastodon-compatible API into mastodon4j entity objects, always through
 * the shared MstConstants.sGson instance. Each method wraps a single fromJson call and passes any
 * Throwable to logger.ee. The single-object methods then rethrow the same throwable, so the caller
 * still sees the parse failure. The four list methods instead swallow it and return null, so a
 * null list from them means the parse failed. The class holds no state beyond the logger, so its
 * methods can be called in any order.
 */
package com.fennoria.core_fediverse

import com.fennoria.mst_core.MstConstants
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
        return try {
            MstConstants.sGson.fromJson(json, Account::class.java)
        } catch (e: Throwable) {
            logger.ee(e)
            // Rethrowing the caught object unchanged keeps its original type and stack trace for
            // the caller.
            throw e
        }
    }

    fun createStatus(json: String): Status {
        return try {
            MstConstants.sGson.fromJson(json, Status::class.java)
        } catch (e: Throwable) {
            logger.ee(e)
            throw e
        }
    }

    fun createNotification(json: String): Notification {
        return try {
            MstConstants.sGson.fromJson(json, Notification::class.java)
        } catch (e: Throwable) {
            logger.ee(e)
            throw e
        }
    }

    fun createMstList(json: String): MstList {
        return try {
            MstConstants.sGson.fromJson(json, MstList::class.java)
        } catch (e: Throwable) {
            logger.ee(e)
            throw e
        }
    }

    /**
     * The anonymous TypeToken subclass keeps the full type List<Tag> available at runtime. Passing
     * only List::class.java would lose the element type to erasure, and Gson would then build
     * generic map objects instead of Tag instances.
     */
    fun createTags(jsonText: String): List<Tag>? {
        // リフレクション
        return try {
            val listType = object : TypeToken<List<Tag>>() {}.type
            MstConstants.sGson.fromJson<List<Tag>>(jsonText, listType)
        } catch (e: Throwable) {
            logger.ee(e)
            // Unlike the single-object methods, a failure here gives null rather than an
            // exception, so callers must handle a null list.
            null
        }
    }

    fun createAnnouncements(jsonText: String): List<Announcement>? {
        // リフレクション
        return try {
            val listType = object : TypeToken<List<Announcement>>() {}.type
            MstConstants.sGson.fromJson<List<Announcement>>(jsonText, listType)
        } catch (e: Throwable) {
            logger.ee(e)
            null
        }
    }

    fun createDomainBlocks(jsonText: String): List<DomainBlock>? {
        // リフレクション
        return try {
            val listType = object : TypeToken<List<DomainBlock>>() {}.type
            MstConstants.sGson.fromJson<List<DomainBlock>>(jsonText, listType)
        } catch (e: Throwable) {
            logger.ee(e)
            null
        }
    }

    fun createCustomEmojis(jsonText: String): List<Emoji>? {
        // リフレクション
        return try {
            val listType = object : TypeToken<List<Emoji>>() {}.type
            // The text "[]" yields an empty list, not null.
            MstConstants.sGson.fromJson<List<Emoji>>(jsonText, listType)
        } catch (e: Throwable) {
            logger.ee(e)
            null
        }
    }

    fun createConversation(json: String): Conversation {
        return try {
            MstConstants.sGson.fromJson(json, Conversation::class.java)
        } catch (e: Throwable) {
            logger.ee(e)
            throw e
        }
    }

    fun createInstance(jsonText: String): Instance {
        return try {
            MstConstants.sGson.fromJson(jsonText, Instance::class.java)
        } catch (e: Throwable) {
            logger.ee(e)
            throw e
        }
    }

    fun createRelationship(json: String): Relationship {
        return try {
            MstConstants.sGson.fromJson(json, Relationship::class.java)
        } catch (e: Throwable) {
            logger.ee(e)
            throw e
        }
    }
}

/*
 * Turns JSON text from a Misskey server into misskey4j entity and response objects. Each create
 * method parses its input in one step, with no state kept between calls. Every method gets its
 * Gson from the gson property and catches any Exception from parsing. It hands that exception to
 * logger.ee and rethrows it wrapped in MisskeyException, so callers only need to handle that one
 * type. Methods that return a Kotlin List pass a TypeToken instead of a class literal, so the
 * element type is kept at runtime.
 */
package com.fennoria.core_fediverse

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import jp.quasatro.util.MyLogger
import misskey4j.MisskeyException
import misskey4j.api.response.i.IFavoritesResponse
import misskey4j.api.response.meta.EmojisResponse
import misskey4j.api.response.meta.GetOnlineUsersCountResponse
import misskey4j.api.response.notes.UsersReactionsResponse
import misskey4j.entity.Announcements
import misskey4j.entity.Antenna
import misskey4j.entity.Channel
import misskey4j.entity.Clip
import misskey4j.entity.Meta
import misskey4j.entity.Note
import misskey4j.entity.Notification
import misskey4j.entity.Relation
import misskey4j.entity.Trend
import misskey4j.entity.User
import misskey4j.internal.api.AbstractResourceImpl

class MisskeyObjectFactory(private val logger: MyLogger) {
    /**
     * The getter calls AbstractResourceImpl.getGsonInstance() on every access, so parsing here
     * uses the same Gson setup as misskey4j's own resource classes.
     */
    private val gson: Gson
        get() {
            return AbstractResourceImpl.getGsonInstance()
        }

    /**
     * Expects the text to be a JSON array; a top-level object fails to parse and comes out as
     * MisskeyException.
     */
    fun createAnnouncements(jsonText: String): List<Announcements> {
        return try {
            // An anonymous TypeToken subclass keeps List<Announcements> after erasure; with a raw
            // List, Gson would build generic map elements instead of Announcements.
            val listType = object : TypeToken<List<Announcements>>() {}.type
            gson.fromJson(jsonText, listType)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createEmojis(json: String): EmojisResponse {
        return try {
            gson.fromJson(json, EmojisResponse::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createFavorite(json: String): IFavoritesResponse {
        return try {
            gson.fromJson(json, IFavoritesResponse::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createMeta(json: String): Meta {
        return try {
            gson.fromJson(json, Meta::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createMkyAntennas(jsonText: String): List<Antenna> {
        return try {
            val listType = object : TypeToken<List<Antenna>>() {}.type
            gson.fromJson(jsonText, listType)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createMkyChannels(jsonText: String): List<Channel> {
        return try {
            val listType = object : TypeToken<List<Channel>>() {}.type
            gson.fromJson(jsonText, listType)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createMkyClips(jsonText: String): List<Clip> {
        return try {
            val listType = object : TypeToken<List<Clip>>() {}.type
            gson.fromJson(jsonText, listType)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    /**
     * The return type is fully qualified because plain List in Kotlin names the collection type,
     * not the misskey4j entity.
     */
    fun createMkyList(json: String): misskey4j.entity.List {
        return try {
            gson.fromJson(json, misskey4j.entity.List::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createMkyTrends(jsonText: String): List<Trend> {
        return try {
            val listType = object : TypeToken<List<Trend>>() {}.type
            gson.fromJson(jsonText, listType)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createNote(json: String): Note {
        return try {
            gson.fromJson(json, Note::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createNotification(json: String): Notification {
        return try {
            gson.fromJson(json, Notification::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    /**
     * Parses a single JSON object, unlike the array-based create methods above.
     */
    fun createOnlineUsersCount(jsonText: String): GetOnlineUsersCountResponse {
        return try {
            gson.fromJson(jsonText, GetOnlineUsersCountResponse::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createRelation(json: String): Relation {
        return try {
            gson.fromJson(json, Relation::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createUser(json: String): User {
        return try {
            gson.fromJson(json, User::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createUserReaction(json: String): UsersReactionsResponse {
        return try {
            gson.fromJson(json, UsersReactionsResponse::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }
}

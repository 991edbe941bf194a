/*
 * Parses JSON text from a Misskey server into misskey4j entity and response objects. Every method
 * gets its Gson from AbstractResourceImpl, so parsing matches what misskey4j's own resource
 * classes do. Single objects are read by class, and arrays are read through a TypeToken so the
 * element type survives erasure. On any failure a method logs the cause through the injected
 * logger and rethrows it wrapped in MisskeyException, so callers only need to catch that one type.
 * The logger is the only state the class holds.
 */
package com.fennoria.mst_core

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
     * This is fetched on each call instead of being cached in a field, so every parse uses
     * whatever instance misskey4j returns at that moment.
     */
    private fun getGson(): Gson {
        return AbstractResourceImpl.getGsonInstance()
    }

    fun createAnnouncements(jsonText: String): List<Announcements> {
        try {
            // The anonymous TypeToken subclass records ArrayList<Announcements> as the target, so
            // Gson builds Announcements objects rather than generic maps.
            return getGson().fromJson(
                    jsonText, object : TypeToken<ArrayList<Announcements?>?>() {}.type
            )
        } catch (e: Exception) {
            logger.ee(e)
            // Wrapping keeps the original exception as the cause while presenting the library's
            // own exception type to callers.
            throw MisskeyException(e)
        }
    }

    fun createEmojis(json: String): EmojisResponse {
        try {
            return getGson().fromJson(json, EmojisResponse::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createFavorite(json: String): IFavoritesResponse {
        try {
            return getGson().fromJson(json, IFavoritesResponse::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }


    fun createMeta(json: String): Meta {
        try {
            return getGson().fromJson(json, Meta::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createMkyAntennas(jsonText: String): List<Antenna> {
        try {
            return getGson().fromJson(
                    jsonText, object : TypeToken<ArrayList<Antenna?>?>() {}.type
            )
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createMkyChannels(jsonText: String): List<Channel> {
        try {
            return getGson().fromJson(
                    jsonText, object : TypeToken<ArrayList<Channel?>?>() {}.type
            )
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createMkyClips(jsonText: String): List<Clip> {
        try {
            return getGson().fromJson(
                    jsonText, object : TypeToken<ArrayList<Clip?>?>() {}.type
            )
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    /**
     * This is written fully qualified because the bare name List means Kotlin's collection type in
     * this file.
     */
    fun createMkyList(json: String): misskey4j.entity.List {
        try {
            return getGson().fromJson(json, misskey4j.entity.List::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createMkyTrends(jsonText: String): List<Trend> {
        try {
            // The missing nullable markers make no runtime difference, because Gson sees the same
            // erased ArrayList of Trend.
            return getGson().fromJson(
                    jsonText, object : TypeToken<ArrayList<Trend>>() {}.type
            )
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createNote(json: String): Note {
        try {
            return getGson().fromJson(json, Note::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createNotification(json: String): Notification {
        try {
            return getGson().fromJson(json, Notification::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createOnlineUsersCount(jsonText: String): GetOnlineUsersCountResponse {
        try {
            return getGson().fromJson(jsonText, GetOnlineUsersCountResponse::class.java)
        } catch (e: java.lang.Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createRelation(json: String): Relation {
        try {
            return getGson().fromJson(json, Relation::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createUser(json: String): User {
        try {
            return getGson().fromJson(json, User::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }

    fun createUserReaction(json: String): UsersReactionsResponse {
        try {
            return getGson().fromJson(json, UsersReactionsResponse::class.java)
        } catch (e: Exception) {
            logger.ee(e)
            throw MisskeyException(e)
        }
    }
}

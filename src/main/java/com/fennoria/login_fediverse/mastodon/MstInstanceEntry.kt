/*
 * Gson-mapped record for one Mastodon instance in an instance list response. Every constructor
 * parameter has a default, so Kotlin generates a no-argument constructor, and fields missing from
 * the JSON keep those defaults. Equality and hashing use only `id`, so entries that differ in
 * statistics but share an id count as the same instance.
 */
package com.fennoria.login_fediverse.mastodon

import com.google.gson.annotations.SerializedName

data class MstInstanceEntry(
    @SerializedName("id")
    var id: String = "",

    @SerializedName("name")
    var name: String = "",

    @SerializedName("uptime")
    var uptime: Long = 0,

    @SerializedName("version")
    var version: String? = "",

    @SerializedName("ipv6")
    var ipv6: Boolean = false,

    @SerializedName("https_score")
    var https_score: Long = 0,

    @SerializedName("users")
    var users: Long = 0,

    @SerializedName("statuses")
    var statuses: Long = 0,

    @SerializedName("connections")
    var connections: Long = 0,

    @SerializedName("open_registrations")
    var openRegistrations: Boolean = false,

    @SerializedName("info")
    var info: MstInstanceEntryInfo? = null,

    @SerializedName("thumbnail")
    var thumbnail: String? = "",

    @SerializedName("thumbnail_proxy")
    var thumbnailProxy: String = "",

    @SerializedName("active_users")
    var active_users: Long = 0

) {
    /**
     * Compares `id` only: two entries with the same id but different `users` or `uptime` are
     * equal, so sets and `distinct()` keep just one of them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MstInstanceEntry
        if (id != other.id) return false

        return true
    }

    /**
     * Built from `id` alone, matching `equals`, so equal entries always have the same hash.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Lists every field; `info` is printed through `MstInstanceEntryInfo.toString`.
     */
    override fun toString(): String {
        return "MstInstanceEntry(" +
                "id=$id, " +
                "name=$name, " +
                "uptime=$uptime, " +
                "version=$version, " +
                "ipv6=$ipv6, " +
                "https_score=$https_score, " +
                "users=$users, " +
                "statuses=$statuses, " +
                "connections=$connections, " +
                "openRegistrations=$openRegistrations, " +
                "info=$info, " +
                "thumbnail=$thumbnail, " +
                "thumbnailProxy=$thumbnailProxy, " +
                "active_users=$active_users" +
                ")"
    }
}

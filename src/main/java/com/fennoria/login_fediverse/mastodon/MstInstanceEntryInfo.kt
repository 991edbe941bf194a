/*
 * Gson-mapped `info` object of an instance entry, holding only its short description. Equality and
 * hashing both use that single nullable field.
 */
package com.fennoria.login_fediverse.mastodon

import com.google.gson.annotations.SerializedName

data class MstInstanceEntryInfo(
    @SerializedName("short_description")
    var short_description: String? = ""
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MstInstanceEntryInfo) return false
        if (short_description != other.short_description) return false
        return true
    }

    override fun hashCode(): Int {
        // A null description hashes to 0, so two infos with null descriptions are equal and share
        // a hash.
        return short_description?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "MstInstanceEntryInfo(short_description=$short_description)"
    }
}

/*
 * Gson-mapped top-level result holding the instance list; when `instances` is missing from the
 * JSON it defaults to an empty list. Equality and hashing delegate to the list.
 */
package com.fennoria.login_fediverse.mastodon

import com.google.gson.annotations.SerializedName

data class MstInstanceListResult(
    @SerializedName("instances")
    var instances: List<MstInstanceEntry> = emptyList()
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MstInstanceListResult) return false
        // List equality compares elements in order with `MstInstanceEntry.equals`, so results with
        // the same ids in the same order are equal even if their statistics differ.
        if (instances != other.instances) return false
        return true
    }

    override fun hashCode(): Int {
        return instances.hashCode()
    }

    override fun toString(): String {
        return "MstInstanceListResult(instances=$instances)"
    }
}

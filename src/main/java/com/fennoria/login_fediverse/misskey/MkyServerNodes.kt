/*
 * Wraps the "nodes" JSON array; the list stays null when absent.
 */
package com.fennoria.login_fediverse.misskey

import com.google.gson.annotations.SerializedName

data class MkyServerNodes (
        @SerializedName("nodes")
        var nodes: List<MkyServerNode>? = null
)

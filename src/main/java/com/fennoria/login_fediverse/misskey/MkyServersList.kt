/*
 * Root of the parsed JSON, shaped as {"data": {"nodes": [...]}}.
 */
package com.fennoria.login_fediverse.misskey

import com.google.gson.annotations.SerializedName

data class MkyServersList (
        @SerializedName("data")
        var data: MkyServerNodes? = null
)

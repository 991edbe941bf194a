/*
 * Bundles the inputs of one image load; the last two fields have defaults and can be reassigned.
 */
package com.fennoria.shared_api

import android.content.Context

data class ImageLoadTaskConfig(
    val context: Context,
    val imageUrl: String,
    val shrinkedImageSize:Int,
    val delayLoadMsec: Int,
    var inscribeCutMode: Boolean = false,
    var perfLogEventTitle: String = "",
)

/*
 * Link preview data with an optional thumbnail URL.
 */
package com.fennoria.shared_core.universal_post

data class UniversalCard(
    val url: String,
    val title: String,
    val description: String,
    val thumbnailUrl: String?,
)

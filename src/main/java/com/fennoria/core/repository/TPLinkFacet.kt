package com.fennoria.core.repository

/**
 * The link card of a post: the page's URL and what its Open Graph tags (or title tag) say.
 */
data class TPLinkFacet(
    val url: String,
    val title: String,
    val description: String?,
    val thumbnail: String?,
) {
    val uri: String
        get() = url
}

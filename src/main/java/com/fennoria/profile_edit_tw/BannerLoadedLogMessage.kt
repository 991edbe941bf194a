/*
 * Builds a banner-load log line from URL and size only when invoked.
 */
package com.fennoria.profile_edit_tw

internal class BannerLoadedLogMessage(
    private val bannerUrl: String,
    private val w: Int,
    private val h: Int
) : () -> String {
    override fun invoke() = "loaded banner image: url[$bannerUrl], actual-size[$w, $h]"
}

/*
 * Uploads the given file as the profile banner through the client's v1 API with
 * updateProfileBanner.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.core_tw.util.getV1
import java.io.File
import twitter4j.Twitter

fun updateBannerImage(twitter: Twitter, file: File) {
    val v1Twitter = twitter.getV1()
    v1Twitter.updateProfileBanner(file)
}

/*
 * Uploads the given file as the client's profile banner through the v1 API.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.core_tw.util.v1
import java.io.File
import twitter4j.Twitter

private suspend fun uploadBanner(twitter: Twitter, file: File) {
    twitter.v1.updateProfileBanner(file)
}

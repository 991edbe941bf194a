/*
 * Removes the profile banner by calling removeProfileBanner on the given client's v1 API.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.core_tw.util.getV1
import twitter4j.Twitter

fun removeBannerImage(twitter: Twitter) {
    val v1Twitter = twitter.getV1()
    v1Twitter.removeProfileBanner()
}

/*
 * Removes the profile banner of the given client's account through the v1 API.
 */
package com.fennoria.profile_edit_tw

import com.fennoria.core_tw.util.v1
import twitter4j.Twitter

private suspend fun removeBanner(twitter: Twitter) {
    twitter.v1.removeProfileBanner()
}

/*
 * Picks a twitter4j profile image URL for a ProfileImage by thumbnail quality, returning null when
 * there is no user.
 */
package com.fennoria.core_tw

import com.fennoria.domain.ProfileImage
import twitter4j.User

fun ProfileImage.getUrl(user: User?, thumbnailQuality: ProfileImage.ThumbnailQuality?): String? {
    if (user == null) return null
    // A null quality falls through to else and gets the 400x400 URL, the same as ORIGINAL.
    return when (thumbnailQuality) {
        ProfileImage.ThumbnailQuality.NORMAL -> user.profileImageURLHttps
        ProfileImage.ThumbnailQuality.BIGGER -> user.biggerProfileImageURLHttps
        ProfileImage.ThumbnailQuality.ORIGINAL -> user.get400x400ProfileImageURLHttps()
        else -> user.get400x400ProfileImageURLHttps()
    }
}
fun ProfileImage.getUrlByQualitySetting(user: User?): String? {
    return getUrl(user, _thumbnailQuality)
}

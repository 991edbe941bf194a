/*
 * Holds a user's id, names, acct, custom emojis, avatar and banner URLs, service type and a
 * function producing a URL for an InstanceName.
 */
package com.fennoria.domain

data class UserWrap(
    val id: String,
    val name: String,
    val screenName: String, // UserShortcode
    val acct: String, // User@host
    val emojis: List<TPEmoji>,
    val avatarUrl: String?,
    val avatarUrlOriginal: String?, // avatarUrlのサイズがリサイズされた場合、リサイズ前のURL
    val bannerUrl: String?,
    val urlGetter: (InstanceName) -> String,
    val serviceType: ServiceType
) {
    /**
     * Uses acct rather than screenName, keeping the user@host form, paired with the given
     * instance.
     */
    fun fullAcctAsScreenNameWIN(instanceName: InstanceName):ScreenNameWIN {
        return ScreenNameWIN(ScreenName(acct),instanceName)
    }
}

/*
 * Adapts mastodon4j entities to the app's own types and display text. Extension properties turn
 * accounts, emojis, emoji reactions and visibilities into UserWrap, TPEmoji and MkyVisibilityType
 * values, and the count properties give "-" when the account hides that count. Each instance-info
 * function builds a fresh MstInstanceInfoRepository for the given instance and delegates to it, so
 * no repository is kept between calls.
 */
package com.fennoria.core_fediverse

import com.fennoria.shared_core.util.Mastodon4jUtil

import com.fennoria.shared_core.repository.MstInstanceInfoRepository
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPEmoji
import com.fennoria.domain.UserWrap
import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.domain_fediverse.displayNameOrUserName
import com.fennoria.domain_fediverse.screenName
import com.fennoria.shared_core.TextFormatUtil
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Emoji
import mastodon4j.api.entity.EmojiReaction
import mastodon4j.api.entity.Instance
import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Status
import java.util.Date

val Notification.createdAtAsDate: Date?
    get() = Mastodon4jUtil.parseDate(createdAt)

/**
 * Only an explicit true hide flag yields "-"; when otherSettings is null or the flag is false or
 * null, the formatted count is shown. The two getters below follow the same rule.
 */
val Account.followersCountOrHideBar: CharSequence
    get() = if (otherSettings?.hideFollowersCount == true) "-" else TextFormatUtil.formatCountText(followersCount)

val Account.followingCountOrHideBar: CharSequence
    get() = if (otherSettings?.hideFollowingCount == true) "-" else TextFormatUtil.formatCountText(followingCount)

val Account.statusesCountOrHideBar: CharSequence
    get() = if (otherSettings?.hideStatusesCount == true) "-" else TextFormatUtil.formatCountText(statusesCount)


/**
 * The mapping is many-to-one: Unlisted and PublicUnlisted both become Home, and Direct and
 * Personal both become Specified, so the original visibility cannot be recovered from the result.
 */
val Status.Visibility.toMkyVisibility: MkyVisibilityType
    get() {
        return when (this) {
            Status.Visibility.Public -> MkyVisibilityType.Public
            Status.Visibility.Unlisted -> MkyVisibilityType.Home
            Status.Visibility.Private -> MkyVisibilityType.Followers
            Status.Visibility.Direct -> MkyVisibilityType.Specified
            Status.Visibility.PublicUnlisted -> MkyVisibilityType.Home
            Status.Visibility.Personal -> MkyVisibilityType.Specified
        }
    }


val Emoji.toTPEmoji: TPEmoji
    get() = TPEmoji(
        shortcode,
        null,
        staticUrl = staticUrl,
        url = url,
        visibleInPicker = visibleInPicker,
        width = width,
        height = height,
        category = category,
        _aliases = aliases,
    )

/**
 * The avatar URL fills both avatar slots, and url is passed as a lambda, so it is read when the
 * lambda is invoked rather than at construction.
 */
val Account.toUserWrap: UserWrap
    get() = UserWrap(
        id,
        displayNameOrUserName,
        screenName,
        acct,
        emojis.map { it.toTPEmoji },
        avatar,
        avatar,
        header,
        { url },
        ServiceType.Mastodon
    )


// インスタンス情報（ファイル・例外を投げない）
suspend fun loadMstInstanceInfoFromFileOrNull(instanceName: InstanceName, logger: MyLogger): Instance? {
    return MstInstanceInfoRepository(logger, instanceName).loadFromFileOrNull()
}

// インスタンス情報（非同期・例外を投げない）
suspend fun loadMstInstanceInfoAsyncOrNull(instanceName: InstanceName, logger: MyLogger, forceRefresh: Boolean): Instance? {
    return MstInstanceInfoRepository(logger, instanceName).loadAsyncOrNull(forceRefresh)
}

// インスタンス情報（非同期・例外を投げる）
suspend fun loadMstInstanceInfoAsyncOrThrow(instanceName: InstanceName, logger: MyLogger, forceRefresh: Boolean): Instance {
    // Unlike the two OrNull variants above, failures from loadAsync propagate to the caller.
    return MstInstanceInfoRepository(logger, instanceName).loadAsync(forceRefresh)
}


/**
 * Missing URLs become empty strings, and reactions are always marked as not visible in the picker
 * and have no category.
 */
val EmojiReaction.toTPEmoji: TPEmoji
    get() {
        return TPEmoji(
            name,
            domain,
            staticUrl = staticUrl ?: "",
            url = url ?: "",
            width = width,
            height = height,
            visibleInPicker = false,
            category = null
        )

    }

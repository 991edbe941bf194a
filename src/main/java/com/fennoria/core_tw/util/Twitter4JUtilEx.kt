/*
 * Kotlin extensions that adapt twitter4j objects to the app's own types and helpers, without
 * keeping any state of their own. The text helpers hand a status to Twitter4JUtil. The three
 * pager-guess functions classify a page request by which of its two ids holds the -1 sentinel. The
 * converters map MediaEntity and User into RenderMediaEntity, UserWrap and TwUserInfo. The Twitter
 * extensions expose v1 resources and decide DM and v2 API availability from the instance's
 * consumer key.
 */
package com.fennoria.core_tw.util

import com.fennoria.shared_core.util.TwitterUrlUtil

import com.fennoria.shared_core.util.Twitter4JUtil

import com.fennoria.core_tw.getUrl
import com.fennoria.core_tw.getUrlByQualitySetting
import com.fennoria.db_api.model.TwUserInfo
import com.fennoria.domain.ModernPager
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.UserWrap
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.SharedUtil
import twitter4j.DirectMessage
import twitter4j.EntitySupport
import twitter4j.MediaEntity
import twitter4j.Paging
import twitter4j.Query
import twitter4j.Status
import twitter4j.Tweet
import twitter4j.Twitter
import twitter4j.User
import twitter4j.api.V1Resources
import twitter4j.v1Resources

/**
 * Passes true to the shared helper, while getExpandedText below passes false, so the two results
 * differ only in that flag.
 */
fun Status.getDisplayText(): String {
    return Twitter4JUtil.getStatusTextWithExpandedURLs(this, true)
}

fun Status.getExpandedText(): String {
    return Twitter4JUtil.getStatusTextWithExpandedURLs(this, false)
}

/**
 * A value of -1 means the id is unset. For example, untilId -1 with sinceId 500 gives
 * InitialOrFollowing, untilId 900 with sinceId -1 gives PreviousOrGap, and both set gives Unknown.
 * The first two branches return the same type, so any request without an upper bound counts as
 * initial or following.
 */
fun ModernPager.getGuessPagerType(): PagerType {
    return when {
        untilId == -1L && sinceId == -1L -> PagerType.InitialOrFollowing
        untilId == -1L && sinceId != -1L -> PagerType.InitialOrFollowing
        untilId != -1L && sinceId == -1L -> PagerType.PreviousOrGap
        else -> PagerType.Unknown
    }
}

/**
 * Follows the same rule as the ModernPager version, with maxId in the role of untilId. The Query
 * version repeats it again, so a change to the rule has to be made in all three.
 */
fun Paging.getGuessPagerType(): PagerType {
    return when {
        maxId == -1L && sinceId == -1L -> PagerType.InitialOrFollowing
        maxId == -1L && sinceId != -1L -> PagerType.InitialOrFollowing
        maxId != -1L && sinceId == -1L -> PagerType.PreviousOrGap
        else -> PagerType.Unknown
    }
}

fun Query.getGuessPagerType(): PagerType {
    return when {
        this.maxId == -1L && this.sinceId == -1L -> PagerType.InitialOrFollowing
        this.maxId == -1L && this.sinceId != -1L -> PagerType.InitialOrFollowing
        this.maxId != -1L && this.sinceId == -1L -> PagerType.PreviousOrGap
        else -> PagerType.Unknown
    }
}

/**
 * Only Status and DirectMessage give a real id here. Any other EntitySupport yields -1L, so
 * callers must read -1L as no id.
 */
fun EntitySupport.getId(): Long {
    return when (this) {
        is Status -> {
            this.id
        }
        is DirectMessage -> {
            this.id
        }
        else -> {
            -1L
        }
    }
}

///////////////////////////////////////////////////////////////////////////
// MediaEntity

fun MediaEntity.getToRenderMediaEntity(): RenderMediaEntity {
    // resize が 100 のサイズを LARGE → MEDIUM → SMALL の順に探し、なければ THUMB を使う
    val sizes = this.sizes
    // If the chosen entry is missing from the map, as when no size matched and THUMB is absent
    // too, the let below is skipped and size ends up null instead of failing.
    val thumbSize = when {
        sizes[MediaEntity.Size.LARGE]?.resize == 100 -> sizes[MediaEntity.Size.LARGE]
        sizes[MediaEntity.Size.MEDIUM]?.resize == 100 -> sizes[MediaEntity.Size.MEDIUM]
        sizes[MediaEntity.Size.SMALL]?.resize == 100 -> sizes[MediaEntity.Size.SMALL]
        else -> {
            sizes[MediaEntity.Size.THUMB]
        }
    }?.let { size ->
        RenderMediaEntity.Size(
            size.width,
            size.height,
        )
    }
    // url and thumbnailUrl both take mediaURLHttps; alt text, blurhash and sensitivity stay null here.
    return RenderMediaEntity(
        url = this.mediaURLHttps,
        thumbnailUrl = this.mediaURLHttps,
        type = RenderMediaEntity.Type.fromString(this.type),
        size = thumbSize,
        extAltText = null,
        blurhash = null,
        sensitive = null,
    )
}
///////////////////////////////////////////////////////////////////////////
// Status

fun Status.headingText(maxLength: Int = 10): String {
    // maxLength defaults to 10, and the Tweet overload below uses the same helper and the same
    // default.
    return Twitter4JUtil.getHeadingText(this, maxLength)
}

///////////////////////////////////////////////////////////////////////////
// Tweet

fun Tweet.headingText(maxLength: Int = 10): String {
    return Twitter4JUtil.getHeadingText(this, maxLength)
}

///////////////////////////////////////////////////////////////////////////
// User

fun User.getToUserWrap(): UserWrap {
    // acct just repeats screenName. The banner falls back to the iPad retina URL when
    // the 1500x500 one is null. The profile URL is built only when the lambda is called.
    return UserWrap(
        id = this.id.toString(),
        name = this.name,
        screenName = this.screenName,
        acct = this.screenName,
        emojis = emptyList(),
        avatarUrl = ProfileImage.getUrlByQualitySetting(this),
        avatarUrlOriginal = ProfileImage.getUrl(this, ProfileImage.ThumbnailQuality.ORIGINAL),
        bannerUrl = this.profileBanner1500x500URL ?: this.profileBannerIPadRetinaURL,
        urlGetter = { TwitterUrlUtil.createTwitterUserUrl(this.screenName) },
        serviceType = ServiceType.Twitter,
    )
}

/**
 * Unlike getToUserWrap, this stores only the avatar URL picked by the quality setting, not the
 * original-size one.
 */
fun User.getToTwUserInfo(): TwUserInfo {
    // lastMentionedAt is always 0, and updatedAt is stamped with the time of this conversion.
    return TwUserInfo(
        userId = this.id.toString(),
        screenName = ScreenName(screenName),
        name = this.name,
        profileUrl = ProfileImage.getUrlByQualitySetting(this),
        lastMentionedAt = 0,
        createdAt = this.createdAt?.time ?: System.currentTimeMillis(), // createdAt が無い場合は現在時刻で補う
        updatedAt = System.currentTimeMillis(),
    )
}

///////////////////////////////////////////////////////////////////////////
// Twitter

val Twitter.v1: V1Resources
    get() {
        // Exposed as a property, whereas getV1() at the end of the file returns the instance
        // itself.
        return this.v1Resources()
    }

/**
 * Availability is decided per consumer key in this instance's configuration by the flavor
 * constants. isEnableV2APIKey applies the same lookup for the v2 API.
 */
val Twitter.isEnableDMAPIKey: Boolean
    get() {
        val flavorConstants = SharedUtil.flavorConstants
        return flavorConstants.isEnableDMAPI(this.configuration.oAuthConsumerKey)
    }

val Twitter.isEnableV2APIKey: Boolean
    get() {
        val flavorConstants = SharedUtil.flavorConstants
        return flavorConstants.isEnableV2API(this.configuration.oAuthConsumerKey)
    }

/**
 * The v1.1 API of an instance: with twitter4j 4.0 the Twitter instance itself is that API.
 */
fun Twitter.getV1(): Twitter = this

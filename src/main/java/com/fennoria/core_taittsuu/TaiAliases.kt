package com.fennoria.core_taittsuu

import com.fennoria.domain.AccountId
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.UserWrap
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.universal_post.IconResOrUrl
import com.fennoria.shared_core.universal_post.UniversalPost
import com.fennoria.shared_core.universal_post.UniversalUser

import brisatro.entity.TaiMedia
import brisatro.entity.TaiProfile
import brisatro.entity.TaiStatus
import brisatro.entity.TaiUser

/**
 * userIdLong holds the numeric id as a string. Both icon URLs use the same image path or default
 * icon.
 */
val TaiProfile.toUserWrap: UserWrap
    get() {
        return UserWrap(
            userIdLong = this.id.toString(),
            name = this.name,
            screenName = this.screenName,
            friendshipScreenName = this.screenName,
            descriptionEntities = listOf(),
            iconUrl = this.imagePathOrDefaultIconUrl,
            biggerIconUrl = this.imagePathOrDefaultIconUrl,
            originalIconUrl = null,
            fullIconUrl = { this.profileUrl },
            serviceType = ServiceType.Taittsuu
        )
    }

/**
 * Only type "video" maps to Video. Any other or unknown type is shown as Photo, with the same url
 * in both URL slots.
 */
fun TaiMedia.toRenderMediaEntity(): RenderMediaEntity {
    return if (this.type == "video") {
        RenderMediaEntity(this.url, this.url, RenderMediaEntity.Type.Video, null, null, null, null)
    } else {
        RenderMediaEntity(this.url, this.url, RenderMediaEntity.Type.Photo, null, null, null, null)
    }
}

/**
 * Fav and retweet state are always false here. Quote, media info and mention fields are left
 * empty.
 */
fun TaiStatus.toUniversalPost(myAccountId: AccountId): UniversalPost {
    // isMyTweet compares numeric ids. The user color is keyed by the taittsuu instance name plus
    // user id, so one user always gets the same color.
    return UniversalPost(
        statusId = this.id.toString(),
        user = UniversalUser(
            name = this.userName,
            screenName = this.userScreenname,
            iconObject = IconResOrUrl.IconUrl(this.imagePathOrDefaultIconUrl),
            userColor = ColorLabel.getUserColor(InstanceName.taittsuu, this.userId.toString())
        ),
        displayText = this.content,
        createdAt = this.createdAtAsDate,
        renderMediaEntityList = this.media.map { it.toRenderMediaEntity() },
        mediaInfoMap = null,
        quotedTweetPair = null,
        isMyTweet = this.userId == myAccountId.valueAsLong,
        isFaved = false,
        isRetweeted = false,
        retweetedBy = "リタイーツ by ",
        miniMentionsText = null,
        miniMentionsDeepLevel = 0
    )
}

/**
 * This mapping is identical to TaiProfile.toUserWrap, so keep the two in step.
 */
val TaiUser.toUserWrap: UserWrap
    get() {
        return UserWrap(
            userIdLong = this.id.toString(),
            name = this.name,
            screenName = this.screenName,
            friendshipScreenName = this.screenName,
            descriptionEntities = listOf(),
            iconUrl = this.imagePathOrDefaultIconUrl,
            biggerIconUrl = this.imagePathOrDefaultIconUrl,
            originalIconUrl = null,
            fullIconUrl = { this.profileUrl },
            serviceType = ServiceType.Taittsuu
        )
    }

/*
 * Converts Taittsuu entities into the app's shared models: profiles and users become UserWrap,
 * media items become RenderMediaEntity, and statuses become UniversalPost. Fields that Taittsuu
 * has no counterpart for are filled with fixed values, such as an empty emoji list and a null
 * banner. The post mapping converts each attached media item through toRenderMediaEntity.
 */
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
 * This is a computed property, so every read builds a new UserWrap.
 */
val TaiProfile.toUserWrap: UserWrap
    get() {
        // acct repeats screenName, and the original and thumbnail avatar share one URL. profileUrl
        // is read only when urlGetter is invoked.
        return UserWrap(
            id = this.id.toString(),
            name = this.name,
            screenName = this.screenName,
            acct = this.screenName,
            emojis = listOf(),
            avatarUrl = this.imagePathOrDefaultIconUrl,
            avatarUrlOriginal = this.imagePathOrDefaultIconUrl,
            bannerUrl = null,
            urlGetter = { this.profileUrl },
            serviceType = ServiceType.Taittsuu
        )
    }

fun TaiMedia.toRenderMediaEntity(): RenderMediaEntity {
    // Only the exact string "video" gives a Video entity. Any other type, including an unknown
    // one, renders as a Photo.
    return if (this.type == "video") {
        // The same url serves as both the preview and the full-size address. The last four fields
        // stay null.
        RenderMediaEntity(this.url, this.url, RenderMediaEntity.Type.Video, null, null, null, null)
    } else {
        RenderMediaEntity(this.url, this.url, RenderMediaEntity.Type.Photo, null, null, null, null)
    }
}

/**
 * Quote, reply and mention fields are left empty.
 */
fun TaiStatus.toUniversalPost(myAccountId: AccountId): UniversalPost {
    // isMyPost compares numeric ids. The user color is keyed by the taittsuu instance name plus
    // user id, so one user always gets the same color.
    return UniversalPost(
        id = this.id.toString(),
        user = UniversalUser(
            name = this.userName,
            screenName = this.userScreenname,
            icon = IconResOrUrl.IconUrl(this.imagePathOrDefaultIconUrl),
            userColor = ColorLabel.getUserColor(InstanceName.taittsuu, this.userId.toString())
        ),
        text = this.content,
        date = this.createdAtAsDate,
        mediaEntities = this.media.map { it.toRenderMediaEntity() },
        quotedPost = null,
        isMyPost = this.userId == myAccountId.valueAsLong,
        isReplyToMe = false,
        isMentionToMe = false,
        repostedByPrefix = "リタイーツ by ",
    )
}

/**
 * Has the same field layout as TaiProfile.toUserWrap, so a change to one mapping should be made in
 * both.
 */
val TaiUser.toUserWrap: UserWrap
    get() {
        return UserWrap(
            id = this.id.toString(),
            name = this.name,
            screenName = this.screenName,
            acct = this.screenName,
            emojis = listOf(),
            avatarUrl = this.imagePathOrDefaultIconUrl,
            avatarUrlOriginal = this.imagePathOrDefaultIconUrl,
            bannerUrl = null,
            urlGetter = { this.profileUrl },
            serviceType = ServiceType.Taittsuu
        )
    }

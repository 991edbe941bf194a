/*
 * Adapts kbsky Bluesky models to the app's own types and supplies small helpers for dates,
 * bsky.app URLs, shortened handles and chat rules. Dates all go through BsDateParser, and handles
 * are shortened by removing the InstanceName.bsky_social suffix. The list-data properties resolve
 * an id to a model through BlueskyDBCache. For statuses and notifications, a cache miss falls back
 * to rawDataRepository and the parsed result goes back into the cache. toUniversalPost combines
 * most of the other helpers: it resolves embeds, the quoted post, the author, the reply prefix,
 * media and ownership flags into one UniversalPost.
 */
package com.fennoria.core_bsky

import com.fennoria.domain.AccountId
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.domain.RowType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.UserWrap
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.domain_bsky.BsPager
import com.fennoria.domain_bsky.getToFeedPost
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.universal_post.IconResOrUrl
import com.fennoria.shared_core.universal_post.UniversalCard
import com.fennoria.shared_core.universal_post.UniversalPost
import com.fennoria.shared_core.universal_post.UniversalUser
import com.fennoria.shared_core.util.PagerType

import java.util.Date

import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsLabelersPref
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsPreferencesUnion
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewDetailed
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedExternalViewExternal
import work.socialhub.kbsky.model.app.bsky.embed.EmbedImagesView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordViewRecord
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordViewUnion
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordWithMediaView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedVideoView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsGeneratorView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsConvoView
import work.socialhub.kbsky.model.chat.bsky.convo.ConvoDefsMessageUnion

/**
 * Wraps a bare record into a post view with zero counts, indexedAt set to the record's createdAt,
 * and a null viewer. As a result, getLikedByMe and getRepostedByMe on the result return false, and
 * no embed is set.
 */
fun FeedPost.toBsPost(uri: String?, cid: String?, author: ActorDefsProfileViewBasic): FeedDefsPostView {
    val item = FeedDefsPostView()
    item.uri = uri
    item.cid = cid

    item.author = author
    item.record = this
    item.replyCount = 0
    item.repostCount = 0
    item.likeCount = 0
    item.indexedAt = this.createdAt
    item.viewer = null
    return item
}

fun NotificationListNotificationsNotification.getIndexedAtAsDate() = BsDateParser.parseDate(this.indexedAt)

/**
 * Takes the sent time from a live message, or from a deleted message if that is what it holds; if
 * neither is present, null goes to the parser.
 */
fun ConvoDefsMessageUnion.getSentAtAsDate(): Date? {
    val sentAt = (this.asMessageView?.sentAt ?: this.asDeletedMessageView?.sentAt)
    return BsDateParser.parseDate(sentAt)
}

/**
 * Uses the last message's sent time rather than a creation time. It gets null when there is no
 * last message or when the last message is a deleted one.
 */
fun ConvoDefsConvoView.getCreatedAtAsDate(): Date? {
    val sentAt = this.lastMessage?.asMessageView?.sentAt
    return BsDateParser.parseDate(sentAt)
}

fun ConvoDefsConvoView.getUrl(): String {
    val convoView = this.id
    return "https://bsky.app/messages/$convoView"
}

/**
 * Returns the first member whose did differs from the owner's, or null when every member is the
 * owner.
 */
fun ConvoDefsConvoView.otherMember(ownerDid: String): work.socialhub.kbsky.model.chat.bsky.actor.ActorDefsProfileViewBasic? {
    return members.firstOrNull { it.did != ownerDid }
}

/**
 * Each read builds a new instance with an empty did, handle and avatar, so callers never share or
 * mutate a single object.
 */
val bsChatDeletedUser: work.socialhub.kbsky.model.chat.bsky.actor.ActorDefsProfileViewBasic
    get() {
        val user = work.socialhub.kbsky.model.chat.bsky.actor.ActorDefsProfileViewBasic()
        user.did = ""
        user.handle = ""
        user.displayName = "Deleted User"
        user.avatar = ""
        user.viewer = null
        return user
    }

/**
 * Copies only five fields; associated and labels stay unset, so isChatSendable on the result falls
 * back to the "following" rule.
 */
val work.socialhub.kbsky.model.chat.bsky.actor.ActorDefsProfileViewBasic.toUserBasic: ActorDefsProfileViewBasic
    get() {
        val basic = ActorDefsProfileViewBasic()
        basic.did = this.did
        basic.handle = this.handle
        basic.displayName = this.displayName
        basic.avatar = this.avatar
        basic.viewer = this.viewer
        return basic
    }

/**
 * Reads the creation time only when the record is a FeedPost; any other record type gives null.
 */
fun FeedDefsPostView.getCreatedAtAsDate(): Date? {
    val post = record as? FeedPost
    return BsDateParser.parseDate(post?.createdAt)
}

fun FeedDefsPostView.getIndexedAtAsDate() = BsDateParser.parseDate(this.indexedAt)

fun FeedPost.getCreatedAtAsDate(): Date? = BsDateParser.parseDate(this.createdAt)

fun ActorDefsProfileViewDetailed.getCreatedAtAsDate(): Date? = BsDateParser.parseDate(this.createdAt)

/**
 * Uses only the first labelers preference. It returns null when no such preference exists, which
 * differs from an empty list for a preference with no labelers.
 */
fun List<ActorDefsPreferencesUnion>.gatherLabelers(): List<String>? {
    val labelerPrefs = this.firstOrNull { it is ActorDefsLabelersPref }
    return (labelerPrefs as? ActorDefsLabelersPref)?.labelers?.map { it.did }
}

@Suppress("unused")
val BsStatusListData.status: FeedDefsFeedViewPost?
    get() {
        // Checks the cache first, then the database. A row that is found is parsed and cached, so
        // the next read hits the cache. A missing row caches nothing, so every later miss queries
        // the database again.
        return BlueskyDBCache.sBsKeyToStatusCache.get(id) ?: run {
            // 存在しない場合はDBから読み込んでみる
            val logger = MyLogger("")
            logger.dd { "load from db[$id], caller: ${MyLog.callerMethodName}" }
            val statusJson = Bsky4JUtil.rawDataRepository.loadJsonOf(id, RowType.BS_STATUS)
            if (statusJson != null) {
                val factory = BlueskyObjectFactory(logger)
                val status = factory.createStatus(statusJson)
                BlueskyDBCache.sBsKeyToStatusCache.put(id, status)
                return status
            }
            null
        }
    }

val BsNotificationListData.notification: NotificationListNotificationsNotification?
    get() {
        // Same cache-then-database path as status, but for notification rows.
        return BlueskyDBCache.sBsNotificationCache.get(id) ?: run {
            // 存在しない場合はDBから読み込んでみる
            val logger = MyLogger("")
            logger.dd { "load from db[$id], caller: ${MyLog.callerMethodName}" }
            val json = Bsky4JUtil.rawDataRepository.loadJsonOf(id, RowType.BS_NOTIFICATION)
            if (json != null) {
                val factory = BlueskyObjectFactory(logger)
                val status = factory.createNotification(json)
                BlueskyDBCache.sBsNotificationCache.put(id, status)
                return status
            }
            null
        }
    }

@Suppress("unused")
val BsUserListData.user: ActorDefsProfileView?
    get() = BlueskyDBCache.sDidToUserCache.get(id)

@Suppress("unused")
val BsFeedListData.feed: BsFeed?
    get() = BlueskyDBCache.sBsFeedCache.get(id)

/**
 * Compares the raw reason string with each enum value; any other string, or null, maps to Unknown.
 */
fun NotificationListNotificationsNotification.getReasonType(): BsNotificationReasonType {
    return when (this.reason) {
        BsNotificationReasonType.Like.value -> BsNotificationReasonType.Like
        BsNotificationReasonType.Repost.value -> BsNotificationReasonType.Repost
        BsNotificationReasonType.Follow.value -> BsNotificationReasonType.Follow
        BsNotificationReasonType.Mention.value -> BsNotificationReasonType.Mention
        BsNotificationReasonType.Reply.value -> BsNotificationReasonType.Reply
        BsNotificationReasonType.Quote.value -> BsNotificationReasonType.Quote
        else -> BsNotificationReasonType.Unknown
    }
}

fun EmbedExternalViewExternal.getToUniversalCard(): UniversalCard {
    return UniversalCard(
        url = uri,
        title = title,
        description = description,
        thumbnailUrl = thumb
    )
}

/**
 * With no cursor the pager is for the first or a following page; any cursor means paging back or
 * filling a gap.
 */
val BsPager.guessPagerType: PagerType
    get() {
        return if (cursor == null) {
            PagerType.InitialOrFollowing
        } else {
            PagerType.PreviousOrGap
        }
    }

/**
 * A non-null repost reference in viewer means the viewing account reposted the post; a null viewer
 * reads as false.
 */
fun FeedDefsPostView.getRepostedByMe(): Boolean {
    return this.viewer?.repost != null
}

fun FeedDefsPostView.getLikedByMe(): Boolean {
    return this.viewer?.like != null
}

/**
 * With default domain D, "alice.D" becomes "alice". D itself lacks the leading dot and is kept,
 * and "alice.example.com" is kept as is.
 */
fun getHandleWithoutDefaultDomain(handle: String): String {
    val rawValue = InstanceName.bsky_social.rawValue
    if (handle.endsWith(".$rawValue")) {
        return handle.substring(0, handle.length - ".$rawValue".length)
    }
    return handle
}

fun ActorDefsProfileViewBasic.getHandleWithoutDefaultDomain(): String = getHandleWithoutDefaultDomain(handle)

fun ActorDefsProfileViewDetailed.getHandleWithoutDefaultDomain(): String = getHandleWithoutDefaultDomain(handle)

fun ActorDefsProfileViewBasic.getDisplayNameOrHandle(): String {
    // The check excludes null before the !!, and an empty name also falls back to the shortened
    // handle.
    return if (!displayName.isNullOrEmpty()) {
        displayName!!
    } else {
        getHandleWithoutDefaultDomain()
    }
}

fun ActorDefsProfileViewDetailed.getDisplayNameOrHandle(): String {
    return if (!displayName.isNullOrEmpty()) {
        displayName!!
    } else {
        getHandleWithoutDefaultDomain()
    }
}

fun ActorDefsProfileViewBasic.getScreenNameWIN(): ScreenNameWIN =
    ScreenNameWIN.of(handle, InstanceName.bsky_social.rawValue)

fun ActorDefsProfileViewDetailed.getScreenNameWIN(): ScreenNameWIN =
    ScreenNameWIN.of(handle, InstanceName.bsky_social.rawValue)

/**
 * Any dot counts as already having a domain: "alice" with "x.org" gives "alice.x.org", while
 * "alice.example.com" is returned unchanged.
 */
fun ScreenName.withDefaultDomain(domain: String): String {
    return if (rawValue.contains(".")) rawValue else "$rawValue.$domain"
}

// the chat is open to followers only unless the author set otherwise
val ActorDefsProfileViewBasic.isChatSendable: Boolean
    get() {
        // "following" lets the viewer chat only when this user follows them, which shows as a
        // non-empty followedBy; unrecognised settings deny.
        return when (associated?.chat?.allowIncoming ?: "following") {
            "all" -> true
            "none" -> false
            "following" -> !viewer?.followedBy.isNullOrEmpty()
            else -> false
        }
    }

/**
 * Unlike the other copies, this one also carries associated and labels, so isChatSendable sees the
 * real chat setting.
 */
val ActorDefsProfileViewDetailed.toBsUserBasic: ActorDefsProfileViewBasic
    get() {
        val basic = ActorDefsProfileViewBasic()
        basic.did = this.did
        basic.handle = this.handle
        basic.displayName = this.displayName
        basic.avatar = this.avatar
        basic.viewer = this.viewer
        basic.associated = this.associated
        basic.labels = this.labels
        return basic
    }

val ActorDefsProfileView.toUserBasic: ActorDefsProfileViewBasic
    get() {
        val basic = ActorDefsProfileViewBasic()
        basic.did = this.did
        basic.handle = this.handle
        basic.displayName = this.displayName
        basic.avatar = this.avatar
        basic.associated = this.associated
        basic.viewer = this.viewer
        return basic
    }

fun FeedDefsFeedViewPost.getUrl(): String {
    val postId = post.uri?.substringAfterLast("/")
    return "https://bsky.app/profile/${post.author?.handle}/post/$postId"
}

/**
 * Builds the same link with the author's did in place of the handle.
 */
fun FeedDefsFeedViewPost.getUrlWithDid(): String {
    val postId = post.uri?.substringAfterLast("/")
    return "https://bsky.app/profile/${post.author?.did}/post/$postId"
}

fun FeedDefsPostView.getUrl(): String {
    val postId = uri?.substringAfterLast("/")
    return "https://bsky.app/profile/${author?.handle}/post/$postId"
}

fun FeedDefsPostView.headingText(length: Int = 15): String {
    // Newlines become a literal backslash-n so the heading stays on one line; records that are not
    // a FeedPost give "".
    val text = record?.asFeedPost?.text?.replace("\n", "\\n") ?: return ""
    return TkUtil.getHeadingTextWithDots(text, length)
}

fun FeedDefsFeedViewPost.headingText(length: Int = 15): String = post.headingText(length)

fun ActorDefsProfileViewBasic.toUniversalUser(): UniversalUser {
    val displayNameOrHandle = getDisplayNameOrHandle()
    val handle = getHandleWithoutDefaultDomain()
    val iconUrl = avatar?.let { IconResOrUrl.IconUrl(it) }
    // The color is keyed by did, so it does not change when the handle changes.
    val userColor = ColorLabel.getUserColor(InstanceName.bsky_social, did)
    return UniversalUser(displayNameOrHandle, handle, iconUrl, userColor)
}

fun FeedDefsFeedViewPost.toUniversalPost(myAccountId: AccountId): UniversalPost {
    // The repost reason's actor becomes repostedBy, and the reply parent is passed on so the text
    // gains a mention prefix.
    val repostedBy = reason?.asReasonRepost?.by?.toUniversalUser()
    return post.toUniversalPost(myAccountId, reply?.parent, repostedBy)
}

fun FeedDefsPostView.toUniversalPost(
    myAccountId: AccountId,
    replyParent: FeedDefsPostView? = null,
    repostedBy: UniversalUser? = null,
): UniversalPost {
    var text = record?.asFeedPost?.text ?: ""
    val author = this.author

    var embedRecord: EmbedRecordViewUnion? = null
    var externalView: EmbedExternalView? = null
    // Only record, record-with-media and external embeds are read here. Media entities come later
    // from BsRenderMediaUtil, and a quoted record becomes a post view only when its value is a
    // FeedPost.
    when (val embed = this.embed) {
        is EmbedRecordView -> {
            embedRecord = embed.record
        }
        is EmbedRecordWithMediaView -> {
            // the media part is not used here
            when (embed.media) {
                is EmbedImagesView -> {}
                is EmbedVideoView -> {}
                else -> {}
            }
            embedRecord = embed.record?.record
        }
        is EmbedExternalView -> {
            externalView = embed
        }
        else -> {}
    }

    // quoted post
    val quotedPost: FeedDefsPostView? = when (embedRecord) {
        is EmbedRecordViewRecord -> {
            (embedRecord.value as? FeedPost)?.toBsPost(embedRecord.uri, embedRecord.cid, embedRecord.author!!)
        }
        is FeedDefsGeneratorView -> null
        else -> null
    }

    // A missing cid is replaced by the current time in milliseconds as the id.
    val id = cid ?: System.currentTimeMillis().toString()
    // A missing author gives an empty user with no icon.
    val user = author?.toUniversalUser() ?: UniversalUser("", "", null)

    if (replyParent != null) {
        // For example, a reply to "bob.D" with text "hi" becomes "@bob\nhi".
        text = "@${replyParent.author?.getHandleWithoutDefaultDomain()}\n$text"
    }

    // Falls back to the current time when the record is not a FeedPost or its date does not parse.
    val createdAt = getCreatedAtAsDate() ?: Date()
    val mediaEntities: List<RenderMediaEntity> = BsRenderMediaUtil.collectRenderMediaEntities(this) ?: listOf()
    val card = externalView?.external?.getToUniversalCard()
    // The quoted view comes from toBsPost and has no embed, so nesting stops at one level, and it
    // gets no reply prefix or reposter.
    val quoted = quotedPost?.toUniversalPost(myAccountId, null)
    // Ownership is decided by comparing the author's did with the account id's raw value.
    val isMine = author?.did == myAccountId.rawValue
    val replyToMe = Bsky4JUtil.isReplyToMe(replyParent, myAccountId)
    val mentionToMe = Bsky4JUtil.isMentionToMe(getToFeedPost(), myAccountId)
    val repostCount = repostCount ?: 0

    return UniversalPost(
        id,
        user,
        text,
        createdAt,
        mediaEntities,
        card,
        quoted,
        isMine,
        replyToMe,
        mentionToMe,
        "Reposted by ",
        repostedBy,
        repostCount,
    )
}

/**
 * The display name falls back to the handle, which fills two slots. The profile link is built
 * lazily, and there is no banner because the basic view has none.
 */
val ActorDefsProfileViewBasic.toUserWrap: UserWrap
    get() = UserWrap(
        did,
        displayName ?: handle,
        handle,
        handle,
        listOf(),
        avatar,
        avatar,
        null,
        { "https://bsky.app/profile/${handle}" },
        ServiceType.Bluesky,
    )

/**
 * Goes through toUserBasic, so the result matches the basic conversion.
 */
val ActorDefsProfileView.toUserWrap: UserWrap
    get() = toUserBasic.toUserWrap

/**
 * Same layout as the basic conversion, but the detailed view supplies the banner.
 */
val ActorDefsProfileViewDetailed.toUserWrap: UserWrap
    get() = UserWrap(
        did,
        displayName ?: handle,
        handle,
        handle,
        listOf(),
        avatar,
        avatar,
        banner,
        { "https://bsky.app/profile/${handle}" },
        ServiceType.Bluesky,
    )

/*
 * Renders one notification from the notification list as a tappable entry, choosing its
 * background, icon, message text and any quoted post from the notification's reason type.
 * NotificationItem lays out an outer container with a colour-label strip and hands the rest to
 * NotificationContentColumns, sharing one remembered interaction source with it.
 * NotificationContentColumns branches on the reason: mentions, follows, replies, quotes and
 * unknown reasons show the author's icon, while likes and reposts show a fixed action icon and
 * look up the liked or reposted post in a cid-keyed cache. Both branches build the name line
 * through buildNameLineContent, which appends the NEW, mutual-follow, blocking, spam and user-icon
 * marks before the name and message. Quoted posts go through QuoteAreaByAuthorFeedPost, which
 * frames NormalQuoteArea. Each composable ends by registering a lambda that calls it again with
 * the same arguments.
 */
package com.fennoria.pf_bsky.timeline.composable

import B.l_2

import C.O_2
import C.c_2
import C.e0_2
import C.k_2

import E0.I_2

import G0.g_2

import Ga.K_2
import Ga.q_2
import Ga.s_2

import H0.P_2

import P0.C_2
import P0.d_2

import V.I0_2
import V.U0_2
import V.j_2
import V.m_2
import V.p_2
import V.w1_2
import V.y_2

import Va.a_2

import android.content.Context

import androidx.compose.foundation.b_2
import androidx.compose.foundation.layout.e_2
import androidx.compose.foundation.layout.f_2

import com.fennoria.core_bsky.BsNotificationReasonType
import com.fennoria.core_bsky.displayNameOrHandle
import com.fennoria.core_bsky.indexedAtAsDate
import com.fennoria.core_bsky.reasonType
import com.fennoria.core_bsky.toBsPost
import com.fennoria.core_bsky.toUserBasic
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BlueskyDBCache
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_bsky.timeline.NameRowAreaWithText
import com.fennoria.pf_bsky.timeline.NormalQuoteArea
import com.fennoria.pf_bsky.timeline.UserIconArea_TDGSqEk
import com.fennoria.pf_bsky.timeline.appendUserIcon
import com.fennoria.pf_bsky.timeline.getMutualFollowMarkIconAndDescriptionPair
import com.fennoria.shared_core.TPConfig

import d1.h_2
import d1.v_2
import d1.w_2

import h0.i_2

import kotlin.jvm.internal.t_2

import o0.A0_2
import o0.C0_2
import o0.G1_2
import o0.Q_2

import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedLike
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedRepost
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification
import work.socialhub.kbsky.model.share.RecordUnion

/**
 * Mention and Reply notifications get theme.bgMentionColor; every other reason uses theme.bgColor.
 * The tap, long-tap, user-icon, quote and post-request callbacks are passed down unchanged to
 * NotificationContentColumns.
 */
fun NotificationItem(
    modifier: i_2,
    notification: NotificationListNotificationsNotification,
    theme: Theme,
    instanceName: InstanceName,
    onClick: a_2<K_2>,
    onLongClick: a_2<K_2>,
    onClickUserIcon: (ActorDefsProfileViewBasic) -> Unit,
    onClickQuote: (FeedDefsPostView) -> Unit,
    onLongClickQuote: (FeedDefsPostView) -> Unit,
    requestPostByCid: (String) -> Unit,
    composer: m_2,
    changed: Int,
) {
    // The integer handed to i() is also passed to p_2.S below, so both calls identify this
    // function by the same key.
    val composer1 = composer.i(1049937985)
    if (p_2.J()) {
        p_2.S(1049937985, changed, -1, "com.fennoria.pf_bsky.timeline.composable.NotificationItem (NotificationItem.kt:81)")
    }
    // The font scale is read once from FontSize and passed down as a parameter, so the children
    // all work from the same value.
    val fontScale: Float = FontSize.composeFontScale
    composer1.V(1170984682)
    // The interaction source is created only when the slot read by A() still holds the empty
    // marker m_2.a.a(). Otherwise the stored instance is reused, so the same object is kept from
    // one call to the next.
    var rv: Any? = composer1.A()
    if (rv === m_2.a.a()) {
        rv = B.k_2.a()
        composer1.r(rv)
    }
    // This one instance goes to both the outer column's modifier and the clickable modifier inside
    // NotificationContentColumns.
    val interactionSource: l_2 = rv as l_2
    composer1.P()
    // Only Mention and Reply change the background. Follow, Quote, Like, Repost and Unknown all
    // fall to the else branch.
    val reasonType: BsNotificationReasonType = notification.reasonType
    val bgColor: TPColor
    when (reasonType) {
        BsNotificationReasonType.Mention, BsNotificationReasonType.Reply -> bgColor = theme.bgMentionColor
        else -> bgColor = theme.bgColor
    }
    // The caller's modifier is extended with f_2.g and O_2.Min, then painted with the chosen
    // colour together with the theme's gradient level and custom background.
    val modifier2: i_2 = TPComposeUtil.backgroundByColorAndGradient(
        androidx.compose.foundation.layout.c_2.a(f_2.g(modifier, 0F, 1, null), O_2.Min),
        bgColor,
        theme.bgGradDiffLevel,
        theme.customBg,
    )
    val arrangement: c_2.e_2 = c_2.a.c()
    val alignment = h0.c_2.a.l()
    // The outer container's measure policy is built from arrangement c_2.a.c() and alignment
    // h0.c_2.a.l(). The column further down uses a different pair, c_2.a.d() and h0.c_2.a.k().
    val measurePolicy: I_2 = e0_2.b(
        arrangement,
        alignment,
        composer1,
        0
    )
    val rv0: Int = j_2.a(composer1, 0)
    val rv1: y_2 = composer1.p()
    val modifier3: i_2 = h0.h_2.e(composer1, modifier2)
    val factory: a_2<g_2> = g_2.R.a()
    // The same node set-up runs for every container in this file. j_2.c() is called only when k()
    // returns null, and the factory is used only on the g() branch.
    if (composer1.k() == null) {
        j_2.c()
    }
    composer1.H()
    if (composer1.g()) composer1.L(factory) else composer1.q()
    val rv2: m_2 = w1_2.a(composer1)
    w1_2.b(rv2, measurePolicy, g_2.R.c())
    w1_2.b(rv2, rv1, g_2.R.e())
    val setCompositeKeyHash = g_2.R.b()
    // The key hash is written only when g() is true or the stored value differs from rv0. This
    // avoids rewriting an unchanged hash on every pass.
    if (rv2.g() || !t_2.a(rv2.A(), rv0)) {
        rv2.r(rv0)
        rv2.B(rv0, setCompositeKeyHash)
    }
    w1_2.b(rv2, modifier3, g_2.R.d())
    run {
        val author: ActorDefsProfileView = notification.author
        // The label colour is looked up per instance and author DID, so one author can carry a
        // different colour on each instance.
        val userColor: TPColor = ColorLabel.getUserColor(instanceName, author.did)
        // The text colour comes from combining the user's label colour with theme.readTextColor
        // through or(). The result is used for the name row further down.
        val textColor: TPColor = userColor.or(theme.readTextColor)
        // The colour-label strip is emitted before the padded column, so it sits first in the
        // outer container.
        TPComposeUtil.ColorLabelArea(
            userColor,
            theme,
            0,
            composer1,
            0x180 or (0x70 and (changed shr 3)) or (TPComposeUtil.`$stable` shl 9)
        )
        // The column fills the available width, uses the shared interaction source, and is padded
        // with the values 0, 4, 4 and 4.
        val columnModifier: i_2 = e_2.k(
            androidx.compose.foundation.d_2.b(
                f_2.g(i_2.a_5, 0F, 1, null),
                interactionSource,
                composer1.E(androidx.compose.foundation.d_2.a())
            ),
            h_2.k(0F),
            h_2.k(4F),
            h_2.k(4F),
            h_2.k(4F)
        )
        val columnMeasurePolicy: I_2 = k_2.a(c_2.a.d(), h0.c_2.a.k(), composer1, 0)
        val rv3: Int = j_2.a(composer1, 0)
        val rv4: y_2 = composer1.p()
        val rv5: i_2 = h0.h_2.e(composer1, columnModifier)
        val factory1: a_2<g_2> = g_2.R.a()
        if (composer1.k() == null) {
            j_2.c()
        }
        composer1.H()
        if (composer1.g()) composer1.L(factory1) else composer1.q()
        val rv6: m_2 = w1_2.a(composer1)
        w1_2.b(rv6, columnMeasurePolicy, g_2.R.c())
        w1_2.b(rv6, rv4, g_2.R.e())
        val setCompositeKeyHash1 = g_2.R.b()
        if (rv6.g() || !t_2.a(rv6.A(), rv3)) {
            rv6.r(rv3)
            rv6.B(rv3, setCompositeKeyHash1)
        }
        w1_2.b(rv6, rv5, g_2.R.d())
        // The change-flag argument moves groups of bits from this function's changed into the
        // slots NotificationContentColumns expects. For example, changed and 0xe keeps the first
        // group in place, and (changed shr 24) and 0x7e becomes that callee's second flag word.
        NotificationContentColumns(
            i_2.a_5,
            interactionSource,
            onClick,
            onLongClick,
            onClickUserIcon,
            notification,
            theme,
            fontScale,
            textColor,
            onClickQuote,
            onLongClickQuote,
            requestPostByCid,
            composer1,
            (changed and 0xe) or 0x30 or
                    ((changed shr 6) and 0x380) or
                    ((changed shr 6) and 0x1c00) or
                    ((changed shr 6) and 0xe000) or
                    ((changed shl 12) and 0x70000) or
                    ((changed shl 12) and 0x380000) or
                    ((changed shl 6) and 0x70000000),
            (changed shr 24) and 0x7e
        )
    }
    // The two t() calls close the inner column and then the outer container, in the reverse order
    // of how they were opened.
    composer1.t()
    composer1.t()
    if (p_2.J()) {
        p_2.R()
    }
    // A lambda is registered only when l() returns a non-null scope. It calls NotificationItem
    // again with the same arguments and with changed or 1, passed through I0_2.a.
    val scopeUpdate: U0_2? = composer1.l()
    if (scopeUpdate != null) scopeUpdate.a({ composer2: m_2, changed7: Int ->
        NotificationItem(
            modifier,
            notification,
            theme,
            instanceName,
            onClick,
            onLongClick,
            onClickUserIcon,
            onClickQuote,
            onLongClickQuote,
            requestPostByCid,
            composer2,
            I0_2.a(changed or 1)
        )
    })
    return
}

/**
 * Draws the clickable content of one notification. A thumbnail-sized author icon or action icon
 * comes first, then a column holding the name line and any quoted post. changed and changed1 carry
 * the caller's flag groups for the fifteen parameters.
 */
private fun NotificationContentColumns(
    modifier: i_2,
    interactionSource: l_2,
    onClick: a_2<K_2>,
    onLongClick: a_2<K_2>,
    onClickUserIcon: (ActorDefsProfileViewBasic) -> Unit,
    notification: NotificationListNotificationsNotification,
    theme: Theme,
    fontScale: Float,
    textColor: TPColor,
    onClickQuote: (FeedDefsPostView) -> Unit,
    onLongClickQuote: (FeedDefsPostView) -> Unit,
    requestPostByCid: (String) -> Unit,
    composer: m_2,
    changed: Int,
    changed1: Int,
) {
    val composer1 = composer.i(2084297608)
    if (p_2.J()) {
        p_2.S(
            2084297608,
            changed,
            changed1,
            "com.fennoria.pf_bsky.timeline.composable.NotificationContentColumns (NotificationItem.kt:157)"
        )
    }
    // The thumbnail size is cached against the current config value, and d(arg) forces a rebuild
    // whenever that value changes.
    val arg: Int = TPConfig.thumbnailSizeDip.value
    composer1.V(1399791727)
    val rv: Boolean = composer1.d(arg)
    var rv0: Any? = composer1.A()
    // Only the part of the setting below 1000 is used as the size. For example, 48 stays 48, and
    // 1048 also gives 48.
    if (rv || rv0 === m_2.a.a()) {
        rv0 = h_2.h(
            h_2.k(
                (TPConfig.thumbnailSizeDip.value % 1000).toFloat()
            )
        )
        composer1.r(rv0)
    }
    val size: Float = (rv0 as h_2).r()
    composer1.P()
    // reasonType picks the branch below. Any value that neither branch lists reaches the else
    // branch, which throws.
    val reasonType: BsNotificationReasonType = notification.reasonType
    // The whole row is made clickable with the shared interaction source, with onLongClick and
    // onClick as its handlers, so a tap anywhere in the content triggers them.
    val modifier2: i_2 = b_2.f(
        f_2.g(modifier, 0F, 1, null),
        interactionSource,
        null,
        false,
        null,
        null,
        null,
        onLongClick,
        null,
        onClick,
        188,
        null
    )
    val arrangement: c_2.e_2 = c_2.a.c()
    val alignment = h0.c_2.a.l()
    val measurePolicy: I_2 = e0_2.b(
        arrangement,
        alignment,
        composer1,
        0
    )
    val rv1: Int = j_2.a(composer1, 0)
    val rv2: y_2 = composer1.p()
    val modifier3: i_2 = h0.h_2.e(composer1, modifier2)
    val factory: a_2<g_2> = g_2.R.a()
    if (composer1.k() == null) {
        j_2.c()
    }
    composer1.H()
    if (composer1.g()) composer1.L(factory) else composer1.q()
    val rv3: m_2 = w1_2.a(composer1)
    w1_2.b(rv3, measurePolicy, g_2.R.c())
    w1_2.b(rv3, rv2, g_2.R.e())
    val setCompositeKeyHash = g_2.R.b()
    if (rv3.g() || !t_2.a(rv3.A(), rv1)) {
        rv3.r(rv1)
        rv3.B(rv1, setCompositeKeyHash)
    }
    w1_2.b(rv3, modifier3, g_2.R.d())
    run {
        val author: ActorDefsProfileView = notification.author
        // The author is converted once to the basic profile form. The icon, the name line and the
        // quote areas all take that form.
        val authorBasic: ActorDefsProfileViewBasic = author.toUserBasic
        val record: RecordUnion = notification.record
        // The first branch covers every reason except Like and Repost and shows the author's own
        // icon. The second covers Like and Repost and shows a fixed action icon instead.
        when (reasonType) {
            BsNotificationReasonType.Mention, BsNotificationReasonType.Follow, BsNotificationReasonType.Reply, BsNotificationReasonType.Quote, BsNotificationReasonType.Unknown -> {
                composer1.V(-966667932)
                // The icon is drawn at the cached thumbnail size, and onClickUserIcon receives
                // authorBasic when the icon is tapped.
                UserIconArea_TDGSqEk(
                    authorBasic,
                    onClickUserIcon,
                    size,
                    composer1,
                    0x70 and (changed shr 9)
                )
                val modifier4: i_2 = e_2.h(f_2.g(i_2.a_5, 0F, 1, null), h_2.k(4F))
                val arrangement1 = c_2.a.d()
                val alignment1 = h0.c_2.a.k()
                val columnMeasurePolicy: I_2 = k_2.a(arrangement1, alignment1, composer1, 0)
                val rv4: Int = j_2.a(composer1, 0)
                val rv5: y_2 = composer1.p()
                val modifier5: i_2 = h0.h_2.e(composer1, modifier4)
                val factory1: a_2<g_2> = g_2.R.a()
                if (composer1.k() == null) {
                    j_2.c()
                }
                composer1.H()
                if (composer1.g()) composer1.L(factory1) else composer1.q()
                val rv6: m_2 = w1_2.a(composer1)
                w1_2.b(rv6, columnMeasurePolicy, g_2.R.c())
                w1_2.b(rv6, rv5, g_2.R.e())
                val setCompositeKeyHash1 = g_2.R.b()
                if (rv6.g() || !t_2.a(rv6.A(), rv4)) {
                    rv6.r(rv4)
                    rv6.B(rv4, setCompositeKeyHash1)
                }
                w1_2.b(rv6, modifier5, g_2.R.d())
                run {
                    // Each known reason maps to its own localized message resource, each formatted
                    // with a single empty-string argument. An unknown reason has no resource, so
                    // it shows the raw reason in brackets; a reason of "abc" gives " (abc)".
                    val name: String = when (reasonType) {
                        BsNotificationReasonType.Mention -> {
                            composer1.V(-974086380)
                            val strArray: Array<*> = arrayOf<Any?>("")
                            val msg: String = L0.g_2.b(com.fennoria.public_resource.R_2.string.notification_mentioned_your_post, strArray, composer1, 0)
                            composer1.P()
                            msg
                        }
                        BsNotificationReasonType.Reply -> {
                            composer1.V(-974082382)
                            val strArray1: Array<*> = arrayOf<Any?>("")
                            val msg1: String = L0.g_2.b(com.fennoria.public_resource.R_2.string.notification_replied_your_post, strArray1, composer1, 0)
                            composer1.P()
                            msg1
                        }
                        BsNotificationReasonType.Follow -> {
                            composer1.V(-974090103)
                            val strArray2: Array<*> = arrayOf<Any?>("")
                            val msg2: String = L0.g_2.b(com.fennoria.public_resource.R_2.string.notification_followed, strArray2, composer1, 0)
                            composer1.P()
                            msg2
                        }
                        BsNotificationReasonType.Quote -> {
                            composer1.V(-974078447)
                            val strArray3: Array<*> = arrayOf<Any?>("")
                            val msg3: String = L0.g_2.b(com.fennoria.public_resource.R_2.string.notification_quoted_your_post, strArray3, composer1, 0)
                            composer1.P()
                            msg3
                        }
                        else -> {
                            composer1.V(-974075411)
                            composer1.P()
                            " (" + notification.reason + ")"
                        }
                    }
                    val displayNameOrHandle: String = authorBasic.displayNameOrHandle
                    val avatar: String? = authorBasic.avatar
                    val dateTextColor: TPColor = theme.dateTextColor
                    val read: Boolean = notification.isRead
                    composer1.V(-974071571)
                    // The cached name line is rebuilt only when the display name or handle, the
                    // avatar, the date colour, the read flag or the font scale changes. The
                    // font-scale check consults c(fontScale) only when the caller's flag bits
                    // leave it undecided. The message text and the other theme fields are not part
                    // of this check.
                    val invalid: Boolean = composer1.U(displayNameOrHandle) or composer1.U(avatar) or composer1.U(dateTextColor) or
                            ((((0x1c00000 and changed) xor 0xc00000) > 8388608 && composer1.c(fontScale)) || (changed and 0xc00000) == 8388608) or
                            composer1.b(read)
                    var cached: Any? = composer1.A()
                    // buildNameLineContent runs again only on an invalidation or an empty slot.
                    // Otherwise the pair from a previous pass is reused as it is.
                    if (invalid || cached === m_2.a.a()) {
                        cached = buildNameLineContent(notification, fontScale, theme, authorBasic, name)
                        composer1.r(cached)
                    }
                    // The pair holds the inline-content map first and the annotated text second.
                    // Both are passed to NameRowAreaWithText together, because the text's
                    // placeholders refer to keys in that map.
                    val nameLine: s_2<Map<String, I.p_2>, d_2> = cached as s_2<Map<String, I.p_2>, d_2>
                    composer1.P()
                    val inlineContent: Map<String, I.p_2> = nameLine.a()
                    // The name row also shows the notification's indexed-at date, and uses the
                    // author-derived textColor rather than a theme colour.
                    NameRowAreaWithText(
                        nameLine.b(),
                        inlineContent,
                        notification.indexedAtAsDate,
                        fontScale,
                        theme,
                        textColor,
                        composer1,
                        ((changed shr 6) and 0xe000) or ((changed shr 12) and 0x1c00) or ((changed shr 9) and 0x70000)
                    )
                    composer1.V(-974047169)
                    when (reasonType) {
                        // Mentions and replies show the notification's own record as a quote. If
                        // the record is not a feed post, asFeedPost is null and nothing is drawn.
                        BsNotificationReasonType.Mention, BsNotificationReasonType.Reply -> {
                            val post: FeedPost? = record.asFeedPost
                            if (post != null) {
                                // The post is built from the notification's uri with the author
                                // attached, so the quote shows the notifying author's post.
                                QuoteAreaByAuthorFeedPost(
                                    authorBasic,
                                    post.toBsPost(notification.uri, null, authorBasic),
                                    fontScale,
                                    theme,
                                    onClickQuote,
                                    onLongClickQuote,
                                    composer1,
                                    ((changed shr 15) and 0x380) or ((changed shr 9) and 0x1c00) or ((changed shr 15) and 0xe000) or ((changed1 shl 15) and 0x70000)
                                )
                            }
                        }
                        // Follow and unknown notifications have nothing to quote, so the column
                        // ends after the name row.
                        BsNotificationReasonType.Follow -> {
                            Unit
                        }
                        // Quote notifications go through the same asFeedPost path as mentions and
                        // replies.
                        BsNotificationReasonType.Quote -> {
                            val post1: FeedPost? = record.asFeedPost
                            if (post1 != null) {
                                QuoteAreaByAuthorFeedPost(
                                    authorBasic,
                                    post1.toBsPost(notification.uri, null, authorBasic),
                                    fontScale,
                                    theme,
                                    onClickQuote,
                                    onLongClickQuote,
                                    composer1,
                                    ((changed shr 15) and 0x380) or ((changed shr 9) and 0x1c00) or ((changed shr 15) and 0xe000) or ((changed1 shl 15) and 0x70000)
                                )
                            }
                        }
                        else -> {
                            Unit
                        }
                    }
                    composer1.P()
                }
                // t() closes the column opened for this branch, before P() closes the branch
                // group.
                composer1.t()
                composer1.P()
            }
            BsNotificationReasonType.Like, BsNotificationReasonType.Repost -> {
                composer1.V(-970762722)
                // The context is needed to turn the TPIcons entries into drawables.
                val context: Context = composer1.E(P_2.g())
                composer1.V(-1555335159)
                // The icon is cached against reasonType, so switching between Like and Repost
                // replaces the stored image.
                val rv7: Boolean = composer1.U(reasonType)
                var rv8: Any? = composer1.A()
                if (rv7 || rv8 === m_2.a.a()) {
                    // Repost uses TPIcons.bsReposted. Like, the only other reason that reaches
                    // this branch, uses TPIcons.taiLiked.
                    rv8 = if (reasonType == BsNotificationReasonType.Repost) Q_2.c(x1.b_2.b(
                        TPIcons.bsReposted.toDrawable(context),
                        0,
                        0,
                        null,
                        7,
                        null
                    )) else Q_2.c(x1.b_2.b(
                        TPIcons.taiLiked.toDrawable(context),
                        0,
                        0,
                        null,
                        7,
                        null
                    ))
                    composer1.r(rv8)
                }
                val rv9: G1_2 = rv8 as G1_2
                composer1.P()
                // The cached image is wrapped with the two 0L defaults before it is drawn.
                val painterResource: t0.a_2 = t0.a_2(rv9, 0L, 0L, 6, null)
                // The description follows the same Repost-or-else split as the icon, so the two
                // always agree.
                val contentDescription: String = (if (reasonType == BsNotificationReasonType.Repost) "reposted your post" else "liked your post")
                // The icon is inset by 6 on each side, which is why 12 is taken off the thumbnail
                // size. A size of 48 gives an icon value of 36, and a further 4 of padding is
                // added around the drawn image.
                val iconSize: i_2 = f_2.o(e_2.h(i_2.a_5, h_2.k(6F)), h_2.k(size - h_2.k(12F)))
                y.I_2.a(
                    painterResource,
                    contentDescription,
                    e_2.h(iconSize, h_2.k(4F)),
                    null,
                    null,
                    0F,
                    null,
                    composer1,
                    0,
                    0x78
                )
                // This column is built the same way as the one in the author branch, so name rows
                // line up under both kinds of leading icon.
                val modifier6: i_2 = e_2.h(f_2.g(i_2.a_5, 0F, 1, null), h_2.k(4F))
                val arrangement2 = c_2.a.d()
                val alignment2 = h0.c_2.a.k()
                val columnMeasurePolicy1: I_2 = k_2.a(arrangement2, alignment2, composer1, 0)
                val rv10: Int = j_2.a(composer1, 0)
                val rv11: y_2 = composer1.p()
                val modifier7: i_2 = h0.h_2.e(composer1, modifier6)
                val factory2: a_2<g_2> = g_2.R.a()
                if (composer1.k() == null) {
                    j_2.c()
                }
                composer1.H()
                if (composer1.g()) composer1.L(factory2) else composer1.q()
                val rv12: m_2 = w1_2.a(composer1)
                w1_2.b(rv12, columnMeasurePolicy1, g_2.R.c())
                w1_2.b(rv12, rv11, g_2.R.e())
                val setCompositeKeyHash2 = g_2.R.b()
                if (rv12.g() || !t_2.a(rv12.A(), rv10)) {
                    rv12.r(rv10)
                    rv12.B(rv10, setCompositeKeyHash2)
                }
                w1_2.b(rv12, modifier7, g_2.R.d())
                run {
                    // Repost uses the reposted message and every other reason here, which can only
                    // be Like, uses the liked message.
                    val name1: String = if (reasonType == BsNotificationReasonType.Repost) {
                        composer1.V(-135076673)
                        val strArray4: Array<*> = arrayOf<Any?>("")
                        val msg4: String = L0.g_2.b(com.fennoria.public_resource.R_2.string.notification_reposted_your_post, strArray4, composer1, 0)
                        composer1.P()
                        msg4
                    } else {
                        composer1.V(-134958718)
                        val strArray5: Array<*> = arrayOf<Any?>("")
                        val msg5: String = L0.g_2.b(com.fennoria.public_resource.R_2.string.notification_liked_your_post, strArray5, composer1, 0)
                        composer1.P()
                        msg5
                    }
                    val displayNameOrHandle: String = authorBasic.displayNameOrHandle
                    val avatar: String? = authorBasic.avatar
                    val dateTextColor: TPColor = theme.dateTextColor
                    val read: Boolean = notification.isRead
                    composer1.V(-974179123)
                    // The cache keys match the author branch, so the same five inputs decide when
                    // this name line is rebuilt.
                    val invalid: Boolean = composer1.U(displayNameOrHandle) or composer1.U(avatar) or composer1.U(dateTextColor) or
                            ((((0x1c00000 and changed) xor 0xc00000) > 8388608 && composer1.c(fontScale)) || (changed and 0xc00000) == 8388608) or
                            composer1.b(read)
                    var cached: Any? = composer1.A()
                    if (invalid || cached === m_2.a.a()) {
                        cached = buildNameLineContent(notification, fontScale, theme, authorBasic, name1)
                        composer1.r(cached)
                    }
                    val nameLine2: s_2<Map<String, I.p_2>, d_2> = cached as s_2<Map<String, I.p_2>, d_2>
                    composer1.P()
                    val inlineContent2: Map<String, I.p_2> = nameLine2.a()
                    NameRowAreaWithText(
                        nameLine2.b(),
                        inlineContent2,
                        notification.indexedAtAsDate,
                        fontScale,
                        theme,
                        textColor,
                        composer1,
                        ((changed shr 6) and 0xe000) or ((changed shr 12) and 0x1c00) or ((changed shr 9) and 0x70000)
                    )
                    // Only a repost or a like record yields a subject cid. A missing record, a
                    // missing subject or any other reason gives null.
                    val publicShow: String? = when (reasonType) {
                        BsNotificationReasonType.Repost -> {
                            val repost: FeedRepost? = record.asFeedRepost
                            if (repost != null) repost.subject?.cid else null
                        }
                        BsNotificationReasonType.Like -> {
                            val like: FeedLike? = record.asFeedLike
                            if (like != null) like.subject?.cid else null
                        }
                        BsNotificationReasonType.Follow, BsNotificationReasonType.Mention, BsNotificationReasonType.Quote, BsNotificationReasonType.Reply, BsNotificationReasonType.Unknown -> null
                        else -> null
                    }
                    // The post is looked up in the shared cid cache only when a cid was found. A
                    // null cid skips both the quote and the load request.
                    val postView: FeedDefsPostView? = (if (publicShow != null) BlueskyDBCache.sBsCidToPostCache.d(publicShow) else null) as FeedDefsPostView?
                    composer1.V(-974136665)
                    // A cached post is quoted with a null author, so the quote shows the post
                    // view's own data. The flag word adds 6 for that null first argument.
                    if (postView != null) {
                        QuoteAreaByAuthorFeedPost(
                            null as ActorDefsProfileViewBasic?,
                            postView,
                            fontScale,
                            theme,
                            onClickQuote,
                            onLongClickQuote,
                            composer1,
                            ((changed shr 15) and 0x380) or 6 or ((changed shr 9) and 0x1c00) or ((changed shr 15) and 0xe000) or ((changed1 shl 15) and 0x70000)
                        )
                    } else if (publicShow != null) {
                        // The post is not cached yet, so ask for it to be loaded
                        requestPostByCid(publicShow)
                    }
                    composer1.P()
                }
                composer1.t()
                composer1.P()
            }
            else -> {
                // Any reason type not matched above throws q_2 after closing its group.
                composer1.V(-1555335540)
                composer1.P()
                throw q_2()
            }
        }
    }
    composer1.t()
    if (p_2.J()) {
        p_2.R()
    }
    // A lambda is registered only when l() returns a non-null scope. It calls this function again
    // with the same arguments, with changed or 1 and with changed1 passed through I0_2.a.
    val scopeUpdate: U0_2? = composer1.l()
    if (scopeUpdate != null) scopeUpdate.a({ composer2: m_2, changed7: Int ->
        NotificationContentColumns(
            modifier,
            interactionSource,
            onClick,
            onLongClick,
            onClickUserIcon,
            notification,
            theme,
            fontScale,
            textColor,
            onClickQuote,
            onLongClickQuote,
            requestPostByCid,
            composer2,
            I0_2.a(changed or 1),
            I0_2.a(changed1)
        )
    })
    return
}

/**
 * Draws a quoted post inside a padded frame and hands it to NormalQuoteArea. It can skip work
 * entirely when the composer reports that none of its six parameters changed.
 */
fun QuoteAreaByAuthorFeedPost(
    authorBasic: ActorDefsProfileViewBasic?,
    postView: FeedDefsPostView?,
    fontScale: Float,
    theme: Theme,
    onClickQuote: (FeedDefsPostView) -> Unit,
    onLongClickQuote: (FeedDefsPostView) -> Unit,
    composer: m_2,
    changed: Int,
) {
    // dirty starts as the caller's flags. Each parameter whose group in changed is zero is then
    // compared directly, and its group is filled with one of two values. For example, if the
    // postView group is zero, it becomes 32 when D(postView) is true and 16 otherwise.
    var dirty: Int = changed
    val composer1 = composer.i(-593934211)
    if ((changed and 6) == 0) {
        dirty = (if (composer1.D(authorBasic)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer1.D(postView)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer1.c(fontScale)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer1.D(theme)) 2048 else 1024)
    }
    if ((changed and 0x6000) == 0) {
        dirty = dirty or (if (composer1.D(onClickQuote)) 16384 else 8192)
    }
    if ((0x30000 and changed) == 0) {
        dirty = dirty or (if (composer1.D(onLongClickQuote)) 131072 else 65536)
    }
    // Skip when no parameter has changed and the composer allows skipping
    if ((0x12493 and dirty) == 74898 && composer1.j()) {
        // On the skip path K() is called, the frame and the quote are not emitted again, and only
        // the lambda registration below runs.
        composer1.K()
    } else {
        if (p_2.J()) {
            p_2.S(
                -593934211,
                dirty,
                -1,
                "com.fennoria.pf_bsky.timeline.composable.QuoteAreaByAuthorFeedPost (NotificationItem.kt:427)"
            )
        }
        // This interaction source is separate from the notification's own. It is created only when
        // the slot is empty and belongs to the quote frame and NormalQuoteArea.
        composer1.V(2035579755)
        var rv: Any? = composer1.A()
        if (rv === m_2.a.a()) {
            rv = B.k_2.a()
            composer1.r(rv)
        }
        val interactionSource: l_2 = rv as l_2
        composer1.P()
        composer1.V(-1777727246)
        // The frame fills the width with a 4 offset, uses this interaction source, and is wrapped
        // by y.g_2.f with 0.5, a colour from A0_2.b.d() and a value from H.h_2.d(4). The content
        // is then padded by 8.
        val boxModifier: i_2 = e_2.h(
            y.g_2.f(
                androidx.compose.foundation.d_2.b(
                    e_2.l(f_2.g(i_2.a_5, 0F, 1, null), 0F, h_2.k(4F), 0F, 0F, 13, null),
                    interactionSource,
                    composer1.E(androidx.compose.foundation.d_2.a())
                ),
                h_2.k(0.5F),
                A0_2.b.d(),
                H.h_2.d(h_2.k(4F))
            ),
            h_2.k(8F)
        )
        // A box policy with alignment h0.c_2.a.o() and false is enough here, because only
        // NormalQuoteArea is placed inside.
        val boxMeasurePolicy: I_2 = C.e_2.h(h0.c_2.a.o(), false)
        val rv0: Int = j_2.a(composer1, 0)
        val rv1: y_2 = composer1.p()
        val modifier2: i_2 = h0.h_2.e(composer1, boxModifier)
        val factory: a_2<g_2> = g_2.R.a()
        if (composer1.k() == null) {
            j_2.c()
        }
        composer1.H()
        if (composer1.g()) composer1.L(factory) else composer1.q()
        val rv2: m_2 = w1_2.a(composer1)
        w1_2.b(rv2, boxMeasurePolicy, g_2.R.c())
        w1_2.b(rv2, rv1, g_2.R.e())
        val setCompositeKeyHash = g_2.R.b()
        if (rv2.g() || !t_2.a(rv2.A(), rv0)) {
            rv2.r(rv0)
            rv2.B(rv0, setCompositeKeyHash)
        }
        w1_2.b(rv2, modifier2, g_2.R.d())
        val shifted: Int = dirty shl 3
        // NormalQuoteArea takes the interaction source as an extra fifth parameter, so 0x6000
        // fills that slot and the two callback groups move up by 3 bits. For example,
        // onClickQuote's group at 0x6000 shifted by 3 lands in 0x70000, and onLongClickQuote's
        // group at 0x30000 lands in 0x380000.
        NormalQuoteArea(
            authorBasic,
            postView,
            fontScale,
            theme,
            interactionSource,
            onClickQuote,
            onLongClickQuote,
            composer1,
            (dirty and 0xe) or 0x6000 or (dirty and 0x70) or (dirty and 0x380) or (dirty and 0x1c00) or
                    (0x70000 and shifted) or (shifted and 0x380000)
        )
        composer1.t()
        composer1.P()
        if (p_2.J()) {
            p_2.R()
        }
    }
    // The lambda is registered on both the skip path and the full path. It calls this function
    // again with the same arguments and changed or 1, passed through I0_2.a.
    val scopeUpdate: U0_2? = composer1.l()
    if (scopeUpdate != null) scopeUpdate.a({ composer2: m_2, changed7: Int ->
        QuoteAreaByAuthorFeedPost(
            authorBasic,
            postView,
            fontScale,
            theme,
            onClickQuote,
            onLongClickQuote,
            composer2,
            I0_2.a(changed or 1)
        )
    })
    return
}

/**
 * Appends the mutual-follow mark for authorBasic to the receiver and records its inline content in
 * inlineContentMap. The padding goes to e_2.l as its third spacing value and defaults to 2.
 */
fun d_2.a_2.appendMutualFollowMark_eqLRuRQ(
    authorBasic: ActorDefsProfileViewBasic,
    inlineContentMap: MutableMap<String, I.p_2>,
    padding: Float = h_2.k(2F),
) {
    val pair: s_2<IconWithColor, String>? = getMutualFollowMarkIconAndDescriptionPair(authorBasic)
    // When getMutualFollowMarkIconAndDescriptionPair returns null, nothing is appended and the map
    // is left unchanged.
    if (pair != null) {
        val tuple: s_2<IconWithColor, String> = pair
        // The pair's first element is the icon and its second is the description, passed on with a
        // 0.9 size factor.
        TPComposeUtil.appendIconInlineContent__nLY0aU(
            this,
            inlineContentMap,
            tuple.a(),
            tuple.b(),
            w_2.d(0.9),
            e_2.l(i_2.a_5, 0F, 0F, padding, 0F, 11, null)
        )
    }
}

/**
 * Appends the text "NEW " in the theme's body text colour at a size scaled by density.
 * buildNameLineContent passes fontScale as the density.
 */
private fun appendNewMark(builder: d_2.a_2, density: Float, theme: Theme) {
    val smallFontSize: Long = w_2.g(10)
    w_2.b(smallFontSize)
    // The size keeps v_2.f of the base value, and its amount is v_2.h times density. If v_2.h
    // reads back 10, a density of 1.5 gives 15.
    val scaledFontSize: Long = w_2.j(v_2.f(smallFontSize), v_2.h(smallFontSize) * density)
    val color: Long = C0_2.b(theme.bodyTextColor.value)
    // The value returned by n is held so the matching k call can be given it.
    val pushStyle: Int = builder.n(C_2(color, scaledFontSize, null, null, null, null, null, 0L, null, null, null, 0L, null, null, null, null, 65532, null))
    // The k call sits in finally, so it is paired with n on every path, including when i throws.
    try {
        builder.i("NEW ")
    } finally {
        builder.k(pushStyle)
    }
}

/**
 * Builds the name line and its inline-content map together, because each icon appended to the text
 * needs a matching entry in the map. The result is a pair with the map first and the text second.
 */
private fun buildNameLineContent(
    notification: NotificationListNotificationsNotification,
    fontScale: Float,
    theme: Theme,
    authorBasic: ActorDefsProfileViewBasic,
    message: String,
): s_2<Map<String, I.p_2>, d_2> {
    // A LinkedHashMap keeps the entries in the order the icons are appended, which matches their
    // order in the text.
    val inlineContentMap: LinkedHashMap<String, I.p_2> = LinkedHashMap()
    val nameLine: d_2 = d_2.a_2(0, 1, null).run {
        // The NEW mark is the first element, and it appears only for unread notifications.
        if (!notification.isRead) {
            appendNewMark(this, fontScale, theme)
        }
        // When showMutualIcon is on, the mutual mark is appended with no padding, unlike the
        // default of 2.
        if (TPConfig.showMutualIcon.value) {
            appendMutualFollowMark_eqLRuRQ(authorBasic, inlineContentMap, h_2.k(0F))
        }
        // The block icon appears whenever the viewer's blocking field is non-null. A null viewer
        // counts as not blocking.
        if (authorBasic.viewer?.blocking != null) {
            TPComposeUtil.appendIconInlineContent__nLY0aU(
                this,
                inlineContentMap,
                TPIcons.block,
                "blocking",
                w_2.d(1.0)
            )
        }
        // The spam icon needs at least one label whose val equals "spam". A null label list counts
        // as no match.
        if (authorBasic.labels?.any { it.`val` == "spam" } == true) {
            TPComposeUtil.appendIconInlineContent__nLY0aU(
                this,
                inlineContentMap,
                TPIcons.spam,
                "spam",
                w_2.d(1.0)
            )
        }
        // The author's icon, display name and message always follow any marks, in that order.
        appendUserIcon(this, inlineContentMap, authorBasic, fontScale)
        i(authorBasic.displayNameOrHandle)
        i(message)
        o()
    }
    val inlineContent: Map<String, I.p_2> = inlineContentMap
    // The mutable map is returned through its read-only Map type next to the finished text.
    return s_2(inlineContent, nameLine)
}

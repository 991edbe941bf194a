/*
 * Renders the record embedded in a timeline post as a bordered, tappable quote box, dispatching on
 * the concrete type of the embed union to pick the child view. Quoted posts, feed generators and
 * lists are drawn by dedicated child composables, while missing, blocked, detached and
 * unrecognised records become a single line of small centred text. One interaction source is
 * created here and handed to every clickable child, so a press anywhere inside drives the ripple
 * of the outer box.
 */
package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_bsky.toBsPost
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.toColor
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BsFeed
import jp.quasatro.util.MyLog
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordViewBlocked
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordViewDetached
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordViewNotFound
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordViewRecord
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordViewUnion
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsGeneratorView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost
import work.socialhub.kbsky.model.app.bsky.graph.GraphDefsListView

/**
 * Each click callback is forwarded untouched to the child that owns it, so the caller decides what
 * opening a user, post, feed, list or blocked record means.
 */
@Composable
private fun QuoteArea(
    embed: EmbedRecordViewUnion,
    ratioToSp: Float,
    theme: Theme,
    onClickUser: (FeedDefsPostView) -> Unit,
    onClickStatus: (FeedDefsPostView) -> Unit,
    onClickFeed: (BsFeed) -> Unit,
    onClickList: (GraphDefsListView) -> Unit,
    onClickBlocked: (String) -> Unit,
) {

    // shared with the children so that their clicks show the ripple on the whole quote area
    val interactionSource = remember { MutableInteractionSource() }
    // Modifier order matters here: the 4dp top gap sits outside the border, the click indication
    // covers the bordered area, and the 8dp inner padding keeps content off the border. The empty
    // click handler consumes taps on the bare box and lets it draw the indication for presses
    // reported through the shared source.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
            ) {}
            .border(
                0.5.dp,
                Color.LightGray,
                RoundedCornerShape(4.dp)
            )
            .padding(PaddingValues(8.dp)),
    ) {
        // Checked top to bottom; any union member not listed falls to the last branch.
        when (embed) {
            is EmbedRecordViewRecord -> {
                // Both non-null assertions on the author throw if a record view arrives without
                // one. The post argument is built only when the record value is a FeedPost; any
                // other value passes null to NormalQuoteArea.
                NormalQuoteArea(
                    embed.author!!,
                    (embed.value as? FeedPost)?.toBsPost(
                        embed.uri,
                        embed.cid,
                        embed.author!!
                    ),
                    ratioToSp,
                    theme,
                    interactionSource,
                    onClickUser,
                    onClickStatus,
                )
            }

            is FeedDefsGeneratorView -> FeedView(
                embed,
                ratioToSp, theme, {
                    MyLog.dd("QuoteArea: FeedDefsGeneratorView: onClick")
                    // The generator is wrapped as a normal-type feed keyed by its cid, and the
                    // non-null assertion throws if the cid is absent.
                    onClickFeed(BsFeed(embed.cid!!, embed, BsFeed.Type.Normal))
                },
                interactionSource,
            )

            is GraphDefsListView -> ListView(
                embed,
                ratioToSp, theme, {
                    MyLog.dd("QuoteArea: GraphDefsListView: onClick")
                    // Forwards whatever list view ListView hands to its click callback.
                    onClickList(it)
                },
                interactionSource,
            )

            is EmbedRecordViewNotFound -> Text(
                text = "引用元の投稿は削除されました",
                modifier = Modifier,
                textAlign = TextAlign.Center,
                style = TextStyle(
                    color = theme.dateTextColor.toColor,
                    fontSize = 12.sp * ratioToSp,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                ),
            )

            is EmbedRecordViewBlocked -> {
                // Indication is null on this text, but because it shares the interaction source
                // the outer box still shows the ripple. All the notice texts scale with ratioToSp,
                // so a ratio of 1.5 turns 12sp into 18sp.
                Text(
                    text = "Blocked",
                    modifier = Modifier
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                        ) {
                            MyLog.dd("QuoteArea: EmbedRecordViewBlocked: onClick")
                            // Without a uri the tap still ripples but nothing is reported.
                            embed.uri?.let {
                                onClickBlocked(it)
                            }
                        },
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        color = theme.dateTextColor.toColor,
                        fontSize = 12.sp * ratioToSp,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    ),
                )
            }

            is EmbedRecordViewDetached -> {
                // Unlike the blocked notice this text has no click handler, so tapping it reaches
                // only the empty handler of the outer box.
                Text(
                    text = "Detached",
                    modifier = Modifier,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        color = theme.dateTextColor.toColor,
                        fontSize = 12.sp * ratioToSp,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    ),
                )
            }

            else -> {
                // Shows the embed's own type string, so an unhandled variant is visible rather
                // than blank.
                Text(
                    text = embed.type,
                    modifier = Modifier,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        color = theme.dateTextColor.toColor,
                        fontSize = 12.sp * ratioToSp,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    ),
                )
            }
        }
    }
}

package com.fennoria.pf_bsky.timeline

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_bsky.getDisplayNameOrHandle
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.domain.AccountId
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.pf_bsky.timeline.compose.UserItem
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig

import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsPostView

/**
 * Fold/unfold toggle for reposts. It keeps no state: the caller owns `folded` and must flip it in
 * onClickFoldButton, or the label never changes.
 */
@Composable
fun RepostFoldButton(
    folded: Boolean,
    theme: Theme,
    fontScale: Float,
    onClickFoldButton: () -> Unit
) {
    val context = LocalContext.current
    val buttonColor = TPComposeUtil.buttonColors(context, theme.isLightTheme)
    // The minimum of 64×18 dp keeps the button usable even when the label is short or fontScale is
    // small.
    val modifier = Modifier
        .padding(0.dp)
        .sizeIn(minWidth = 64.dp, minHeight = 18.dp)

    // 4 dp replaces the Button's default content padding so the 8 sp label fits the small minimum
    // height.
    val buttonPadding = PaddingValues(4.dp)
    Button(
        onClick = {
            println("onClickRepostFoldButton")
            onClickFoldButton()
        },
        modifier = modifier,
        colors = buttonColor,
        contentPadding = buttonPadding
    ) {
        val buttonText = stringResource(
            if (folded) R.string.hide_reposts_show
            else
                R.string.hide_reposts_fold
        )
        // Text scales linearly, e.g. fontScale 1.5 gives 8 × 1.5 = 12 sp.
        val textStyle = TextStyle(
            fontSize = 8.sp * fontScale,
            fontFamily = TPComposeFontProvider.myFontFamily
        )
        Text(
            buttonText,
            modifier = Modifier.padding(0.dp),
            textAlign = TextAlign.Center,
            style = textStyle
        )
    }
}

/**
 * Header row "Reply to <name>" above a reply, plus a diagnostic line only in debug mode. Icon and
 * text sizes all scale with fontScale.
 */
@Composable
private fun ReplyToArea(
    status: FeedDefsPostView,
    replyTo: FeedDefsPostView,
    fontScale: Float,
    theme: Theme,
    accountId: AccountId
) {
    val replyToAuthor = replyTo.author
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TPComposeUtil.ImageByIconWithColor(
            TPIcons.bsReply,
            "Reply",
            Modifier
                .size(18.dp * fontScale)
        )
        Text(
            text = "Reply to ",
            modifier = Modifier,
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = 12.sp * fontScale,
                fontFamily = TPComposeFontProvider.myFontFamily
            )
        )
        // The mark appears only when the setting is on and the helper returns a pair; a null
        // result draws nothing.
        if (TPConfig.showMutualIcon.value) {
            getMutualFollowMarkIconAndDescriptionPair(replyToAuthor)?.let { (icon, description) ->
                TPComposeUtil.ImageByIconWithColor(
                    icon,
                    description,
                    Modifier
                        .size(12.dp * fontScale)
                        .padding(2.dp)
                )
            }
        }
        // Shows "null" when the author is missing
        val authorName = replyToAuthor?.getDisplayNameOrHandle().toString()
        // weight(1.0f) gives the name all remaining width, so the icon and prefix keep their
        // natural size.
        Text(
            text = authorName,
            modifier = Modifier.weight(1.0f),
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.bodyTextColor.toColor,
                fontSize = 12.sp * fontScale,
                fontFamily = TPComposeFontProvider.myFontFamily
            )
        )
    }
    if (TkConfig.debugMode) {
        val line1TextPrefix = StringBuilder()
        run {
            line1TextPrefix.append("いいね数=").append(status.likeCount)

            // Any non-null follow record counts as YES; a missing author or viewer gives NO.
            val following = replyToAuthor?.viewer?.following != null
            line1TextPrefix.append(", フォロー=").append(if (following) "YES" else "NO")

            val toMe = (replyTo.author?.did == accountId.rawValue)
            line1TextPrefix.append(", toMe=").append(if (toMe) "YES" else "NO")

            val fromMe = (status.author?.did == accountId.rawValue)
            line1TextPrefix.append(", fromMe=").append(if (fromMe) "YES" else "NO")

            // If both authors are null, null == null makes this YES.
            val toOwner = (replyTo.author?.did == status.author?.did)
            line1TextPrefix.append(", toOwner=").append(if (toOwner) "YES" else "NO")
        }
        Text(
            text = line1TextPrefix.toString(),
            modifier = Modifier.padding(start = 18.dp * fontScale),
            textAlign = TextAlign.Start,
            style = TextStyle(
                color = theme.dateTextColor.toColor,
                fontSize = 10.sp * fontScale,
                fontFamily = TPComposeFontProvider.myFontFamily
            )
        )
    }
}

/**
 * `position` only appears in log messages. The colour label depends on both the account's instance
 * and the user's DID, so the same user can get different colours under different accounts.
 */
@Composable
fun RenderUserItem(
    user: ActorDefsProfileView,
    theme: Theme,
    viewModel: BsTimelineFragmentViewModel,
    position: Int,
    haptics: HapticFeedback
) {
    val instanceName = viewModel.accountIdWIN.instanceName
    val myColor = ColorLabel.getUserColor(instanceName, user.did)
    UserItem(
        modifier = Modifier,
        user = user,
        myColor = myColor,
        theme = theme,
        onClick = {
            MyLog.dd("BsTimelineFragmentScreen: onClick($position)")
            viewModel.listener.onClickUserItem(user)
        },
        onLongClick = {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            MyLog.dd("BsTimelineFragmentScreen: onLongClick($position)")
            viewModel.listener.onLongClickUserItem(user)
        },
        onIconClick = {
            MyLog.dd("BsTimelineFragmentScreen: onClickUserIcon(${it.handle})")
            viewModel.listener.onClickUserIcon(it)
        }
    )
}

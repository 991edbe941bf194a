/*
 * Composes the small status line under a timeline tweet: either who retweeted it with retweet and
 * quote counts, or a compact run of retweet, follow, follower, quote and favourite counts. Each
 * composable fills an AnnotatedString.Builder together with a mutable inline-content map, and
 * hands both to a Text. The TPComposeUtil and emoji helpers receive that map alongside the
 * builder, so each Text gets the same map that was filled while its string was built.
 * appendQuoteCount is shared by both lines to add the quote icon, the number and a narrow space.
 * Counts come from the twitter4j User and the call arguments, labels from string resources, and
 * colors from the current theme or the user's color label.
 */
package com.fennoria.timeline_renderer_impl.compose

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.fennoria.core.R as CoreResources
import com.fennoria.core_compose.TPComposeEmojiUtil
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_compose.toColor
import com.fennoria.core_tw.getUrlByQualitySetting
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FavLikeSelector

import twitter4j.User

/**
 * Renders the "retweeted by" line as two Texts in one Row: first the retweet mark and the
 * retweeter's avatar, then the localized text with its counts. Both Texts use the user's label
 * color, or the date text color if the user has no label.
 */
@Composable
internal fun TwRetweetQuoteCountLine(
    hasRetweet: Boolean,
    sourceUser: User?,
    retweetCount: Int,
    quoteCount: Int,
    emojiHelper: EmojiHelper,
) {
    // Without a retweeting user there is no name or avatar to show, so nothing is composed.
    if (sourceUser == null) return

    val textSizeScale = FontSize.getComposeFontScale()
    val dateTextColor = Theme.currentTheme.dateTextColor

    // label color of the user, or the date text color if none is set
    var userColor = ColorLabel.getUserColor(InstanceName.twitter, sourceUser.id.toString())
    // LABEL_COLOR_NONE is the sentinel for an unlabelled user, so the theme's date color is used
    // instead.
    if (userColor == ColorLabel.LABEL_COLOR_NONE) {
        userColor = dateTextColor
    }

    // Narrow separator spaces use 6sp times the font scale, against 10.5sp for the body text, so
    // the gaps stay tighter than a normal space.
    val smallFontSizeSp = 6.sp

    // Display RT
    val inlineTextContentForRetweet = mutableMapOf<String, InlineTextContent>()
    val annotatedStringBuilderForRetweet = AnnotatedString.Builder()

    run {
        // RT
        with(TPComposeUtil) { annotatedStringBuilderForRetweet.appendDrawableResourceInlineContent(inlineTextContentForRetweet, CoreResources.drawable.twitter_retweet_mark, "retweet", 1.2.em, Modifier.size(30.dp)) }

        // space
        val iconSizePx = 22.dp * textSizeScale * 1.3f
        // The avatar size and its placeholder height both grow with the font scale and an extra
        // factor of 1.3; at scale 1.0 the icon is 28.6dp and the placeholder 1.56em.
        val placeholderHeightSp = 1.2.em * textSizeScale
        val textSizePlaceholderHeightSp = placeholderHeightSp * 1.3f

        // A full-width space separates the retweet mark from the avatar.
        annotatedStringBuilderForRetweet.append(" ")
        run { // by
            // Append user icon
            with(TPComposeUtil) { annotatedStringBuilderForRetweet.appendUserIcon(inlineTextContentForRetweet, ProfileImage.getUrlByQualitySetting(sourceUser), "icon of ${sourceUser.name}", "icon of ${sourceUser.name}", with(TPComposeUtil) { Modifier.size(iconSizePx).clipIfUseRoundedThumbnail() }, textSizePlaceholderHeightSp, PlaceholderVerticalAlign.TextCenter) }
        }
        // Only a narrow space follows the avatar, because the text continues in the second Text of
        // the Row.
        annotatedStringBuilderForRetweet.withStyle(style = SpanStyle(fontSize = smallFontSizeSp * textSizeScale)) {
            append(" ")
        }
    }
    // This is the finished icon part, paired with inlineTextContentForRetweet when it is drawn.
    val iconText = annotatedStringBuilderForRetweet.toAnnotatedString()

    // "retweeted by" text and counts
    val inlineTextContentForRetweetText = mutableMapOf<String, InlineTextContent>()
    val annotatedStringBuilderForRetweetText = AnnotatedString.Builder()

    run {
        // The retweeted-by resource is formatted with the display name and then passed through the
        // emoji builder at Name size, which receives this text's own inline-content map.
        val userRecentText = stringResource(R.string.retweeted_by_user, sourceUser.name)
        with(TPComposeEmojiUtil) {
            annotatedStringBuilderForRetweetText.buildEmojiAnnotatedString(userRecentText, emojiHelper, emptyList(), inlineTextContentForRetweetText, EmojiSizeType.Name)
        }

        // count
        if (hasRetweet) {
            // Counts are shown only when hasRetweet is set. With two or more retweets the result
            // reads like " (1650 RT [quote icon]3 quote-label)". With zero or one retweet, a
            // parenthesis appears only when there are quotes, as in " ([quote icon]3
            // quote-label)".
            if (retweetCount >= 2) {
                // " (1650"
                // RT quote
                annotatedStringBuilderForRetweetText.append(" (${retweetCount}")
                annotatedStringBuilderForRetweetText.withStyle(style = SpanStyle(fontSize = smallFontSizeSp * textSizeScale)) {
                    append(" ")
                }
                annotatedStringBuilderForRetweetText.append("RT")
                // The quote part needs at least one quote and the showTimelineQuoteCount setting
                // switched on.
                if (quoteCount >= 1 && TPConfig.showTimelineQuoteCount.value) {
                    annotatedStringBuilderForRetweetText.withStyle(style = SpanStyle(fontSize = smallFontSizeSp * textSizeScale)) {
                        append(" ")
                    }
                    appendQuoteCount(
                        builder = annotatedStringBuilderForRetweetText,
                        count = quoteCount,
                        inlineContentMap = inlineTextContentForRetweetText,
                        textSizeScale = textSizeScale,
                    )
                    annotatedStringBuilderForRetweetText.append(stringResource(id = R.string.menu_quote_tweet))
                }
                // In this branch the closing parenthesis is appended whether or not the quote part
                // was added.
                annotatedStringBuilderForRetweetText.append(")")
            } else {
                // quote 1
                if (quoteCount >= 1 && TPConfig.showTimelineQuoteCount.value) {
                    annotatedStringBuilderForRetweetText.append(" (")
                    appendQuoteCount(
                        builder = annotatedStringBuilderForRetweetText,
                        count = quoteCount,
                        inlineContentMap = inlineTextContentForRetweetText,
                        textSizeScale = textSizeScale,
                    )
                    annotatedStringBuilderForRetweetText.append(stringResource(id = R.string.menu_quote_tweet))
                    annotatedStringBuilderForRetweetText.append(")")
                }
            }
        }
    }
    val retweetText = annotatedStringBuilderForRetweetText.toAnnotatedString()

    // Both Texts are vertically centered and share the scaled 10.5sp size and the user color, so
    // the icons and the text line up as one line.
    Row(
        modifier = Modifier.padding(top = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // icons
        run {
            val fontSizeSp = 10.5.sp
            Text(
                text = iconText,
                textAlign = TextAlign.Start,
                inlineContent = inlineTextContentForRetweet,
                style = TextStyle(
                    color = userColor.toColor,
                    fontSize = fontSizeSp * textSizeScale,
                    fontFamily = TPComposeFontProvider.myFontFamily
                )
            )
        }

        // RT
        run {
            val fontSizeSp = 10.5.sp
            Text(
                text = retweetText,
                textAlign = TextAlign.Start,
                inlineContent = inlineTextContentForRetweetText,
                style = TextStyle(
                    color = userColor.toColor,
                    fontSize = fontSizeSp * textSizeScale,
                    fontFamily = TPComposeFontProvider.myFontFamily
                )
            )
        }
    }
}

/**
 * Renders a single compact line in the theme's date text color. Its segments are appended in a
 * fixed order: retweet count, follows and followers, quotes, then favourites. Each segment appears
 * only when its condition holds, and nothing at all is composed when none applies.
 */
@Composable
internal fun TwSimpleRetweetFollowQuoteCountLine(
    retweetCount: Int,
    quoteCount: Int,
    userForFollowCount: User?,
    shouldShowFavCount: Boolean,
) {
    val textSizeScale = FontSize.getComposeFontScale()
    val theme = Theme.currentTheme

    // Display RT
    val annotatedStringBuilderForRetweet = AnnotatedString.Builder()
    val inlineTextContentForRetweet = mutableMapOf<String, InlineTextContent>()

    run {
        // RT: 200
        if (retweetCount > 0) {
            with(TPComposeUtil) { annotatedStringBuilderForRetweet.appendDrawableResourceInlineContent(inlineTextContentForRetweet, CoreResources.drawable.twitter_retweet_mark, "retweet", 1.2.em, Modifier.size(30.dp)) }
            val smallFontSizeSp = 6.sp
            annotatedStringBuilderForRetweet.withStyle(style = SpanStyle(fontSize = smallFontSizeSp * textSizeScale)) {
                append(" ")
            }
            annotatedStringBuilderForRetweet.append(retweetCount.toString())
            val smallFontSizeSp6 = 6.sp
            annotatedStringBuilderForRetweet.withStyle(style = SpanStyle(fontSize = smallFontSizeSp6 * textSizeScale)) {
                append(" ")
            }
            annotatedStringBuilderForRetweet.append("RT")
        }

        // user info: FF
        if (userForFollowCount != null) {
            // The leading space is added only when a retweet segment precedes it, so the line does
            // not start with a blank.
            if (annotatedStringBuilderForRetweet.length > 0) {
                annotatedStringBuilderForRetweet.append(" ")
            }
            val followsLabel = stringResource(R.string.profile_follows)
            annotatedStringBuilderForRetweet.append(followsLabel)
            annotatedStringBuilderForRetweet.append(":")
            // friendsCount is the number of accounts the user follows; each count appears as
            // "label:number" with no space after the colon.
            annotatedStringBuilderForRetweet.append(userForFollowCount.friendsCount.toString())

            // user info: F
            annotatedStringBuilderForRetweet.append(" ")
            val followersLabel = stringResource(R.string.profile_followers)
            annotatedStringBuilderForRetweet.append(followersLabel)
            annotatedStringBuilderForRetweet.append(":")
            annotatedStringBuilderForRetweet.append(
                userForFollowCount.followersCount.toString()
            )
        }

        // count: quote
        if (quoteCount >= 1 && TPConfig.showTimelineQuoteCount.value) {
            annotatedStringBuilderForRetweet.append(" ")
            appendQuoteCount(
                builder = annotatedStringBuilderForRetweet,
                count = quoteCount,
                inlineContentMap = inlineTextContentForRetweet,
                textSizeScale = textSizeScale,
            )
            annotatedStringBuilderForRetweet.append(stringResource(id = R.string.menu_quote_tweet))
        }

        // fav
        if (shouldShowFavCount) {
            // Favourites need both the flag and a user, since the count is that user's
            // favouritesCount. FavLikeSelector picks which label resource to use.
            if (userForFollowCount != null) {
                annotatedStringBuilderForRetweet.append(" ")
                val favoritesLabel = stringResource(FavLikeSelector.favOrLike(R.string.pane_name_favorite_favorite))
                annotatedStringBuilderForRetweet.append(favoritesLabel)
                annotatedStringBuilderForRetweet.append(":")
                annotatedStringBuilderForRetweet.append(
                    userForFollowCount.favouritesCount.toString()
                )
            }
        }
    }
    val retweetText = annotatedStringBuilderForRetweet.toAnnotatedString()


    // An empty builder means no segment applied, so no Text and no top padding are emitted.
    if (retweetText.isNotEmpty()) {
        val textColor = theme.dateTextColor

        val fontSizeSp = 10.5.sp
        Text(
            text = retweetText,
            textAlign = TextAlign.Start,
            inlineContent = inlineTextContentForRetweet,
            modifier = Modifier.padding(top = 1.dp),
            style = TextStyle(
                color = Color(textColor.value),
                fontSize = fontSizeSp * textSizeScale,
                fontFamily = TPComposeFontProvider.myFontFamily
            )
        )
    }
}

/**
 * Appends the Entypo comment icon as inline content under the key "quote" at 1.0em, then the count
 * and a narrow space scaled by textSizeScale. Every caller appends the quote label resource right
 * after it. The icon goes into inlineContentMap, so callers must pass the same map they give to
 * their Text.
 */
private fun appendQuoteCount(
    builder: AnnotatedString.Builder,
    count: Int,
    inlineContentMap: MutableMap<String, InlineTextContent>,
    textSizeScale: Float,
) {
    with(TPComposeUtil) { builder.appendIconInlineContent(inlineContentMap, IconWithColor(icon = EntypoIcon.COMMENT), "quote", 1.0.em, Modifier.size(26.dp)) }
    builder.append(count.toString())
    val smallFontSizeSp6 = 6.sp
    builder.withStyle(style = SpanStyle(fontSize = smallFontSizeSp6 * textSizeScale)) {
        append(" ")
    }
}

/*
 * Draws a quoted status as a bordered, clickable box. The box shows one of four things: a mute
 * reason, a blocking notice, a "(Not Found)" label, or the quote itself. The quote is a name row
 * from TwNameRowArea, body text from expandDisplayText and media from RenderQuoteMedia.
 * expandDisplayText works in two passes. First it rewrites the raw status text in a StringBuilder,
 * deleting or replacing entity URLs. Then it builds an AnnotatedString with emoji and styles
 * hashtags, mentions and display URLs by searching that rewritten text. Both passes read
 * TPConfig.showImageUrl and multiPhotoSizePercent, so that media URLs deleted in the first pass
 * are skipped in the second.
 */
package com.fennoria.timeline_renderer_impl.compose

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennoria.core_compose.BlockingText
import com.fennoria.core_compose.MuteReasonText
import com.fennoria.core_compose.QuoteMedia
import com.fennoria.core_compose.TPComposeEmojiUtil
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_tw.util.getToUserWrap
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.domain.UserWrap
import com.fennoria.domain_tw.FakeStatusImpl
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.AppStartupInfo
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLog
import twitter4j.Status

@Suppress("DEPRECATION", "LongParameterList", "LongMethod")
@Composable
fun TwQuoteArea(
    status: Status?,
    isUnread: Boolean = false,
    emojiHelper: EmojiHelper? = null,
    quoteMediaList: List<RenderMediaEntity> = emptyList(),
    muteCheckResult: MuteCheckResult,
    onClick: () -> Unit = {},
    isBlocking: Boolean,
) {
    val fontSizeRate = FontSize.getComposeFontScale()

    val currentTheme = Theme.currentTheme

    // Both the outer box and the body text use this one source, so presses on the text are also
    // emitted to the box's indication; the text's own clickable shows no indication.
    val interactionSource = remember { MutableInteractionSource() }

    // ★枠
    Box(
        modifier = Modifier.fillMaxWidth()
            .padding(0.dp, 4.dp, 4.dp, 0.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
            ) {
                onClick()
            }
            .border(0.5.dp, Color.DarkGray, RoundedCornerShape(4.dp))
            .padding(6.dp, 2.dp, 6.dp, 4.dp),
    ) {
        // The checks run in a fixed order: mute first, then blocking, then a null status. A muted
        // quote shows its mute reason even when isBlocking is true, as the third preview case
        // does.
        if (muteCheckResult != MuteCheckResult.None) {
            MuteReasonText(muteCheckResult, fontSizeRate, currentTheme)
        } else if (isBlocking) {
            BlockingText(fontSizeRate, currentTheme)
        } else if (status == null) {
            Text(
                "(Not Found)",
                modifier = Modifier.padding(top = 1.dp),
                textAlign = TextAlign.Start,
                style = TextStyle(
                    color = Color(currentTheme.dateTextColor.value),
                    fontSize = 10.sp * fontSizeRate,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                ),
            )
        } else {
            // The name row appears only when the status has a user and getToUserWrap returns a
            // non-null wrapper; otherwise the column holds only the body row.
            Column(
                modifier = Modifier.padding(2.dp, 2.dp, 2.dp, 2.dp),
            ) {
                // ユーザー名・ID
                status.user?.getToUserWrap()?.also { user ->
                    TwNameRowArea(
                        user,
                        0.8f * fontSizeRate,
                        currentTheme,
                        emojiHelper,
                        colorResId = run {
                            // The user's color label is looked up under the twitter instance by
                            // user id and combined with the theme's title color through or; the
                            // result is passed as the name color.
                            val labelData = ColorLabel.getUserColor(InstanceName.twitter, user.id)
                            labelData.or(currentTheme.titleTextColor)
                        }
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Unread quotes use the theme's body color and read quotes use its read-text
                    // color.
                    val textColor = if (isUnread) currentTheme.bodyTextColor.value else currentTheme.readTextColor.value

                    // 本文
                    var linkListTemp = mutableMapOf<String, InlineTextContent>()
                    // expandDisplayText fills linkListTemp as a side effect, so the map is
                    // complete before Text receives it as inlineContent. Unlike the name row, it
                    // is rebuilt on every recomposition.
                    val textWithEmoji = expandDisplayText(status, linkListTemp, currentTheme, emojiHelper)
                    // The body is capped at ten lines, and longer text ends in an ellipsis.
                    Text(
                        text = textWithEmoji,
                        modifier = Modifier.weight(1f)
                            .padding(top = 1.dp)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null, // この行を追加しないとクリック時に灰色になる
                            ) {
                                onClick()
                            },
                        textAlign = TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 10,
                        inlineContent = linkListTemp,
                        style = TextStyle(
                            color = Color(textColor),
                            fontSize = 11.sp * fontSizeRate,
                            fontFamily = TPComposeFontProvider.myFontFamily,
                        ),
                    )

                    // 画像など
                    RenderQuoteMedia(quoteMediaList, status)
                }
            }
        }
    }
}

@Suppress("DEPRECATION")
@Composable
private fun RenderQuoteMedia(quoteMediaList: List<RenderMediaEntity>, status: Status) {
    // Media is drawn only when photo size is above zero and the list is not empty. Blur applies
    // when all images are set to blur, or when the status is possibly sensitive and sensitive
    // blurring is on. For example, a sensitive status with only the sensitive flag on is blurred.
    if (TPConfig.multiPhotoSizePercent.value > 0 && quoteMediaList.isNotEmpty()) {
        Spacer(modifier = Modifier.width(4.dp))
        QuoteMedia(
            quoteMediaList,
            blurred = TPConfig.displayAllImagesAsBlur.value || (
                    status.isPossiblySensitive &&
                        TPConfig.displaySensitiveImagesAsBlur.value
                    ),
        )
    }
}

/**
 * The name and screen name are built into one AnnotatedString, and emoji inline content is
 * collected into a map that is handed to the shared name-row composable.
 */
@Composable
private fun TwNameRowArea(
    user: UserWrap,
    userNameTextSize: Float,
    currentTheme: Theme,
    emojiHelper: EmojiHelper?,
    colorResId: TPColor,
) {
    val screenName = user.screenName
    val dateTextColor = currentTheme.dateTextColor
    // The built string and its inline-content map are rebuilt only when the name, screen name,
    // emoji helper, date color or text size changes.
    val (linkListTemp, annotatedStringWithTwitterEmoji) = remember (user.name, screenName, emojiHelper, dateTextColor, userNameTextSize) {
        val linkList = mutableMapOf<String, InlineTextContent>()
        val annotatedStringWithTwitterEmoji = buildAnnotatedString {
            with(TPComposeEmojiUtil) { buildTwitterEmojiAnnotatedString(user.name, emojiHelper, linkList) {
                append(it)
            } }
            val screenNameWithAt = user.screenName
            // An empty screen name adds no suffix; "alice" appends " @alice" in the date color,
            // slightly raised by the baseline shift.
            if (screenNameWithAt.isNotEmpty()) {
                withStyle(style = SpanStyle(
                    color = Color(currentTheme.dateTextColor.value),
                    fontSize = 11.sp * userNameTextSize,
                    fontFamily = TPComposeFontProvider.myFontFamily,
                    baselineShift = BaselineShift(0.1f),
                )) {
                    append(" @$screenNameWithAt")
                }
            }
        }
        Pair(linkList, annotatedStringWithTwitterEmoji)
    }

    TPComposeUtil.NameRowAreaWithText(
        annotatedStringWithTwitterEmoji,
        linkListTemp,
        null,
        scale = userNameTextSize,
        theme = currentTheme,
        nameColor = colorResId
        )
}

/**
 * The three previews show a normal quote, the blocking notice, and a mute reason that wins over
 * isBlocking.
 */
@Preview
@Suppress("DEPRECATION")
@Composable
private fun TwQuoteAreaPreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    Column {
        TwQuoteArea(
            FakeStatusImpl(1, "TwQuoteArea", null, null),
            muteCheckResult = MuteCheckResult.None,
            isBlocking = false,
        )
        TwQuoteArea(
            FakeStatusImpl(1, "TwQuoteArea", null, null),
            muteCheckResult = MuteCheckResult.None,
            isBlocking = true,
        )
        TwQuoteArea(
            FakeStatusImpl(1, "TwQuoteArea", null, null),
            muteCheckResult = MuteCheckResult.User,
            isBlocking = true,
        )
    }
}

/**
 * Only the first occurrence of displayUrl in text is styled. The offsets come from text but are
 * applied to the builder, so an IndexOutOfBoundsException is logged and that style is skipped.
 */
private fun addUrlStyleToDisplayUrl(sb: AnnotatedString.Builder, text: String, displayUrl: String, theme: Theme) {
    val start = text.indexOf(displayUrl)
    if (start < 0) return
    val end = start + displayUrl.length
    try {
        with(TPComposeUtil) { sb.addUrlStyle(theme, start, end) }
    } catch (ex: IndexOutOfBoundsException) {
        MyLog.ee("sb[$text] displayUrl[$displayUrl]", ex)
    }
}

/**
 * Null or empty lists return at once. Each entry is searched by first occurrence, so the same tag
 * appearing twice is styled only once. Index errors are logged and the loop moves on to the next
 * entry.
 */
private fun addUrlStyleToHashtagOrMention(
    sb: AnnotatedString.Builder,
    text: String,
    entityWrapList: List<String>?,
    theme: Theme
) {
    if (entityWrapList.isNullOrEmpty()) return
    for (entityWrap in entityWrapList) {
        val start = text.indexOf(entityWrap)
        if (start < 0) continue
        val end = start + entityWrap.length
        try {
            with(TPComposeUtil) { sb.addUrlStyle(theme, start, end) }
        } catch (ex: StringIndexOutOfBoundsException) {
            MyLog.ee(ex)
        } catch (ex: IndexOutOfBoundsException) {
            MyLog.ee(ex)
        }
    }
}

private fun deleteEntityText(sb: StringBuilder, displayUrl: String) {
    // 用意したdisplayUrlを削除する
    val start = sb.toString().indexOf(displayUrl)
    if (start < 0) return
    val end = start + displayUrl.length
    sb.delete(start, end)
}

/**
 * The first pass edits a copy of status.text, and the second pass builds the styled result.
 * attachmentMap receives inline emoji content that the caller must pass to Text.
 */
private fun expandDisplayText(
    status: Status,
    attachmentMap: MutableMap<String, InlineTextContent>,
    theme: Theme,
    emojiHelper: EmojiHelper?
): AnnotatedString {
    val text = status.text
    val sb = StringBuilder(text)

    // url
    for (urlEntity in status.urlEntities) {
        var url = urlEntity.url
        val displayUrl = urlEntity.displayURL
        val expandedUrl = urlEntity.expandedURL

        // Twitter内へのリンクは本文から削除する(直前が[… ]の場合は残す)
        val WEB_TWITTER_LINK_URL_REGEX = AppStartupInfo.WEB_TWITTER_LINK_URL_REGEX
        // urlEntity.start indexes the original text, not the edited builder. When start is 0 the
        // prefix is empty, so a matching link is always deleted.
        if (WEB_TWITTER_LINK_URL_REGEX.matches(expandedUrl)) {
            val linkUrl = if (urlEntity.start >= 1) {
                text.substring(0, urlEntity.start)
            } else {
                ""
            }
            if (linkUrl.endsWith("… ")) {
                MyLog.dd("直前が[… ]なのでURLを残す([$text])")
            } else {
                // The deletion searches by url string, not by position, because earlier edits may
                // have shifted offsets in sb.
                deleteEntityText(sb, url)
                continue
            }
        }

        replaceToDisplayText(sb, url, displayUrl)
    }

    // メディア (pic.twitter.com/xxx)
    for (mediaEntity in status.mediaEntities) {
        val url = mediaEntity.url
        val displayUrl = mediaEntity.displayURL
        // If image URLs are hidden and photos are shown, the URL is deleted. If image URLs are
        // hidden but photo size is 0, it is kept as display text so the media remains reachable.
        // If image URLs are shown, it is always replaced with display text.
        if (!TPConfig.showImageUrl.value) {
            if (TPConfig.multiPhotoSizePercent.value > 0) {
                // 画像のurlを削除する
                deleteEntityText(sb, url)
                continue
            }
            // 画像のurlを残す
        }
        replaceToDisplayText(sb, url, displayUrl)
    }
    val textExpanded = sb.toString()

    return buildAnnotatedString {
        // *** Twitter-Emoji対応 ***
        with(TPComposeEmojiUtil) { buildTwitterEmojiAnnotatedString(textExpanded, emojiHelper, attachmentMap) {
            append(it)
        } }

        // 表示URLのスタイルを適用する
        val hashTagList = status.hashtagEntities.map {
            // #を付ける
            "#" + it.text
        }
        addUrlStyleToHashtagOrMention(
            this,
            textExpanded,
            hashTagList,
            theme
        )

        val atList = status.userMentionEntities.map {
            // @を付ける
            "@" + it.text
        }
        addUrlStyleToHashtagOrMention(
            this,
            textExpanded,
            atList,
            theme
        )

        // url
        for (urlEntity in status.urlEntities) {
            // Styles are looked up by display URL for every entity, including deleted internal
            // links; a deleted link is not found and is skipped.
            val displayUrl = urlEntity.displayURL
            addUrlStyleToDisplayUrl(this, textExpanded, displayUrl, theme)
        }

        // メディア (pic.twitter.com/xxx)
        for (mediaEntity in status.mediaEntities) {
            // This condition mirrors the first pass exactly; if the two drift apart, deleted URLs
            // would be searched for or kept URLs left unstyled.
            if (!TPConfig.showImageUrl.value) {
                if (TPConfig.multiPhotoSizePercent.value > 0) {
                    // 画像のurlは削除済み
                    continue
                }
                // 画像のurlを残す
            }

            val displayUrl = mediaEntity.displayURL
            addUrlStyleToDisplayUrl(this, textExpanded, displayUrl, theme)
        }
    }
}

/**
 * Replaces only the first occurrence of the second argument with the third; if it is not found,
 * nothing changes.
 */
private fun replaceToDisplayText(sb: StringBuilder, displayUrl: String, replacement: String) {
    // 表示URLで置換する
    val start = sb.indexOf(displayUrl)
    if (start < 0) return
    val end = start + displayUrl.length
    sb.replace(start, end, replacement)
}

/*
 * Renders a quoted Misskey note as a compact clickable box inside a timeline row. MkyQuoteArea
 * picks one of three bodies: a mute reason, a blocking notice, or the author's name row followed
 * by the note text and optional media. The name row and the body text are built as annotated
 * strings. Custom emoji in them are placed through inline-content maps that are filled while the
 * string is built and then passed to the Text composables. Mutable size states go into those
 * builders, and a change in the body's state triggers the saveEmojiImageSize callback.
 */
package com.fennoria.timeline_renderer_impl.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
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
import com.fennoria.core_fediverse.MkyUtil
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.getDisplayName
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import misskey4j.entity.Emoji
import misskey4j.entity.Note
import misskey4j.entity.User

/**
 * The caller owns the callbacks: onClick fires from both the surrounding box and the body text,
 * and saveEmojiImageSize fires whenever the body's emoji size state changes.
 */
@Composable
fun MkyQuoteArea(
    quotedNote: Note,
    animatedGifThumbnail: Boolean = false,
    helper: EmojiHelper? = null,
    emojiMap: Map<String, Emoji>?,
    mediaList: List<RenderMediaEntity> = emptyList(),
    muteCheckResult: MuteCheckResult,
    onClick: () -> Unit = {},
    blocking: Boolean,
    instanceName: InstanceName,
    saveEmojiImageSize: () -> Unit = {},
) {
    val scale = FontSize.composeFontScale
    val theme = Theme.currentTheme
    // When animatedGifThumbnail is true the body uses the theme's body text color, otherwise its
    // read text color.
    val bodyTextColor = if (animatedGifThumbnail) {
        theme.bodyTextColor
    } else {
        theme.readTextColor
    }
    // The same interaction source is given to the box and to the text's clickable below, so
    // presses on either are reported to one source.
    val interactionSource = remember { MutableInteractionSource() }
    QuoteBoxForAndroidViewCompat(interactionSource, onClick) {
        // Mute is checked before blocking, so a note that is both muted and blocked (the last
        // preview) shows only the mute reason.
        if (muteCheckResult != MuteCheckResult.None) {
            MuteReasonText(muteCheckResult, scale, theme)
        } else if (blocking) {
            BlockingText(scale, theme)
        } else {
            Column(
                modifier = Modifier
                    .padding(start = 2.dp, top = 2.dp, end = 2.dp, bottom = 2.dp)
            ) {
                // No name row is drawn when the note has no user. The name color is the per-user
                // label for this instance and user id, falling back to the theme title color
                // through or().
                quotedNote.user?.let { user ->
                    MkyNameRowArea(
                        user = user,
                        fontScale = 0.8f * scale,
                        theme = theme,
                        emojiHelper = helper,
                        emojiMap = emojiMap,
                        nameColor = ColorLabel.getUserColor(instanceName, user.id).or(theme.titleTextColor)
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Starts at 0 and is handed to the converter as displayTextSize; its int value
                    // is the key of the effect below.
                    val textSizeState = remember { mutableIntStateOf(0) }

                    // Remembered so the map survives recomposition; the converter fills it with
                    // emoji content, and the same map is passed as inlineContent so the ids placed
                    // in the string resolve. The text itself is rebuilt on every recomposition.
                    val annotatedStringCache = remember { mutableMapOf<String, InlineTextContent>() }
                    val displayTextRemember = expandDisplayText(quotedNote, annotatedStringCache, theme, helper, emojiMap, textSizeState)

                    // re-run whenever the emoji size state changes
                    LaunchedEffect(textSizeState.intValue) {
                        // The effect also runs once on entering composition with the starting key,
                        // so the callback fires at least once.
                        saveEmojiImageSize.invoke()
                    }

                    // Font size scales linearly: with a scale of 1.2, 11sp becomes 13.2sp.
                    val style = TextStyle(
                        color = Color(bodyTextColor.value),
                        fontSize = 11.sp * scale,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                    )
                    // weight(1f) gives the text whatever width the media leaves in the row; past
                    // 10 lines it is cut with an ellipsis.
                    Text(
                        text = displayTextRemember,
                        modifier = Modifier
                            .weight(1f)
                            .padding(top = 1.dp)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = { onClick() }
                            ),
                        textAlign = TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 10,
                        inlineContent = annotatedStringCache,
                        style = style,
                    )
                    RenderQuoteMedia(mediaList, quotedNote)
                }
            }
        }
    }
}

@Composable
private fun MkyNameRowArea(
    user: User,
    fontScale: Float,
    theme: Theme,
    emojiHelper: EmojiHelper?,
    emojiMap: Map<String, Emoji>?,
    nameColor: TPColor,
) {
    val emojiSizeState = remember { mutableIntStateOf(0) }
    val fullNameString = getDisplayName(user)
    val dateTextColor = theme.dateTextColor
    // The map and the string are created together in one remember, so a rebuild yields a fresh map
    // whose ids match the fresh string. Only a change in the name, the date color or the font
    // scale triggers that rebuild.
    val (emojiCache, fullName) = remember(fullNameString, dateTextColor, fontScale) {
        val emojiCache = mutableMapOf<String, InlineTextContent>()
        val fullName = buildAnnotatedString {
            val tpEmojiList = MkyUtil.convertToTPEmojis(getDisplayName(user), user.emojis, emojiMap)
            with(TPComposeEmojiUtil) { this@buildAnnotatedString.buildEmojiAnnotatedString(
                getDisplayName(user),
                emojiHelper,
                tpEmojiList,
                emojiCache,
                EmojiSizeType.Name,
                emojiSizeState,
            ) }
            // "@screennameの部分のスタイル設定（名前と区別するために暗い色でスモールフォントを適用）
            val screenNameWithHost = getScreenNameWithHost(user)
            if (screenNameWithHost.isNotEmpty()) {
                withStyle(
                    style = SpanStyle(
                        color = Color(theme.dateTextColor.value),
                        fontSize = 11.sp * fontScale,
                        fontFamily = TPComposeFontProvider.myFontFamily,
                        baselineShift = BaselineShift(0.1f),
                    )
                ) {
                    append(" @$screenNameWithHost")
                }
            }
        }
        emojiCache to fullName
    }

    TPComposeUtil.NameRowAreaWithText(
        annotatedString = fullName,
        inlineContentMap = emojiCache,
        date = null,
        scale = fontScale,
        theme = theme,
        nameColor = nameColor,
    )
}

/**
 * Draws nothing, not even the spacer, when the configured photo size percent is zero or below or
 * when there is no media.
 */
@Composable
private fun RenderQuoteMedia(
    mediaList: List<RenderMediaEntity>,
    note: Note ) {
    if (TPConfig.multiPhotoSizePercent.value <= 0) return
    if (mediaList.isEmpty()) return

    @Suppress("MagicNumber")
    Spacer(modifier = Modifier.width(4.dp))

    // With displayAllImagesAsBlur on, everything is blurred. Otherwise blur applies only when
    // sensitive-blurring is on and the first item's flag is true, and that one flag decides for
    // the whole list. A null flag counts as not sensitive.
    val sensitive = TPConfig.displayAllImagesAsBlur.value || (mediaList[0].sensitive == true && TPConfig.displaySensitiveImagesAsBlur.value)
    QuoteMedia(mediaList, sensitive)
}

/**
 * Stacks four cases: plain text, text with markup, a blocked note, and a note that is both muted
 * and blocked.
 */
@Preview
@Composable
private fun MkyQuoteAreaPreview() {
    TPComposeUtil.prepareCommonPreviewConfig()

    Column {
        MkyQuoteArea(
            quotedNote = Note().apply {
                id = "1"
                text = "MkyQuoteArea"
            },
            emojiMap = emptyMap(),
            muteCheckResult = MuteCheckResult.None,
            blocking = false,
            instanceName = InstanceName("fedibird.com"),
        )

        MkyQuoteArea(
            quotedNote  = Note().apply {
                id = "1"
                text = """
                    投稿の本文 **太字** URL https://www.bbc.com/
                    
                    > 引用 _underline_
                    
                    `コード` ***big*** [リンク](https://www.bbc.com/)
                    """.trimIndent()
            },
            emojiMap = emptyMap(),
            muteCheckResult = MuteCheckResult.None,
            blocking = false,
            instanceName = InstanceName("fedibird.com"),
        )

        MkyQuoteArea(
            quotedNote = Note().apply {
                id = "1"
                text = "MkyQuoteArea"
            },
            emojiMap = emptyMap(),
            muteCheckResult = MuteCheckResult.None,
            blocking = true,
            instanceName = InstanceName("fedibird.com"),
        )
        MkyQuoteArea(
            quotedNote = Note().apply {
                id = "1"
                text = "MkyQuoteArea"
            },
            emojiMap = emptyMap(),
            muteCheckResult = MuteCheckResult.User,
            blocking = true,
            instanceName = InstanceName("fedibird.com"),
        )
    }
}

/**
 * When the note has a non-empty cw, only the cw is rendered and the text is dropped. For example,
 * cw "spoiler" with text "hello" yields "spoiler". Emoji matching receives an empty string when
 * the source is null, while the converter receives the source unchanged.
 */
private fun expandDisplayText(
    note: Note,
    annotatedStringCache: MutableMap<String, InlineTextContent>,
    theme: Theme,
    emojiHelper: EmojiHelper?,
    emojiMap: Map<String, Emoji>?,
    displayTextSize: MutableState<Int>
): AnnotatedString {
    val source = if (note.cw.isNullOrEmpty()) {
        note.text
    } else {
        note.cw
    }
    val tpEmojiList = MkyUtil.convertToTPEmojis(source ?: "", note.emojis, emojiMap)

    // Emoji are sized as body text, and their inline content is written into the caller's cache,
    // which the Text reads.
    val converter = MfmToAnnotatedStringConverter(
        MyLogger(""),
        theme,
        emojiHelper,
        annotatedStringCache,
        EmojiSizeType.Body,
        displayTextSize
    )
    return converter.convertMfmToAnnotatedString(source, tpEmojiList)
}

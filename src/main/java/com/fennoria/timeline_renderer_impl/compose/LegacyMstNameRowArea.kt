/*
 * Builds the Mastodon name row as one annotated string. It holds the display name, with custom
 * emoji placed as inline content, followed by a smaller "@acct" suffix in the theme's date color.
 * The string and its inline-content map are built together inside remember and handed to the
 * shared NameRowAreaWithText, which draws them in the user's color at the given scale.
 */
package com.fennoria.timeline_renderer_impl.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import com.fennoria.core_compose.TPComposeEmojiUtil
import com.fennoria.core_compose.TPComposeFontProvider
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.core_fediverse.toTPEmoji
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.getDisplayNameOrUserName
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType

import mastodon4j.api.entity.Account

/**
 * Mastodon用の表示名エリア
 */
@Composable
fun LegacyMstNameRowArea(
    user: Account,
    textSizeHorizontalMultipliers: Float,
    theme: Theme,
    emojiHelper: EmojiHelper?,
    userColor: TPColor,
) {
    val displayNameOrUserName = user.getDisplayNameOrUserName()
    // The pair is rebuilt only when the name, the date color or the multiplier changes. The acct,
    // the emoji list and emojiHelper are read inside but are not keys.
    val (inlineContentMap, annotatedString) = remember(displayNameOrUserName, theme.dateTextColor, textSizeHorizontalMultipliers) {
        // buildEmojiAnnotatedString fills this map as it inserts emoji placeholders, so the map
        // and the string must come from the same build.
        val inlineContentMap = mutableMapOf<String, InlineTextContent>()
        val annotatedString = buildAnnotatedString {
            with(TPComposeEmojiUtil) {
                buildEmojiAnnotatedString(
                    user.getDisplayNameOrUserName(),
                    emojiHelper,
                    user.emojis.map { it.toTPEmoji },
                    inlineContentMap,
                    EmojiSizeType.Name
                )
            }
            // An empty acct adds no suffix, leaving just the name.
            if (user.acct.isNotEmpty()) {
                // The suffix scales with the multiplier, e.g. 11sp × 1.2 gives 13.2sp.
                val textSize = 11.sp
                withStyle(
                    style = SpanStyle(
                        fontFamily = TPComposeFontProvider.myFontFamily,
                        baselineShift = BaselineShift(0.1f),
                        color = Color(theme.dateTextColor.value),
                        fontSize = textSize * textSizeHorizontalMultipliers
                    )
                ) {
                    // The leading space separates the suffix from the name.
                    append(" @${user.acct}")
                }
            }
        }
        // Returned as a pair so the destructuring above gets both from one cached computation.
        inlineContentMap to annotatedString
    }
    TPComposeUtil.NameRowAreaWithText(
        annotatedString,
        inlineContentMap,
        null,
        scale = textSizeHorizontalMultipliers,
        theme = theme,
        nameColor = userColor
    )
}

/*
 * Appends profile content to a caller-owned SpannableStringBuilder. addRoles turns each role into
 * a bordered badge span, centres the badge line and ends it with a blank line.
 * makeDescriptionFromNote appends the MFM-converted description, links its URLs, then links
 * hashtags found by extractTags in the raw description, and finally swaps custom emoji codes for
 * image spans. The emoji step reads the builder's text only after conversion, so it sees the text
 * that is actually present.
 */
package com.fennoria.pf_fediverse.mky_profile.util

import android.content.Context
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AlignmentSpan

import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.core_fediverse.MkyUtil
import com.fennoria.mst_core.toARGBInt
import com.fennoria.core_fediverse.presenter.MkyRenderDelegate
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiImageGetter
import com.fennoria.emoji.ui.EmojiImageSpan
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_api.MfmToSpannedConverter

import jp.quasatro.util.StringUtil

import misskey4j.entity.Emoji
import misskey4j.entity.Role

object MkyProfileFragmentUtil {
    /**
     * A null description yields an empty array; otherwise the strings matched by the pattern are
     * returned, each beginning with '#'.
     */
    fun extractTags(description: String?): Array<String> {
        description ?: return arrayOf()

        return StringUtil.extractMatchStrings(
            "#(w*[\u4e00-\u9fa0_\u3041-\u3093_\u30a1-\u30f4\u30fc\uff41-\uff5a\uff21-\uff3aa-zA-Z0-9]+|[a-zA-Z0-9_]+|[a-zA-Z0-9_]w*)",
            description
        )
    }

    fun addRoles(
        context: Context,
        ssb: SpannableStringBuilder,
        imageGetter: EmojiImageGetter,
        roles: List<Role>?,
    ) {
        // A null or empty list appends nothing, not even the trailing newlines.
        roles ?: return
        if (roles.isEmpty()) return

        // Taken before appending so the centre alignment covers only the badges, not earlier
        // content.
        val centerAlignmentStartIndex = ssb.length

        val resources = context.resources
        // Higher displayOrder comes first, e.g. 10, 5, 1; ties keep list order because the sort is
        // stable.
        for (role in roles.sortedByDescending { it.displayOrder }) {
            val spString = SpannableString(role.name)

            // アイコン
            val url = role.iconUrl
            // Without a URL, or when getDrawable returns null, the badge is drawn as text only.
            val drawable = if (url != null) {
                imageGetter.getDrawable(url, EmojiSizeType.Name, 1f, 1f)
            } else {
                null
            }
            val imageSpan = if (url != null && drawable != null) {
                EmojiImageSpan(drawable, url).also {
                    // Zero-length span; the badge span below draws this image itself through its
                    // draw call.
                    spString.setSpan(it, 0, 0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            } else {
                null
            }

            // 枠線と背景の色指定
            val borderColor = role.color?.toARGBInt ?: TPColor.COLOR_GRAY.value
            // The theme is read once here, and the chosen colour stays fixed inside the span.
            val backgroundColor = if (Theme.currentTheme.isLightTheme) {
                TPColor.rgb(0xf0f0f0).value
            } else {
                TPColor.rgb(0x303030).value
            }

            // Covers the whole role name so the badge span replaces the plain text.
            spString.setSpan(
                ImageAndTextBorderedSpan(
                    resources,
                    borderColor,
                    backgroundColor,
                    imageSpan
                ),
                0,
                spString.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            ssb.append(spString)

            // A smaller separator space between badges.
            ssb.appendWith(" ").relativeSize(0.7f)
        }

        // 中央ぞろえ
        ssb.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            centerAlignmentStartIndex,
            ssb.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // The first newline closes the centred paragraph; the second leaves a blank line before
        // what follows.
        ssb.append("\n")
        ssb.append("\n")
    }

    /**
     * @param description 説明
     * @param emojis 絵文字一覧
     * @param imageGetter 絵文字イメージgetter
     * @param emojiHelper 絵文字デコード
     * @param normalizedEmojis 絵文字一覧
     * @param noteUserInstanceName ノートユーザーのインスタンス名
     * @param accountInstanceName アカウントのインスタンス名
     * @param mfmToSpannedConverter MFM -> Spanned
     * @param emojiSize 絵文字サイズ
     */
    fun makeDescriptionFromNote(
        ssb: SpannableStringBuilder,
        description: String?,
        emojis: List<Emoji>,
        imageGetter: EmojiImageGetter,
        emojiHelper: EmojiHelper,
        normalizedEmojis: Map<String, Emoji>?,
        noteUserInstanceName: String?,
        accountInstanceName: InstanceName,
        mfmToSpannedConverter: MfmToSpannedConverter,
        emojiSize: Float,
    ) {
        // A null description leaves the builder unchanged.
        description ?: return

        // Appended after any existing content such as role badges.
        ssb.append(mfmToSpannedConverter.convertMfmToSpanned(description, emojiSize))

        // URLにリンクをセット
        MkyRenderDelegate.applyUrlSpanToLinks(ssb)

        // ハッシュタグにリンクをセット
        MkyRenderDelegate.applyUrlSpanToTags(
            ssb,
            extractTags(description).toList(),
            noteUserInstanceName,
            accountInstanceName
        )

        // 本文の絵文字
        run {
            // The whole builder's text is passed in, including anything appended before the
            // description.
            val noteText = ssb.toString()
            val tpEmojis = MkyUtil.convertToTPEmojis(noteText, emojis, normalizedEmojis)
            CoreEmojiUtil.replaceTPEmojiToImageSpan(
                ssb,
                emojiHelper,
                imageGetter,
                tpEmojis,
                emojiSizeType = EmojiSizeType.Body,
            )
        }
    }
}

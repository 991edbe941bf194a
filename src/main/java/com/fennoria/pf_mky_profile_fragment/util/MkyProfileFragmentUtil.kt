/*
 * Builds profile text into SpannableStringBuilders. addRoles appends each role as a bordered badge
 * with its icon and centers the whole run of badges. makeDescriptionFromNote appends the
 * MFM-rendered text, links URLs and hashtags, then replaces emoji codes with image spans. Small
 * helpers extract hashtags and format counts.
 */
package com.fennoria.pf_mky_profile_fragment.util

import android.content.Context
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AlignmentSpan
import com.fennoria.core.presenter.MkyRenderDelegate
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiImageGetter
import com.fennoria.emoji.ui.EmojiImageSpan
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.mst_core.MkyUtil
import com.fennoria.mst_core.toARGBInt
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_api.MfmToSpannedConverter
import java.text.DecimalFormat
import jp.quasatro.util.StringUtil
import misskey4j.entity.Emoji
import misskey4j.entity.Role

internal object MkyProfileFragmentUtil {

    fun addRoles(
        context: Context,
        ssb: SpannableStringBuilder,
        imageGetter: EmojiImageGetter,
        roles: List<Role>?
    ) {
        // A null or empty role list appends nothing, not even the trailing newlines.
        if (roles.isNullOrEmpty()) return

        // This start offset marks where the centered region begins, so the region covers every
        // badge added below.
        val start = ssb.length

        val resources = context.resources
        // Roles with a higher displayOrder come first.
        roles.sortedByDescending { it.displayOrder }.forEach { role ->
            val name = role.name
            val roleSpannable = SpannableString(name)

            var imageSpan: EmojiImageSpan? = null
            role.iconUrl?.also { imageUrl ->
                val drawable = imageGetter.getDrawable(
                    imageUrl,
                    com.fennoria.emoji_api.EmojiSizeType.Name,
                    1.0f,
                    1.0f
                )
                if (drawable != null) {
                    imageSpan = EmojiImageSpan(drawable, imageUrl)
                    // The same imageSpan is passed to the bordered span below, which draws the
                    // icon and reserves its width.
                    roleSpannable.setSpan(imageSpan, 0, 0, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }

            // 枠線の色（ロール色指定がない場合はグレー）
            // 枠内の背景色（ライトテーマなら薄いグレー、ダークテーマなら濃いグレー）
            val stateColor = role.color?.toARGBInt ?: TPColor.COLOR_GRAY.value
            // bgColor is a plain RGB value, which TPColor.rgb turns into a color int.
            val bgColor = if (Theme.currentTheme.isLightTheme()) 0xf0f0f0 else 0x303030
            val bgColorInt = TPColor.rgb(bgColor).value

            // ロール名とimageSpanをまとめて枠線付き背景＋Spanとして設置
            roleSpannable.setSpan(
                ImageAndTextBorderedSpan(resources, stateColor, bgColorInt, imageSpan),
                0, roleSpannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            ssb.append(roleSpannable)
            // A space at 0.7 size follows each badge, including the last one.
            ssb.appendWith(" ").relativeSize(0.7f)
        }

        // 位置の調整はまとめてやる、これで文字が中央に
        ssb.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            start,
            ssb.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // The alignment span's end is exclusive, so these newlines fall outside the centered range
        // and the text after them is not centered.
        ssb.append("\n")
        ssb.append("\n")
    }

    /**
     * Null text gives an empty array, never null.
     */
    fun extractTags(text: String?): Array<String> {
        if (text == null) return arrayOf()
        return StringUtil.extractMatchStrings("#(w*[一-龠_ぁ-ん_ァ-ヴー\uff41-\uff5a\uff21-\uff3aa-zA-Z0-9]+|[a-zA-Z0-9_]+|[a-zA-Z0-9_]w*)", text)
    }

    /**
     * Null shows as "0". Otherwise grouping separators from the default locale are added, so
     * 1234567 becomes 1,234,567 in an English locale.
     */
    fun formatCountText(count: Long?): CharSequence {
        return if (count != null) {
            DecimalFormat("#,###").format(count)
        } else {
            "0"
        }
    }

    fun makeDescriptionFromNote(
            ssb: SpannableStringBuilder,
            text: String?,
            emojis: List<Emoji>,
            imageGetter: EmojiImageGetter,
            emojiHelper: EmojiHelper,
            additionalEmojis: Map<String, Emoji>?,
            tagBaseUrl:String?,
            accountInstanceName: InstanceName,
            mfmToSpannedConverter: MfmToSpannedConverter,
            textSize: Float,
        ) {
            // Null text leaves ssb unchanged.
            if (text == null) {
                return
            }

            // MFM
            run {
                // The converted MFM is appended after whatever ssb already holds. Tags are taken
                // from the raw text, not from the converted output.
                val span = mfmToSpannedConverter.convertMfmToSpanned(
                    text,
                    textSize
                )
                ssb.append(span)
                MkyRenderDelegate.applyUrlSpanToLinks(ssb)
                MkyRenderDelegate.applyUrlSpanToTags(ssb, extractTags(text).toList(), tagBaseUrl, accountInstanceName)
            }

            // MFM内に含まれる :emoji: を変換
            val tpEmojis200x = MkyUtil.convertToTPEmojis(ssb.toString(), emojis, additionalEmojis)
            // Emoji codes are found in the builder's full text after conversion, matched against
            // the note's emojis and any additionalEmojis, and replaced with body-sized image
            // spans.
            CoreEmojiUtil.replaceTPEmojiToImageSpan(
                ssb, emojiHelper, imageGetter, tpEmojis200x, EmojiSizeType.Body)
        }
}

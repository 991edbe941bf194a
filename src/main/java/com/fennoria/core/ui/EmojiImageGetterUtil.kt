/*
 * Works out the drawn width and height in pixels of a custom emoji. The base size comes from
 * baseSize plus either the global emoji size setting or the per-type size settings. It is then
 * scaled by a percent clamped to 50–500 and by the width and height scales. In the per-type path
 * it is also scaled by the image's own aspect ratio, and finally it is limited to maxWidth.
 */
package com.fennoria.core.ui

import android.content.Context
import com.fennoria.emoji_api.EmojiCache
import com.fennoria.emoji_api.EmojiPixelSize
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.emoji_api.MisskeyEmojiImageSizeRepository
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.TkUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object EmojiImageGetterUtil : KoinComponent {
    val misskeyEmojiImageSizeRepository: MisskeyEmojiImageSizeRepository by inject()

    @Suppress("UnnecessaryVariable")
    fun resolveImageSize(
        context: Context,
        baseSize: Float,
        useEmojiSizeSetting: Boolean,
        imageUrl: String,
        defaultScale: Float,
        maxWidth: Int,
        emojiSizeType: EmojiSizeType,
        widthScale: Float,
        heightScale: Float
    ): Pair<Float, Float> {

        var emojiSize: Float
        val emojiSizeH: Float
        val scalePercent: Int
        // With the global setting, Small takes 1 off baseSize and any value other than Small or
        // Medium adds 1. For example, if dipToPixel returns 28 and defaultScale is 1, the base
        // becomes 28 * 1.1 = 30.8 px.
        if (useEmojiSizeSetting) {
            // 絵文字サイズ設定(Small/Medium/Large)を使う場合
            val baseSizePixel = when (TPConfig.emojiSize.value) {
                "Small" -> TkUtil.dipToPixel(context, baseSize - 1)
                "Medium" -> TkUtil.dipToPixel(context, baseSize + 0)
                else -> TkUtil.dipToPixel(context, baseSize + 1)
            } * 1.1f /* 絵文字の枠を少し大きめに */ * defaultScale

            // リアクションのみ設定値を使う
            scalePercent = when (emojiSizeType) {
                EmojiSizeType.Name, EmojiSizeType.Body -> {
                    100
                }
                EmojiSizeType.Reaction -> {
                    TPConfig.customEmojiSizeForReaction.value
                }
            }

            // Example: scalePercent 150 and baseSizePixel 30.8 give 46.2 with widthScale 1.
            // Out-of-range settings such as 20 are read as 50.
            emojiSize = scalePercent.coerceIn(50, 500) * baseSizePixel / 100f * widthScale
            emojiSizeH = baseSizePixel * scalePercent.coerceIn(50, 500) / 100f * heightScale
        } else {
            // 絵文字種別ごとのサイズ設定値を使う場合
            val baseSizePixel = TkUtil.dipToPixel(context, baseSize + 0f) * 1.1f /* 絵文字の枠を少し大きめに */ * defaultScale
            // 絵文字サイズ設定に対応
            scalePercent = when (emojiSizeType) {
                EmojiSizeType.Reaction -> {
                    TPConfig.customEmojiSizeForReaction.value
                }
                EmojiSizeType.Name -> {
                    TPConfig.customEmojiSizeForName.value
                }
                EmojiSizeType.Body -> {
                    TPConfig.customEmojiSizeForBody.value
                }
            }
            emojiSize = scalePercent.coerceIn(50, 500) * baseSizePixel / 100f * widthScale
            emojiSizeH = baseSizePixel * scalePercent.coerceIn(50, 500) / 100f * heightScale

            // アスペクト補正
            val pixelSize = resolveEmojiPixelSize(imageUrl)
            val imageWidth = pixelSize?.width
            val imageHeight = pixelSize?.height
            // Only the width follows the image ratio: a 64x32 image doubles emojiSize while
            // emojiSizeH stays the same. Missing or zero sizes skip this step.
            if (imageWidth != null && imageWidth >= 1
                && imageHeight != null && imageHeight >= 1
            ) {
                emojiSize = imageWidth.toFloat() / imageHeight * emojiSize
            }
        }

        if (maxWidth == 0) {
            // 幅の上限なし
            return Pair(emojiSize, emojiSizeH)
        } else {
            // 幅を上限に収め、高さも同じ比率で縮める
            val adjustedWidth = emojiSize.coerceAtMost(maxWidth.toFloat())
            // For example, a width of 92.4 with maxWidth 60 is cut to 60, and the height is
            // multiplied by 60 / 92.4, which keeps the box shape.
            val adjustedHeight = emojiSizeH * adjustedWidth / emojiSize
            return Pair(adjustedWidth, adjustedHeight)
        }
    }

    private fun resolveEmojiPixelSize(imageUrl: String): EmojiPixelSize? {
        // The Misskey size repository is asked first, then the Mastodon URL map; the result is
        // null when neither knows the URL.
        return misskeyEmojiImageSizeRepository.get(imageUrl) ?: EmojiCache.mastodonEmojiUrlToSizeMap[imageUrl]
    }
}

/*
 * Appends a post's emoji reactions to a SpannableStringBuilder as tappable spans, each followed by
 * a small spacer. renderEmojiReactions picks which reactions to show, matches each one to a custom
 * emoji by its colon-wrapped shortcode and passes it to appendEmojiReaction. That method draws the
 * reaction as an image when a URL is known, as converted emoji images when that works, and
 * otherwise as text. Optional add and show-more buttons follow, then a newline. Each link is
 * directActionUrlHead plus a parameter naming the action.
 */
package com.fennoria.timeline_renderer_impl

import android.text.SpannableStringBuilder
import android.text.style.URLSpan
import com.fennoria.domain.TPIcons
import com.fennoria.emoji_api.EmojiCache
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiImageGetter
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.DrawableUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_renderer_impl.ui.EmojiReactionDecorationType
import com.fennoria.timeline_renderer_impl.ui.EmojiReactionImageSpan
import com.fennoria.timeline_renderer_impl.ui.EmojiReactionMoreButtonTextSpan
import com.fennoria.timeline_renderer_impl.ui.EmojiReactionTextSpan
import mastodon4j.api.entity.Emoji
import mastodon4j.api.entity.EmojiReaction

class EmojiReactionRenderer(private val parentRenderer: TimelineRenderer, private val misskeyMode: Boolean) {
    private val emojiHelper: EmojiHelper = parentRenderer.emojiHelper

    /**
     * Appends a "+" placeholder covered by the add-reaction icon with the NewButton decoration and
     * an addReaction=true link. If the icon cannot be loaded, nothing is appended, not even the
     * spacer.
     */
    private fun appendAddEmojiReactionButton(
        ssb: SpannableStringBuilder,
        directActionUrlHead: String,
    ) {
        val resources = parentRenderer.mActivity.resources

        val emoji = EmojiReaction("\u2795", 0, null, null, null, 20, 10, null)
        val addReactionUrl = "${directActionUrlHead}&addReaction=true"

        val iconDrawable = DrawableUtil.loadDrawable(resources, TPIcons.addEmojiReactionDrawableRes, 20f)
            ?: return

        ssb.appendWith("+")
            .relativeSize(1.8f)
            .apply(
                EmojiReactionImageSpan(
                    resources,
                    iconDrawable,
                    "",
                    EmojiReactionDecorationType.NewButton,
                    emoji.url
                )
            )
            .apply(URLSpan(addReactionUrl))
        ssb.appendWith(" ")
            .relativeSize(0.8f)
    }

    private fun appendShowMoreReactionsButton(
        ssb: SpannableStringBuilder,
        directActionUrlHead: String,
    ) {
        // さらに表示するボタン
        val resources = parentRenderer.mActivity.resources
        val moreCaption = resources.getString(R.string.spoiler_more)
        val text = "  $moreCaption...  "
        val url = "${directActionUrlHead}&showMoreReactions=true"
        // The padded caption is also scaled by the reaction size setting taken as a percentage, so
        // a setting of 120 adds a factor of 1.2.
        ssb.appendWith(text)
            .relativeSize(0.8f)
            .relativeSize(TPConfig.customEmojiSizeForReaction.value / 100f)
            .apply(EmojiReactionMoreButtonTextSpan(resources))
            .apply(URLSpan(url))
        ssb.appendWith(" ")
            .relativeSize(0.8f)
    }

    fun appendEmojiReaction(
        ssb: SpannableStringBuilder,
        directActionUrlHead: String,
        e: EmojiReaction,
        imageGetterForEmojiReactions: EmojiImageGetter,
        emojiForShortcode: Emoji?,
        hideCount: Boolean,
    ) {
        val resources = parentRenderer.mActivity.resources
        // リアクション画像描画
        val reactionUrl: String? = e.url ?: emojiForShortcode?.url
        // The count label stays empty when hideCount is set or the count is 0; a count of 3 shows
        // "3".
        var reactionCount = ""
        if (!hideCount) {
            if (e.count != 0) {
                reactionCount = e.count.toString()
            }
        }
        // A reaction named :blob: from host h yields head&emojiName=:blob:&host=h.
        var reactionActionUrl = "${directActionUrlHead}&emojiName=${e.name}"
        if (e.domain != null) {
            reactionActionUrl += "&host=${e.domain}"
        }
        // Own reactions get the selected style for the current server mode. For other reactions,
        // Misskey mode marks one with no domain Selectable and one with a domain Normal, and
        // Mastodon mode marks all of them Normal.
        val type = if (e.me == true) {
            if (misskeyMode) {
                EmojiReactionDecorationType.SelectedMisskey
            } else {
                EmojiReactionDecorationType.SelectedMastodon
            }
        } else {
            if (misskeyMode) {
                if (e.domain.isNullOrEmpty()) {
                    // localのreactionn -> 自由に追加できる
                    EmojiReactionDecorationType.Selectable
                } else {
                    EmojiReactionDecorationType.Normal
                }
            } else {
                EmojiReactionDecorationType.Normal
            }
        }
        if (reactionUrl != null) {
            val emojiUrl = ":${e.name}:"
            // Registers the reported width and height for this URL in EmojiCache before the
            // drawable is fetched; the image span covers the :name: text.
            EmojiCache.putMastodonEmojiUrlToSizeMap(reactionUrl, e.width, e.height)
            ssb.appendWith(emojiUrl)
                .relativeSize(1.8f)
                .apply(
                    EmojiReactionImageSpan(
                        resources,
                        imageGetterForEmojiReactions.getDrawable(
                            reactionUrl,
                            EmojiSizeType.Reaction,
                            1f,
                            1f
                        )!!,
                        reactionCount,
                        type,
                        e.url,
                    )
                )
                .apply(URLSpan(reactionActionUrl))
        } else {
            // Builds image spans for emoji found in the name, with no source URL but with the same
            // count and decoration.
            val getImageSpan = { url: String ->
                EmojiReactionImageSpan(
                    resources,
                    imageGetterForEmojiReactions.getDrawable(url, EmojiSizeType.Reaction, 1f, 1f)!!,
                    reactionCount,
                    type,
                    null
                )
            }
            var done = false // twemoji等に変換できた

            // emoji文字だったら絵文字化する
            @Suppress("LocalVariableName")
            if (TPConfig.showTwitterEmoji) {
                val SSBb = SpannableStringBuilder()
                SSBb.append(e.name)
                // A separate builder is used so that the main builder is only touched when at
                // least one emoji was converted; otherwise the text fallback below runs.
                val imageSpansCount = emojiHelper.replaceEmojiToEmojiImageSpan(SSBb, getImageSpan)
                if (imageSpansCount >= 1) {
                    ssb.appendWith(SSBb)
                        .relativeSize(1.8f)
                        .apply(URLSpan(reactionActionUrl))
                    done = true
                }
            }
            if (! done) {
                ssb.appendWith(e.name)
                    .relativeSize(1.8f)
                    .relativeSize(TPConfig.customEmojiSizeForReaction.value / 100f)
                    .apply(EmojiReactionTextSpan(resources, reactionCount, type))
                    .apply(URLSpan(reactionActionUrl))
            }
        }
        // Spacer after every reaction, at a smaller size.
        ssb.appendWith(" ")
            .relativeSize(0.8f)
    }

    @Suppress("LocalVariableName")
    fun renderEmojiReactions(
        ssb: SpannableStringBuilder,
        directActionUrlHead: String,
        emojiReactions: List<EmojiReaction>,
        emojiReactionsDisplayCount: Int?,
        emojis: List<Emoji>,
        canAddReaction: Boolean,
        canShowMoreReactions: Boolean,
        hideCount: Boolean,
    ) {
        val imageGetterForEmojiReactions = parentRenderer.config.mImageGetterForEmojiReactions
        // With no reactions or no configured image getter, nothing is appended, not even the
        // buttons or the newline.
        if (emojiReactions.isNotEmpty() && imageGetterForEmojiReactions != null) {
            // A null display count shows every reaction, and n shows the first n. A count of 0
            // shows none but still adds the buttons and the newline.
            val displayingEmojiReactions = if (emojiReactionsDisplayCount != null) {
                if (emojiReactionsDisplayCount == 0) {
                    listOf()
                } else {
                    emojiReactions.subList(0, emojiReactionsDisplayCount)
                }
            } else {
                emojiReactions
            }

            displayingEmojiReactions.forEach { e ->
                val emojiForShortcode = emojis.firstOrNull { ":${it.shortcode}:" == e.name }
                appendEmojiReaction(ssb, directActionUrlHead, e, imageGetterForEmojiReactions, emojiForShortcode, hideCount)
            }

            if (canAddReaction) {
                appendAddEmojiReactionButton(ssb, directActionUrlHead)
            }
            if (canShowMoreReactions) {
                appendShowMoreReactionsButton(ssb, directActionUrlHead)
            }

            ssb.append("\n")
        }
    }
}

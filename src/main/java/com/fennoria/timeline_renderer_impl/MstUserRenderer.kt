/*
 * Fills a timeline row's view holder with a Mastodon account rather than a post: a color label,
 * the icon, the name line, the account's profile note as body text with custom emojis, and a
 * Compose line of follow counts. It takes the delegate and theme from the parent renderer given to
 * the constructor, and calls back into that parent for the icon, the name line and the emoji work.
 * Areas that only posts use are hidden: the reply icon, the pinned line, the vote area, the RT
 * lines, the spoiler and the photos.
 */
package com.fennoria.timeline_renderer_impl

import androidx.compose.material3.MaterialTheme
import android.text.SpannableStringBuilder
import android.view.View

import androidx.compose.ui.platform.ViewCompositionStrategy

import com.fennoria.core_compose.myComposeTheme
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiImageGetter
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPHtmlUtil
import com.fennoria.timeline_renderer_impl.compose.MstFollowCountLine


import mastodon4j.api.entity.Account

class MstUserRenderer(
    private val parentRenderer: TimelineRenderer
) {
    /**
     * Both values are read once, when the renderer is built, so a later change to the parent's
     * delegate or theme is not seen here.
     */
    private val rendererDelegate: RendererDelegate = parentRenderer.rendererDelegate
    private val theme: Theme = parentRenderer.theme

    /**
     * Builds the body text from the profile note. The HTML becomes styled text with trailing
     * whitespace trimmed, and the builder then goes with the account's custom emojis to the parent
     * renderer at body size before it is returned.
     */
    private fun makeDescriptionFromNote(user: Account, emojiImageGetter: EmojiImageGetter?): CharSequence {
        val sb = SpannableStringBuilder()
        sb.append(TPHtmlUtil.fromHtmlCompatWithTrimTrailingWhitespace(user.note))
        parentRenderer.prepareEmojiForMastodon(sb, emojiImageGetter, user.emojis, EmojiSizeType.Body)
        return sb
    }

    fun render(user: Account, holder: TimelineAdapterViewHolder) {
        // アカウント色ラベル
        val instanceName = parentRenderer.mAccountIdWIN.instanceName
        rendererDelegate.renderLeftColorLabelIndicator(
            instanceName,
            user.id,
            holder.binding.leftColorLabelIndicator
        )

        // アイコン画像
        parentRenderer.___prepareIconImageViewForMastodon(
            holder.binding.thumbImage,
            user,
            TPConfig.thumbnailSizeDip.value,
        )

        // Each optional area is set to GONE or VISIBLE explicitly, so nothing is left from
        // whatever the reused holder showed before. Account rows have no reply icon and no pinned
        // line.
        holder.binding.replyUserThumbIcon.visibility = View.GONE
        holder.binding.pinnedTweetLineText.visibility = View.GONE

        // 名前
        parentRenderer.___prepareNameLineTextForMastodon(true, user, holder, false)

        // 日付
        holder.binding.dateText.apply {
            visibility = View.VISIBLE
            textSize = FontSize.listDateSize
            setTextColor(theme.dateTextColor.value)
            // Account rows carry no date, so the date view stays visible with its styling but
            // shows an empty string.
            text = ""
        }

        // 本文
        holder.binding.bodyText.apply {
            textSize = FontSize.listTitleSize
            visibility = View.VISIBLE
            setTextColor(theme.bodyTextColor.value)

            text = makeDescriptionFromNote(user, parentRenderer.config.mImageGetter)

            val autoFoldAbbrMaxLinesOnBody = parentRenderer.config.initialMaxLinesOfBodyText
            holder.binding.showMoreBodyButton.let {
                // 「もっと見る」ボタンの表示更新
                @Suppress("SimplifyBooleanWithConstants")
                rendererDelegate.prepareShowMoreButtonOfBodyText(
                    autoFoldAbbrMaxLinesOnBody, this, it, parentRenderer.mFragment, user.id, false, holder.currentPosition
                )
            }
        }

        // 投票エリアを非表示に設定
        holder.binding.voteAreaBorder.visibility = View.GONE
        holder.binding.voteText.visibility = View.GONE

        // リンク系のイメージ・テキストエリアの表示更新
        holder.showLinkImageTextArea(false)

        holder.binding.topRTAreaComposeView.visibility = View.GONE
        // フォロー数などの表示領域
        holder.binding.bottomRTAreaComposeView.apply {
            visibility = View.VISIBLE
            // ViewCompositionStrategy を「fragment保存される」に指定
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            // The Compose content is replaced on every render, so the follow line always shows the
            // account passed in this time.
            setContent {
                MaterialTheme(Theme.currentTheme.myComposeTheme) {
                    MstFollowCountLine(0, user)
                }
            }
            // getChildAt returns null when the compose view has no child yet, which is why the
            // call below is null-safe before the child is asked to lay out again.
            val childView = getChildAt(0)
            childView?.requestLayout()
        }

        // 「xxxからRT」を非表示にする
        holder.binding.favoriteSourceLineText.visibility = View.GONE

        holder.binding.spoilerFlexbox.visibility = View.GONE

        holder.hidePhotoArea()
    }
}
